/*
 * Removes recorded temporary obsidian platforms in two phases, both stored in
 * TemporaryPlatformSavedData. First, a platform found by grave position or grave ID is marked
 * pending with a removal time five seconds from now. Then each call to processPendingRemovals
 * takes every due record. If the record's level and all its chunks are loaded and no non-spectator
 * player is nearby, it replaces the recorded blocks that are still obsidian with air and deletes
 * the record. Otherwise the record stays pending, or is pushed back one second if a player is
 * nearby. Times are wall-clock epoch seconds kept in the persisted record.
 */
package de.elvebex.kronentrollsgraves.placement;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GravePosition;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * Entfernt temporäre Plattformen dauerhaft, nachdem sie verzögert zur Entfernung vorgemerkt wurden.
 */
public final class PersistentPlatformCleanupService {

    /**
     * This value is added to the current epoch second when scheduling. Scheduling at 1000 makes
     * the platform due from 1005.
     */
    private static final long CLEANUP_DELAY_SECONDS = 5L;
    /**
     * This margin is added to half the platform width to build the player check box in
     * isPlayerNearPlatform.
     */
    private static final double PLAYER_SAFETY_RADIUS = 3.0D;
    private static final int BLOCK_UPDATE_FLAGS = 3;

    private PersistentPlatformCleanupService() {

    }

    /**
     * Plant die Entfernung einer Plattform anhand ihrer gespeicherten Grabposition.
     */
    public static boolean scheduleRemovalByGravePosition(
            ServerLevel level,
            BlockPos gravePosition
    ) {
        Objects.requireNonNull(
                level,
                "Die Welt darf nicht null sein."
        );

        Objects.requireNonNull(
                gravePosition,
                "Die Grabposition darf nicht null sein."
        );

        // Without a server the saved data cannot be reached, so nothing is scheduled and the
        // caller gets false.
        MinecraftServer server = level.getServer();

        if (server == null) {
            return false;
        }

        TemporaryPlatformSavedData savedData =
                TemporaryPlatformSavedData.get(server);

        // The record is looked up by level and grave position. If none matches, the method returns
        // false, so callers can tell that no platform was marked.
        StoredTemporaryPlatform platform = savedData
                .findByGravePosition(
                        level,
                        gravePosition
                )
                .orElse(null);

        if (platform == null) {
            return false;
        }

        return scheduleRemoval(
                savedData,
                platform
        );
    }

    /**
     * Plant die Entfernung einer Plattform anhand der Grab-ID.
     */
    public static boolean scheduleRemovalByGraveId(
            MinecraftServer server,
            UUID graveId
    ) {
        Objects.requireNonNull(
                server,
                "Der Server darf nicht null sein."
        );

        // A missing grave ID is reported as false rather than throwing, unlike a missing server.
        if (graveId == null) {
            return false;
        }

        TemporaryPlatformSavedData savedData =
                TemporaryPlatformSavedData.get(server);

        StoredTemporaryPlatform platform = savedData
                .findByGraveId(graveId)
                .orElse(null);

        if (platform == null) {
            return false;
        }

        return scheduleRemoval(
                savedData,
                platform
        );
    }

    /**
     * Verarbeitet alle Plattformen, deren Bereinigung fällig ist.
     * <p>
     * Ist bei einer Plattform noch ein Spieler anwesend, wird die eigentliche Entfernung sicher um eine Sekunde verschoben.
     */
    public static void processPendingRemovals(MinecraftServer server) {
        Objects.requireNonNull(
                server,
                "Der Server darf nicht null sein."
        );

        TemporaryPlatformSavedData savedData =
                TemporaryPlatformSavedData.get(server);

        // One timestamp is taken for the whole pass, so every record is judged against the same
        // moment.
        long currentTime = Instant.now().getEpochSecond();

        // The loop walks a copy, so records removed or replaced during processing do not change
        // the collection being iterated.
        List<StoredTemporaryPlatform> platforms =
                new ArrayList<>(savedData.allPlatforms());

        for (StoredTemporaryPlatform platform : platforms) {
            // Records that were never scheduled, or whose time has not come, are left untouched.
            if (!platform.isRemovalReady(currentTime)) {
                continue;
            }

            processPlatformRemoval(
                    server,
                    savedData,
                    platform
            );
        }
    }

    /**
     * Markiert eine Plattform dauerhaft für die verzögerte Bereinigung.
     */
    private static boolean scheduleRemoval(
            TemporaryPlatformSavedData savedData,
            StoredTemporaryPlatform platform
    ) {
        // Scheduling again overwrites any earlier time, so a repeated call pushes removal back to
        // five seconds from now.
        long removalTime =
                Instant.now().getEpochSecond()
                        + CLEANUP_DELAY_SECONDS;

        StoredTemporaryPlatform updated =
                platform.withRemovalScheduled(
                        removalTime
                );

        savedData.updatePlatform(updated);

        KronentrollsGraves.LOGGER.info(
                "Temporäre Plattform {} von Grab {} wurde dauerhaft zur Entfernung ab {} vorgemerkt.",
                platform.platformId(),
                platform.graveId(),
                removalTime
        );

        return true;
    }

