// Stand-in for Minecraft's FluidState (net.minecraft.world.level.material), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

/** The one (source) state of a fluid. */
public final class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    public boolean is(TagKey<Fluid> tag) {
        return fluid.is(tag);
    }

    public BlockState createLegacyBlock() {
        return fluid.getLegacyBlock().defaultBlockState();
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
