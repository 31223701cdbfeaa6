// Stand-in for Minecraft's Fluids (net.minecraft.world.level.material), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", null, null);
    public static final FlowingFluid WATER = new FlowingFluid("water", FluidTags.WATER, () -> Blocks.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid("lava", FluidTags.LAVA, () -> Blocks.LAVA);
}
