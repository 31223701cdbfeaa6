// Stand-in for Minecraft's Fluid (net.minecraft.world.level.material), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import java.util.function.Supplier;

/** A fluid kind: its tag (null for none) and the block that stands for it in the world. */
public class Fluid {
    private final String name;
    private final TagKey<Fluid> tag;
    private final Supplier<Block> legacyBlock;
    private final FluidState defaultState;

    public Fluid(String name, TagKey<Fluid> tag, Supplier<Block> legacyBlock) {
        this.name = name;
        this.tag = tag;
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return this.tag != null && this.tag.equals(tag);
    }

    public boolean isEmpty() {
        return this == Fluids.EMPTY;
    }

    /** The block placed for this fluid, air for the empty fluid. */
    public Block getLegacyBlock() {
        return legacyBlock == null ? Blocks.AIR : legacyBlock.get();
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
