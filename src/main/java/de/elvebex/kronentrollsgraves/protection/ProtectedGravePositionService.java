/*
 * Decides whether a block position belongs to a stored grave, lies directly beneath a grave with
 * recoverable contents, or belongs to an active temporary platform, so that explosion, piston and
 * replacement handling can spare it. Every lookup first passes canCheck, which needs a non-null
 * level and position and the global protection switch. Grave data comes from GraveSavedData and
 * platform data from TemporaryPlatformSavedData, both fetched from the server on each call. The
 * three shouldProtect methods add their own config flag and combine the grave and platform checks,
 * while support blocks are only reported by their own method.
 */
package de.elvebex.kronentrollsgraves.protection;

import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Zentrale Positionsprüfung.
 * Bestimmt für Explosionen, Kolben und Blockersetzung,
 * welche Blöcke zu einem Grab oder seiner Plattform gehören.
 */
public final class ProtectedGravePositionService {

    private ProtectedGravePositionService() {
    }

    /**
     * Prüft, ob an der Position ein gespeichertes Grab steht.
     */
    public static boolean isProtectedGraveBlock(ServerLevel level, BlockPos position) {
        // A null level or position, or disabled protection, means nothing is protected.
        if (!canCheck(level, position)) {
            return false;
        }

        GraveSavedData savedData = GraveSavedData.get(level.getServer());
        return savedData.findAt(level, position).isPresent();
    }

    /**
     * Prüft, ob die Position direkt unter einem Grab mit Inhalt liegt.
     */
    public static boolean isProtectedSupportBlock(ServerLevel level, BlockPos position) {
        if (!canCheck(level, position)) {
            return false;
        }

        // Stored positions keep their dimension as an identifier string, so the level's dimension
        // is converted the same way for comparison.
        String dimension = level.dimension().identifier().toString();

        // Scans every stored grave on each call. Graves without recoverable contents or without a
        // position are skipped. A grave at (10, 64, -5) protects only (10, 63, -5) in the same
        // dimension.
        return GraveSavedData.get(level.getServer())
                .allGraves()
                .stream()
                .filter(GraveRecord::hasRecoverableContents)
                .map(GraveRecord::gravePosition)
                .filter(gravePosition -> gravePosition != null)
                .anyMatch(gravePosition ->
                        dimension.equals(gravePosition.dimension())
                                && position.getX() == gravePosition.x()
                                && position.getY() == gravePosition.y() - 1
                                && position.getZ() == gravePosition.z()
                );
    }

    /**
     * Prüft, ob die Position zu einer aktiven temporären Plattform gehört.
     */
    public static boolean isProtectedPlatformBlock(ServerLevel level, BlockPos position) {
        return findPlatformAt(level, position).isPresent();
    }

    /**
     * Returns the first matching platform in the order allPlatforms yields them, or empty when the
     * checks are disabled or no platform claims the position.
     */
    public static Optional<StoredTemporaryPlatform> findPlatformAt(
            ServerLevel level,
            BlockPos position) {
        if (!canCheck(level, position)) {
            return Optional.empty();
        }

        TemporaryPlatformSavedData savedData =
                TemporaryPlatformSavedData.get(level.getServer());

        String dimension = level.dimension().identifier().toString();

        for (StoredTemporaryPlatform platform : savedData.allPlatforms()) {
            // Zur Entfernung vorgemerkte Plattformen sind nicht mehr geschützt.
            if (platform.removalPending()
                    || !platform.dimension().equals(dimension)) {
                continue;
            }

            // Only blocks recorded as generated by the platform count. The dimension is compared
            // again per block because each stored position carries its own.
            for (GravePosition storedPosition : platform.generatedBlocks()) {
                if (storedPosition.dimension().equals(dimension)
                        && storedPosition.x() == position.getX()
                        && storedPosition.y() == position.getY()
                        && storedPosition.z() == position.getZ()) {
                    return Optional.of(platform);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Kombiniert Grabblöcke und Plattformblöcke.
     */
    public static boolean isProtectedPosition(ServerLevel level, BlockPos position) {
        // The grave lookup runs first and short-circuits. Support blocks below graves are not part
        // of this combined check.
        return isProtectedGraveBlock(level, position)
                || isProtectedPlatformBlock(level, position);
    }

    public static boolean shouldProtectFromExplosion(ServerLevel level, BlockPos position) {
        // Protection applies only when both this flag and the global switch checked in canCheck
        // are enabled.
        if (!GraveConfig.get().protection.protectFromExplosions) {
            return false;
        }

        return isProtectedPosition(level, position);
    }

    public static boolean shouldProtectFromPiston(ServerLevel level, BlockPos position) {
        if (!GraveConfig.get().protection.protectFromPistons) {
            return false;
        }

        return isProtectedPosition(level, position);
    }

    public static boolean shouldProtectFromReplacement(ServerLevel level, BlockPos position) {
        if (!GraveConfig.get().protection.preventBlockReplacement) {
            return false;
        }

        return isProtectedPosition(level, position);
    }

    /**
     * The global enabled flag is re-read from GraveConfig on each call, so a config change applies
     * to the next check.
     */
    private static boolean canCheck(ServerLevel level, BlockPos position) {
        return level != null
                && position != null
                && GraveConfig.get().protection.enabled;
    }
}
