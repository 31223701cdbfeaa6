// Stand-in for Minecraft's PistonBaseBlock (net.minecraft.world.level.block.piston), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The piston's push logic, run directly (no piston block entity or animation). */
public final class PistonBaseBlock {
    public static final int MAX_PUSH = 12;

    /** Obsidian and bedrock are immovable; air and replaceable blocks are handled by the caller. */
    public static boolean isPushable(BlockState state, Level level, BlockPos pos, Direction movement, boolean allowDestroys, Direction pistonFacing) {
        if (level.isOutsideBuildHeight(pos.relative(movement))) {
            return false;
        }
        return !state.is(Blocks.OBSIDIAN) && !state.is(Blocks.BEDROCK);
    }

    /**
     * Pushes the line of solid blocks in front of the piston one step; a replaceable block at the end
     * is overwritten. Nothing moves if a block is not pushable or the line is longer than 12.
     */
    public static boolean push(Level level, BlockPos pistonPos, Direction facing) {
        List<BlockPos> line = new ArrayList<>();
        BlockPos pos = pistonPos.relative(facing);
        while (true) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                break;
            }
            if (line.size() == MAX_PUSH || !isPushable(state, level, pos, facing, true, facing)) {
                return false;
            }
            line.add(pos);
            pos = pos.relative(facing);
        }
        for (int i = line.size() - 1; i >= 0; i--) {
            BlockPos from = line.get(i);
            level.setBlock(from.relative(facing), level.getBlockState(from), 3);
        }
        if (!line.isEmpty()) {
            level.setBlock(line.getFirst(), Blocks.AIR.defaultBlockState(), 3);
        }
        return true;
    }
}
