package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.player.PlayerDeathGraveHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands a confirmed player death to the grave handler.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDeathMixin {

    /**
     * Injected at HEAD of die, which runs only after totems and other mods have let the death
     * happen, and before vanilla drops the inventory, so the grave stores and clears it first.
     */
    @Inject(method = "die", at = @At("HEAD"))
    private void kronentrollsGraves$createGraveOnDeath(DamageSource damageSource, CallbackInfo callbackInfo) {
        // Cast through Object so the mixin can hand on the target instance.
        PlayerDeathGraveHandler.processConfirmedDeath((ServerPlayer) (Object) this, damageSource);
    }
}
