// Stand-in for Minecraft's FlowingFluid (net.minecraft.world.level.material), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import java.util.function.Supplier;

/** A fluid that can flow one step at a time into replaceable neighbours. */
public class FlowingFluid extends Fluid {
    public FlowingFluid(String name, TagKey<Fluid> tag, Supplier<Block> legacyBlock) {
        super(name, tag, legacyBlock);
    }

    /** One flow step of this fluid from {@code from} towards {@code direction}, if the target block can be replaced. */
    public void spreadFrom(LevelAccessor level, BlockPos from, Direction direction) {
        FluidState fluidState = level.getFluidState(from);
        BlockPos to = from.relative(direction);
        BlockState target = level.getBlockState(to);
        if (fluidState.getType() == this && target.canBeReplaced()) {
            spreadTo(level, to, target, direction, fluidState);
        }
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluidState) {
        level.setBlock(pos, fluidState.createLegacyBlock(), 3);
    }
}