    /**
     * Entfernt die aufgezeichneten Blöcke einer fälligen Plattform.
     */
    private static void processPlatformRemoval(
            MinecraftServer server,
            TemporaryPlatformSavedData savedData,
            StoredTemporaryPlatform platform
    ) {
        // If no loaded level matches the stored dimension, the record keeps its pending state and
        // due time and is retried on the next pass.
        ServerLevel level = findLevel(
                server,
                platform.dimension()
        );

        if (level == null) {
            return;
        }

        BlockPos platformCenter = new BlockPos(
                platform.centerX(),
                platform.centerY(),
                platform.centerZ()
        );

        // Skipped while the centre chunk or the chunk of any recorded block is unloaded, so cleanup
        // never forces chunk loading and no recorded block is left behind. The record stays pending.
        if (!level.hasChunkAt(platformCenter)) {
            return;
        }
        for (GravePosition storedPosition : platform.generatedBlocks()) {
            if (!level.hasChunkAt(new BlockPos(storedPosition.x(), storedPosition.y(), storedPosition.z()))) {
                return;
            }
        }

        // The player check runs only after all chunks are confirmed loaded. A nearby player
        // reschedules the removal instead of removing the blocks.
        if (isPlayerNearPlatform(level, platform)) {
            postponeRemoval(
                    savedData,
                    platform
            );

            return;
        }

        // Blocks are removed before the record is deleted. If the deletion fails, the record
        // remains due, and a later pass finds no obsidian left to count.
        int removedBlocks =
                removeRecordedPlatformBlocks(
                        level,
                        platform
                );

        boolean dataRemoved = savedData.removePlatform(
                platform.platformId()
        );

        if (!dataRemoved) {
            KronentrollsGraves.LOGGER.error(
                    "Die Blöcke der Plattform {} wurden bearbeitet, aber der Plattformdatensatz konnte nicht entfernt werden.",
                    platform.platformId()
            );

            return;
        }

        KronentrollsGraves.LOGGER.info(
                "Temporäre Plattform {} von Grab {} wurde dauerhaft bereinigt. Entfernte Obsidianblöcke: {}.",
                platform.platformId(),
                platform.graveId(),
                removedBlocks
        );
    }

    /**
     * Verschiebt die Entfernung, solange ein Spieler die Plattform nutzt.
     */
    private static void postponeRemoval(
            TemporaryPlatformSavedData savedData,
            StoredTemporaryPlatform platform
    ) {
        // Each postponement moves the due time to one second from now. It therefore repeats every
        // second for as long as a player stays in the box.
        long nextAttempt =
                Instant.now().getEpochSecond() + 1L;

        savedData.updatePlatform(
                platform.withRemovalScheduled(
                        nextAttempt
                )
        );
    }

    /**
     * Entfernt ausschließlich exakt aufgezeichnete und weiterhin vorhandene Obsidianblöcke.
     *
     * @return Anzahl der entfernten Blöcke
     */
    private static int removeRecordedPlatformBlocks(
            ServerLevel level,
            StoredTemporaryPlatform platform
    ) {
        int removedBlocks = 0;

        for (GravePosition storedPosition : platform.generatedBlocks()) {
            // Only the platform's own level is loaded here, so positions recorded for another
            // dimension cannot be handled and are ignored.
            if (!storedPosition.dimension().equals(platform.dimension())) {
                continue;
            }

            BlockPos blockPosition = new BlockPos(
                    storedPosition.x(),
                    storedPosition.y(),
                    storedPosition.z()
            );

            // Blocks in unloaded chunks are skipped; processPlatformRemoval waits until every
            // recorded chunk is loaded, so this only guards against loading one.
            if (!level.hasChunkAt(blockPosition)) {
                continue;
            }

            // Only blocks that are still obsidian are cleared, so anything that has since replaced
            // a recorded block is left in place.
            if (!level.getBlockState(blockPosition).is(Blocks.OBSIDIAN)) {
                continue;
            }

            boolean removed = level.setBlock(
                    blockPosition,
                    Blocks.AIR.defaultBlockState(),
                    BLOCK_UPDATE_FLAGS
            );

            // A block is counted if setBlock reported success, or if the position already holds
            // air despite a false result.
            if (!removed && !level.getBlockState(blockPosition).isAir()) {
                continue;
            }

            removedBlocks++;
        }

        return removedBlocks;
    }

    /**
     * Prüft ein quaderförmiges Schutzvolumen um die Plattform, das 3 Blöcke über ihren Rand hinausreicht.
     */
    private static boolean isPlayerNearPlatform(
            ServerLevel level,
            StoredTemporaryPlatform platform
    ) {
        // For platformSize 5 and centre x 100, halfWidth is 2.5 + 3 = 5.5, so the box spans x 95
        // to 106. That covers blocks 95 to 105: the platform's 98 to 102 plus three blocks on each
        // side. Vertically the box runs from one block below the centre to four above it.
        double halfWidth =
                platform.platformSize() / 2.0D
                        + PLAYER_SAFETY_RADIUS;

        AABB safetyArea = new AABB(
                platform.centerX() + 0.5D - halfWidth,
                platform.centerY() - 1.0D,
                platform.centerZ() + 0.5D - halfWidth,
                platform.centerX() + 0.5D + halfWidth,
                platform.centerY() + 4.0D,
                platform.centerZ() + 0.5D + halfWidth
        );

        // Spectators never block removal. The test uses the player's position point, not the full
        // hitbox.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }

            if (!safetyArea.contains(
                    player.position()
            )) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Findet eine geladene Welt anhand der gespeicherten Dimensionskennung.
     */
    private static ServerLevel findLevel(
            MinecraftServer server,
            String dimensionId
    ) {
        // The stored dimension string must equal the level identifier's string form exactly. Null
        // means no loaded level matched.
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension =
                    level.dimension().identifier().toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }
}
