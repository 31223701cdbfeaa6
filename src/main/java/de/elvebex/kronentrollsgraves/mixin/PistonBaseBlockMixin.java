/*
 * Makes the static PistonBaseBlock.isPushable report false on server levels for positions the
 * grave position service wants shielded from pistons. This happens only when both the general
 * protection switch and the piston switch are on. A false result marks the block as immovable, so
 * the piston cannot move it. An optional debug line records each refusal.
 */
package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.protection.ProtectedGravePositionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prevents pistons from moving protected blocks.
 */
@Mixin(PistonBaseBlock.class)
public abstract class PistonBaseBlockMixin {

    /**
     * The handler must be static because isPushable is static; it runs for each block the piston
     * asks about.
     */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private static void kronentrollsGraves$preventMovement(
        BlockState blockState,
        Level level,
        BlockPos targetPosition,
        Direction movementDirection,
        boolean allowDestroys,
        Direction pistonDirection,
        CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // If either switch is off, vanilla pushability is left untouched for every block.
        if (!GraveConfig.get().protection.enabled || !GraveConfig.get().protection.protectFromPistons) {
            return;
        }

        if (ProtectedGravePositionService.shouldProtectFromPiston(serverLevel, targetPosition)) {
            callbackInfo.setReturnValue(false);
            // Logging happens only after a refusal and only with the debug flag set.
            if (GraveConfig.get().debug.logProtectionDecisions) {
                KronentrollsGraves.LOGGER.info(
                    "Kolbenbewegung eines geschützten Blocks bei {} wurde verhindert.",
                    targetPosition
                );
            }
        }
    }
}
