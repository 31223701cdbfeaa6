/*
 * Hooks the start of BlockItem.place on the server and, when the placement protection service
 * rejects a solid placement at the clicked position for the placing player, resyncs that player's
 * client and returns FAIL before any vanilla placement code runs. Client-side levels and
 * placements without a server player pass through untouched.
 */
package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.protection.NearbyPlacementProtectionService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents normal block placement inside the protected radius around graves.
 */
@Mixin(BlockItem.class)
public abstract class BlockItemPlacementMixin {

    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void kronentrollsGraves$blockPlacementNearGrave(
        BlockPlaceContext context,
        CallbackInfoReturnable<InteractionResult> callbackInfo
    ) {
        // Client-side calls return here, leaving the decision to the server's run of this method.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A null player is not a ServerPlayer, so placements without a player are never blocked by
        // this hook.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        if (NearbyPlacementProtectionService.shouldBlockSolidPlacement(level, player, context.getClickedPos())) {
            // Pull the client's optimistic placement prediction back immediately.
            NearbyPlacementProtectionService.synchronizeRejectedPlacement(
                level,
                player,
                context.getClickedPos(),
                context.getHand()
            );
            // Setting a return value cancels the rest of place, so no block is set and the held
            // stack is not reduced.
            callbackInfo.setReturnValue(InteractionResult.FAIL);
        }
    }
}
