// Stand-in for Minecraft's BlockState (net.minecraft.world.level.block.state), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** The one state of a block (the stand-in has no block properties). */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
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
        return block.getFluid().defaultFluidState();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}
