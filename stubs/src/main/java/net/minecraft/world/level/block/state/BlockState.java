// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** The default state of a block, or its waterlogged state (the stand-in's only block property). */
public final class BlockState {
    private final Block block;
    private final boolean waterlogged;

    public BlockState(Block block) {
        this(block, false);
    }

    private BlockState(Block block, boolean waterlogged) {
        this.block = block;
        this.waterlogged = waterlogged;
    }

    /** The state with the property set; WATERLOGGED is the only property, and a waterlogged state holds water. */
    public BlockState setValue(BooleanProperty property, boolean value) {
        if (value == waterlogged) {
            return this;
        }
        return value ? new BlockState(block, true) : block.defaultBlockState();
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.isAir();
    }

    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public boolean isSolid() {
        return block.isSolid();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        return block.hasFullFaces();
    }

    public FluidState getFluidState() {
        return waterlogged ? Fluids.WATER.defaultFluidState() : block.getFluid().defaultFluidState();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
