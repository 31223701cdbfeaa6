// Stand-in for Fabric API's PlayerBlockBreakEvents (net.fabricmc.fabric.api.event.player), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /** false as soon as one listener says false. */
    public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class,
            (world, player, pos, state, blockEntity) -> true,
            listeners -> (world, player, pos, state, blockEntity) -> {
                for (Before listener : listeners) {
                    if (!listener.beforeBlockBreak(world, player, pos, state, blockEntity)) {
                        return false;
                    }
                }
                return true;
            });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
