// Stand-in for Minecraft's LevelAccessor (net.minecraft.world.level), written for this mod's tests and example; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    /** Returns false when nothing changed (same state, or outside the build height). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
