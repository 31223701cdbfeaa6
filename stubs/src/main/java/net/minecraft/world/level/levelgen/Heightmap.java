// Stand-in for Minecraft's Heightmap (net.minecraft.world.level.levelgen), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /** Which blocks a height column counts; the height is one above the highest counted block. */
    public enum Types {
        WORLD_SURFACE(state -> !state.isAir()),
        MOTION_BLOCKING_NO_LEAVES(state -> state.isSolid() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        public boolean counts(BlockState state) {
            return counts.test(state);
        }
    }
}
