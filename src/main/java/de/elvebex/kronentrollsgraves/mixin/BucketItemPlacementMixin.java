/*
 * Intercepts BucketItem.emptyContents on the server so that lava, and water unless allowWater is
 * set, is not emptied where the protection service says to block it. Buckets of any other fluid,
 * water with allowWater on, and client levels pass through unchanged. A refusal returns false, so
 * the caller treats the fluid as not placed.
 */
package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.protection.NearbyPlacementProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BucketItem.class)
public abstract class BucketItemPlacementMixin {

    @Inject(method = "emptyContents", at = @At("HEAD"), cancellable = true)
    private void kronentrollsGraves$blockLavaNearGrave(
        LivingEntity entity,
        Level level,
        BlockPos targetPosition,
        BlockHitResult hitResult,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        // The double cast lets this mixin, which does not extend BucketItem, call getContent on
        // the real instance.
        BucketItem self = (BucketItem) (Object) this;
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean lava = self.getContent() == Fluids.LAVA;
        boolean water = self.getContent() == Fluids.WATER;
        if (!lava && !water) {
            return;
        }
        // Example: a water bucket with allowWater false skips this return and is checked below
        // exactly like a lava bucket.
        if (water && GraveConfig.get().nearbyPlacementProtection.allowWater) {
            return;
        }

        // Any emptier that is not a ServerPlayer, including a null entity, is passed on as a null
        // player.
        ServerPlayer player = entity instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        if (NearbyPlacementProtectionService.shouldBlockLava(serverLevel, player, targetPosition)) {
            callbackInfo.setReturnValue(false);
        }
    }
}
