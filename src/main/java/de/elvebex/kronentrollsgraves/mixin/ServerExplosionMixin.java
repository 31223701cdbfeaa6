/*
 * Filters a server explosion's block list at the start of interactWithBlocks, dropping every
 * position the grave position service wants protected from explosions. This runs only when
 * protection and its explosion switch are both enabled. The list is edited in place, so the
 * vanilla code that follows never breaks or drops those blocks. A debug line can report how many
 * positions were spared.
 */
package de.elvebex.kronentrollsgraves.mixin;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.protection.ProtectedGravePositionService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes protected grave and platform blocks from the final explosion list.
 */
@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {

    /**
     * The explosion's own level, used so protection is checked in the dimension where the blast
     * happens.
     */
    @Shadow
    @Final
    private ServerLevel level;

    /**
     * No cancel is needed, because the hook only edits the argument list before the method body
     * iterates it.
     */
    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void kronentrollsGraves$protectBlocks(List<BlockPos> explodedPositions, CallbackInfo callbackInfo) {
        if (!GraveConfig.get().protection.enabled || !GraveConfig.get().protection.protectFromExplosions) {
            return;
        }

        int originalSize = explodedPositions.size();
        explodedPositions.removeIf(position -> ProtectedGravePositionService.shouldProtectFromExplosion(level, position));

        // Example: 40 positions with 3 protected leaves 37 in the list, so protectedCount is 3.
        int protectedCount = originalSize - explodedPositions.size();
        if (protectedCount > 0 && GraveConfig.get().debug.logProtectionDecisions) {
            KronentrollsGraves.LOGGER.info(
                "{} geschützte Grab- oder Plattformblöcke wurden aus einer Explosionsliste entfernt.",
                protectedCount
            );
        }
    }
}
