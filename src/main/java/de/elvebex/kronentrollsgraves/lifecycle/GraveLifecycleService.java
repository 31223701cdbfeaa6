/*
 * Runs grave housekeeping from the end-of-server-tick event once every 20 ticks. Each run first
 * walks all saved graves, making them public and marking them expired once their stored times
 * pass. Expiry keeps the contents: it only sets public access and the EXPIRED status and persists
 * the record. The same run then tries to place at most one grave that still holds contents but has
 * no physical position. That placement is gated by a retry interval, a per-owner limit on physical
 * graves, and a loaded chunk in the death dimension.
 */
package de.elvebex.kronentrollsgraves.lifecycle;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.placement.GravePlacementResult;
import de.elvebex.kronentrollsgraves.placement.GravePlacementService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.time.Instant;
import java.util.Collection;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class GraveLifecycleService {

    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Starts at 20 and counts down each tick. At zero it resets and runs both steps, so at 20
     * ticks per second the checks run about once a second.
     */
    private static int ticksUntilNextCheck = CHECK_INTERVAL_TICKS;

    private GraveLifecycleService() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(GraveLifecycleService::onEndServerTick);
        KronentrollsGraves.LOGGER.info("Automatic grave lifecycle management registered.");
    }

    private static void onEndServerTick(MinecraftServer server) {
        ticksUntilNextCheck--;

        if (ticksUntilNextCheck > 0) {
            return;
        }

        ticksUntilNextCheck = CHECK_INTERVAL_TICKS;
        processGraveLifecycle(server);
        retryOneVirtualGrave(server);
    }

    private static void processGraveLifecycle(MinecraftServer server) {
        GraveSavedData savedData = GraveSavedData.get(server);
        Collection<GraveRecord> graves = savedData.allGraves();

        if (graves.isEmpty()) {
            return;
        }

        // Wall-clock epoch seconds, the same unit as the stored public-access and expiration
        // times.
        long currentTime = Instant.now().getEpochSecond();
        GraveConfig.GraveExpiration expirationConfig = GraveConfig.get().expiration;

        for (GraveRecord grave : graves) {
            processGrave(grave, savedData, expirationConfig, currentTime);
        }
    }

    private static void processGrave(
            GraveRecord grave,
            GraveSavedData savedData,
            GraveConfig.GraveExpiration expirationConfig,
            long currentTime
    ) {
        if (grave == null) {
            return;
        }

        // Skips records no longer held by the saved data and graves with nothing left to recover,
        // so emptied graves never become public or expire.
        if (!savedData.contains(grave.graveId())) {
            return;
        }

        if (!grave.hasRecoverableContents()) {
            return;
        }

        boolean changed = false;

        // Both checks can fire in one pass. Expiry also forces public access even when the
        // public-access feature is disabled, and the record is saved once at the end.
        if (shouldBecomePublic(grave, expirationConfig, currentTime)) {
            grave.setPublicAccess(true);
            changed = true;

            KronentrollsGraves.LOGGER.info(
                    "Grave {} owned by {} is now accessible to all players because its public access delay expired.",
                    grave.graveId(),
                    grave.ownerName()
            );
            GraveAuditLogger.logSystemGraveEvent(
                    "EXPIRATION_PUBLIC_ACCESS",
                    grave,
                    "SUCCESS",
                    "public_access_time=" + grave.publicAccessTimeEpochSeconds()
            );
        }

        if (shouldExpire(grave, expirationConfig, currentTime)) {
            grave.setPublicAccess(true);
            grave.markExpired();
            changed = true;

            KronentrollsGraves.LOGGER.warn(
                    "Grave {} owned by {} reached its expiration time. Its contents were retained for safety. The grave is now public and marked as expired.",
                    grave.graveId(),
                    grave.ownerName()
            );
            GraveAuditLogger.logSystemGraveEvent(
                    "EXPIRATION_REACHED",
                    grave,
                    "RETAINED",
                    "expiration_time=" + grave.expirationTimeEpochSeconds()
            );
        }

        if (changed) {
            savedData.updateGrave(grave);
        }
    }

    private static void retryOneVirtualGrave(MinecraftServer server) {
        GraveConfig.GravePlacement placementConfig = GraveConfig.get().placement;

        if (!placementConfig.searchUntilSafePositionFound) {
            return;
        }

        GraveSavedData savedData = GraveSavedData.get(server);
        long now = Instant.now().getEpochSecond();
        // Converts the tick interval to whole seconds, rounding up with a floor of 1. For example,
        // 100 ticks gives (100+19)/20 = 5, 30 ticks gives 2, and 0 ticks gives 0, which becomes 1.
        long retryDelaySeconds = Math.max(1L, (placementConfig.retryIntervalTicks + 19L) / 20L);

        for (GraveRecord grave : savedData.allGraves()) {
            if (!isRetryCandidate(grave, now, retryDelaySeconds)) {
                continue;
            }

            if (physicalLimitReached(savedData, grave)) {
                continue;
            }

            GravePosition deathPosition = grave.deathPosition();
            ServerLevel level = findLevel(server, deathPosition.dimension());

            if (level == null) {
                continue;
            }

            BlockPos origin = new BlockPos(deathPosition.x(), deathPosition.y(), deathPosition.z());

            // Unloaded chunks are skipped rather than loaded, so a retry waits until the area is
            // loaded.
            if (!level.hasChunkAt(origin)) {
                continue;
            }

            GravePlacementResult result = GravePlacementService.placeNearby(level, origin, grave, savedData);

            if (result.successful()) {
                ServerPlayer owner = server.getPlayerList().getPlayer(grave.ownerUuid());

                if (owner != null
                        && GraveConfig.get().compass.giveAutomatically
                        && GraveConfig.get().compass.giveAfterVirtualPlacement) {
                    GraveCompassService.giveOrUpdateCompass(owner, grave);
                }

                KronentrollsGraves.LOGGER.info(
                        "Virtual grave {} was placed on attempt {}.",
                        grave.graveId(),
                        grave.placementAttempts()
                );
                GraveAuditLogger.logSystemGraveEvent(
                        "GRAVE_PLACED",
                        grave,
                        "SUCCESS",
                        "attempt=" + grave.placementAttempts()
                                + " position=" + grave.gravePosition().toReadableString()
                                + " checked_positions=" + result.checkedPositions()
                );
            }

            // Stops after the first grave that reached placeNearby, whether or not placement
            // succeeded, so each run costs at most one search. Graves skipped earlier for limits,
            // a missing level or an unloaded chunk do not use up the run.
            return;
        }
    }

    /**
     * A candidate still has contents, has no physical position, and is virtual, searching or
     * awaiting recovery. A last attempt of 0 or less means it was never tried and qualifies at
     * once. Otherwise, with a last attempt at 1000, now 1004 and a delay of 5, the gap of 4 is too
     * short.
     */
    private static boolean isRetryCandidate(GraveRecord grave, long now, long retryDelaySeconds) {
        if (grave == null || !grave.hasRecoverableContents() || grave.hasPhysicalPosition()) {
            return false;
        }

        GraveStatus status = grave.status();

        if (status != GraveStatus.STORED_VIRTUALLY
                && status != GraveStatus.SEARCHING_FOR_POSITION
                && status != GraveStatus.RECOVERY_REQUIRED) {
            return false;
        }

        long lastAttempt = grave.lastPlacementAttemptEpochSeconds();
        return lastAttempt <= 0 || now - lastAttempt >= retryDelaySeconds;
    }

    /**
     * Counts the owner's other graves that still hold contents and have a physical position; a
     * maximum of 0 or less disables the limit. With a maximum of 3 and three such graves, this
     * grave stays virtual.
     */
    private static boolean physicalLimitReached(GraveSavedData savedData, GraveRecord grave) {
        int maximum = GraveConfig.get().storage.maximumGravesPerPlayer;

        if (maximum <= 0) {
            return false;
        }

        long count = savedData.findByOwner(grave.ownerUuid()).stream()
                .filter(candidate -> !candidate.graveId().equals(grave.graveId()))
                .filter(GraveRecord::hasRecoverableContents)
                .filter(GraveRecord::hasPhysicalPosition)
                .count();

        return count >= maximum;
    }

    /**
     * Compares each loaded level's dimension identifier string with the stored dimension id; null
     * when no loaded level matches.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }

    private static boolean shouldBecomePublic(
            GraveRecord grave,
            GraveConfig.GraveExpiration expirationConfig,
            long currentTime
    ) {
        if (!expirationConfig.publicAccessEnabled) {
            return false;
        }

        if (grave.publicAccess()) {
            return false;
        }

        long publicAccessTime = grave.publicAccessTimeEpochSeconds();

        // A time of 0 or less means no public-access time was set, so the grave never opens on its
        // own.
        if (publicAccessTime <= 0) {
            return false;
        }

        return currentTime >= publicAccessTime;
    }

    private static boolean shouldExpire(
            GraveRecord grave,
            GraveConfig.GraveExpiration expirationConfig,
            long currentTime
    ) {
        if (!expirationConfig.enabled) {
            return false;
        }

        if (grave.status() == GraveStatus.EXPIRED) {
            return false;
        }

        long expirationTime = grave.expirationTimeEpochSeconds();

        // A time of 0 or less means no expiration time was set, so the grave never expires.
        if (expirationTime <= 0) {
            return false;
        }

        return currentTime >= expirationTime;
    }
}
