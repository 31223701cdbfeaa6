// Stand-in for Fabric API's AttackBlockCallback (net.fabricmc.fabric.api.event.player), written for this mod's tests and example; not the real class.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The first result other than PASS wins; else PASS. */
@FunctionalInterface
public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = EventFactory.createArrayBacked(AttackBlockCallback.class,
            (player, world, hand, pos, direction) -> InteractionResult.PASS,
            listeners -> (player, world, hand, pos, direction) -> {
                for (AttackBlockCallback listener : listeners) {
                    InteractionResult result = listener.interact(player, world, hand, pos, direction);
                    if (result != InteractionResult.PASS) {
                        return result;
                    }
                }
                return InteractionResult.PASS;
            });

    InteractionResult interact(Player player, Level world, InteractionHand hand, BlockPos pos, Direction direction);
}
