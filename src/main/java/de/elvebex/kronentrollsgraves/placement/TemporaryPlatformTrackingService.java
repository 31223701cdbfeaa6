/*
 * Registers a freshly built obsidian platform beneath a grave in TemporaryPlatformSavedData, but
 * only after checking the blocks in the level. registerNewPlatform normalizes the configured
 * platform size and scans the square one block below the grave. It stores a
 * StoredTemporaryPlatform only when every cell of that square is obsidian. It returns false and
 * logs when a record already exists, the square is incomplete, or addPlatform rejects the record.
 * The platform blocks must already be placed before the call, because they are read from the
 * world. hasStoredPlatform reports whether a grave already has a record.
 */
package de.elvebex.kronentrollsgraves.placement;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class TemporaryPlatformTrackingService {

    private TemporaryPlatformTrackingService() {
    }

    public static boolean registerNewPlatform(
            ServerLevel level,
            GraveRecord grave,
            BlockPos graveBlockPosition
    ) {
        Objects.requireNonNull(level, "Die Welt darf nicht null sein.");
        Objects.requireNonNull(grave, "Das Grab darf nicht null sein.");
        Objects.requireNonNull(graveBlockPosition, "Die Grabposition darf nicht null sein.");

        TemporaryPlatformSavedData platformSavedData =
                TemporaryPlatformSavedData.get(level.getServer());

        // This early check avoids scanning the world for a grave that is already registered.
        // addPlatform still checks platform ID, grave and position again.
        if (platformSavedData.containsPlatformForGrave(grave.graveId())) {
            KronentrollsGraves.LOGGER.warn(
                    "Für Grab {} ist bereits eine temporäre Plattform gespeichert.",
                    grave.graveId()
            );

            return false;
        }

        // The configured value is clamped to an odd size from 3 to 15; for example, 4 becomes 5.
        int platformSize = normalizePlatformSize(GraveConfig.get().placement.voidPlatformSize);
        // The platform is centered on the block directly beneath the grave block, at the same x
        // and z.
        BlockPos platformCenter = graveBlockPosition.below();

        List<GravePosition> generatedBlocks =
                collectExpectedPlatformBlocks(
                        level,
                        platformCenter,
                        platformSize
                );

        // Because the size is odd, the scan from -radius to radius covers exactly size × size
        // cells. For size 5, radius 2 gives 5 × 5 = 25 cells, so the counts only agree when every
        // scanned cell is obsidian.
        int expectedBlockCount = platformSize * platformSize;

        if (generatedBlocks.size() != expectedBlockCount) {
            KronentrollsGraves.LOGGER.error(
                    "Die neu erzeugte Plattform für Grab {} konnte nicht sicher registriert werden. Erwartete Obsidianblöcke: {}, gefundene Obsidianblöcke: {}.",
                    grave.graveId(),
                    expectedBlockCount,
                    generatedBlocks.size()
            );

            return false;
        }

        // Uses the same dimension string format that findByGravePosition(ServerLevel, BlockPos)
        // derives, so later position lookups match this record.
        String dimension = level.dimension().identifier().toString();

        StoredTemporaryPlatform platform = StoredTemporaryPlatform.create(
                grave.graveId(),
                dimension,
                platformCenter.getX(),
                platformCenter.getY(),
                platformCenter.getZ(),
                platformSize,
                graveBlockPosition.getX(),
                graveBlockPosition.getY(),
                graveBlockPosition.getZ(),
                generatedBlocks
        );

        // addPlatform throws on a duplicate ID, grave or grave position. The exception is logged
        // and turned into false, so callers only ever see a boolean result.
        try {
            platformSavedData.addPlatform(platform);
        } catch (RuntimeException exception) {
            KronentrollsGraves.LOGGER.error(
                    "Die temporäre Plattform für Grab {} konnte nicht dauerhaft gespeichert werden.",
                    grave.graveId(),
                    exception
            );

            return false;
        }

        KronentrollsGraves.LOGGER.info(
                "Temporäre Plattform {} wurde dauerhaft mit Grab {} verknüpft. Dimension: {}, Mittelpunkt: {}, Größe: {}x{}, gespeicherte Blöcke: {}.",
                platform.platformId(),
                grave.graveId(),
                dimension,
                platformCenter,
                platformSize,
                platformSize,
                generatedBlocks.size()
        );

        return true;
    }

    public static boolean hasStoredPlatform(ServerLevel level, GraveRecord grave) {
        if (level == null || grave == null) {
            return false;
        }

        TemporaryPlatformSavedData platformSavedData =
                TemporaryPlatformSavedData.get(level.getServer());

        return platformSavedData.containsPlatformForGrave(grave.graveId());
    }

    private static List<GravePosition> collectExpectedPlatformBlocks(
            ServerLevel level,
            BlockPos platformCenter,
            int platformSize
    ) {
        // With an odd size, integer division gives the half-width, for example 7 / 2 = 3, so
        // offsets -3 to 3 span 7 blocks.
        int radius = platformSize / 2;
        String dimension = level.dimension().identifier().toString();
        List<GravePosition> generatedBlocks = new ArrayList<>();

        for (int xOffset = -radius; xOffset <= radius; xOffset++) {
            for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                BlockPos blockPosition = platformCenter.offset(xOffset, 0, zOffset);

                // Only the block type is checked, so any obsidian in the square counts, whether or
                // not it was placed for this grave.
                if (level.getBlockState(blockPosition).is(Blocks.OBSIDIAN)) {
                    generatedBlocks.add(new GravePosition(
                            dimension,
                            blockPosition.getX(),
                            blockPosition.getY(),
                            blockPosition.getZ()
                    ));
                }
            }
        }

        return generatedBlocks;
    }

    /**
     * Clamps to 3 to 15 and then raises an even value to the next odd one. For example, 2 becomes
     * 3, 8 becomes 9, 14 becomes 15 and 20 becomes 15. The result is always odd.
     */
    private static int normalizePlatformSize(int configuredSize) {
        int size = Math.max(3, configuredSize);
        size = Math.min(15, size);

        if (size % 2 == 0) {
            size++;
        }

        return Math.min(15, size);
    }
}
