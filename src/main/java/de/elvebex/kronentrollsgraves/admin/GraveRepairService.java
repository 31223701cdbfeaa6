/*
 * Checks stored graves against the world and restores missing grave carrier blocks, either for
 * every grave or for one chosen grave, and reports the counts back to an administrator in German
 * or English. Both public entry points resolve the server from the administrator's level and pass
 * each grave to repairGrave, which reads the block at the stored position and writes any state
 * change back through GraveSavedData. The bulk run then checks each stored temporary platform
 * against the grave data, which it reads after all graves have been handled. The result goes to
 * the administrator as a chat message, and each single repair is also written to the audit log.
 */
package de.elvebex.kronentrollsgraves.admin;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class GraveRepairService {
    private static final int BLOCK_UPDATE_FLAGS = 3;

    /**
     * Private constructor: the class only offers static methods.
     */
    private GraveRepairService() {
    }

    /**
     * Reconciles persisted grave data with the actual world state.
     * Missing carrier blocks are restored first. Platform records whose parent grave no longer exists
     * are scheduled for removal.
     */
    public static RepairResult repairAll(ServerPlayer administrator) {
        // A null administrator or a missing server yields an all-zero result, and no message or
        // log line is produced.
        if (administrator == null) {
            return RepairResult.empty();
        }

        MinecraftServer server = administrator.level().getServer();

        if (server == null) {
            return RepairResult.empty();
        }

        GraveSavedData graveSavedData = GraveSavedData.get(server);
        TemporaryPlatformSavedData platformSavedData = TemporaryPlatformSavedData.get(server);

        int checkedGraves = 0;
        int restoredGraveBlocks = 0;
        int alreadyValidGraves = 0;
        int unavailableDimensions = 0;
        int blockedPositions = 0;
        int orphanedPlatformsScheduled = 0;
        int invalidPlatformRecords = 0;

        // Each grave is counted as checked, whatever outcome repairGrave returns.
        Collection<GraveRecord> graves = graveSavedData.allGraves();

        for (GraveRecord grave : graves) {
            checkedGraves++;

            GraveRepairOutcome outcome = repairGrave(server, grave, graveSavedData);

            switch (outcome) {
                case RESTORED -> restoredGraveBlocks++;
                case ALREADY_VALID -> alreadyValidGraves++;
                case DIMENSION_UNAVAILABLE -> unavailableDimensions++;
                case POSITION_BLOCKED -> blockedPositions++;
                // NOT_PHYSICAL adds to no counter, so checkedGraves can exceed the sum of the four
                // outcome counters.
                case NOT_PHYSICAL -> {
                    // Virtual graves have no physical structure to repair.
                }
            }
        }

        // The loop walks a copy, so the updatePlatform writes made inside it cannot alter the list
        // being iterated.
        List<StoredTemporaryPlatform> platforms = new ArrayList<>(platformSavedData.allPlatforms());

        for (StoredTemporaryPlatform platform : platforms) {
            // A platform counts as orphaned only if its graveId is absent from the grave data.
            boolean graveExists = graveSavedData.contains(platform.graveId());

            if (!graveExists) {
                // An orphaned platform is replaced by a copy from withRemovalScheduled and written
                // back, and the loop then moves on without checking its blocks.
                StoredTemporaryPlatform scheduled = platform.withRemovalScheduled(0L);
                platformSavedData.updatePlatform(scheduled);
                orphanedPlatformsScheduled++;
                continue;
            }

            // A platform whose grave exists but which lists no generated blocks is only counted
            // and logged; its record is left unchanged.
            if (platform.generatedBlocks().isEmpty()) {
                invalidPlatformRecords++;
                KronentrollsGraves.LOGGER.error(
                        "Die gespeicherte Plattform {} für Grab {} enthält keine registrierten Blöcke.",
                        platform.platformId(),
                        platform.graveId()
                );
            }
        }

        RepairResult result = new RepairResult(
                checkedGraves,
                restoredGraveBlocks,
                alreadyValidGraves,
                unavailableDimensions,
                blockedPositions,
                orphanedPlatformsScheduled,
                invalidPlatformRecords
        );

        // The message is sent before the server log line, and the same result object is returned.
        sendResult(administrator, result);

        KronentrollsGraves.LOGGER.info(
                "Administrative Grabreparatur abgeschlossen. Geprüft: {}, wiederhergestellt: {}, bereits gültig: {}, Dimensionen nicht verfügbar: {}, blockierte Positionen: {}, verwaiste Plattformen vorgemerkt: {}, ungültige Plattformdatensätze: {}.",
                checkedGraves,
                restoredGraveBlocks,
                alreadyValidGraves,
                unavailableDimensions,
                blockedPositions,
                orphanedPlatformsScheduled,
                invalidPlatformRecords
        );

        return result;
    }

    public static GraveRepairOutcome repairSingle(ServerPlayer administrator, GraveRecord grave) {
        // Null input returns NOT_PHYSICAL at once, with no chat message and no audit entry.
        if (administrator == null || grave == null) {
            return GraveRepairOutcome.NOT_PHYSICAL;
        }

        MinecraftServer server = administrator.level().getServer();

        // A missing server is reported as DIMENSION_UNAVAILABLE, but it also sends no message and
        // writes no audit entry.
        if (server == null) {
            return GraveRepairOutcome.DIMENSION_UNAVAILABLE;
        }

        GraveSavedData graveSavedData = GraveSavedData.get(server);
        GraveRepairOutcome outcome = repairGrave(server, grave, graveSavedData);

        sendSingleResult(administrator, grave, outcome);

        // Only RESTORED and ALREADY_VALID are audited as SUCCESS; the other outcomes, NOT_PHYSICAL
        // included, are logged as FAILED, with the outcome name as the detail.
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_REPAIR",
                administrator,
                grave,
                outcome == GraveRepairOutcome.RESTORED || outcome == GraveRepairOutcome.ALREADY_VALID
                        ? "SUCCESS"
                        : "FAILED",
                "Repair outcome: " + outcome.name()
        );

        return outcome;
    }

    /**
     * Checks the grave in a fixed order: physical position, level, loaded chunk, existing carrier,
     * free space, then placement. The first check that decides the case returns the outcome. Only
     * a missing level and a blocked position mark the grave as needing recovery, and only RESTORED
     * marks it as placed. Each of those changes is written back with updateGrave.
     */
    private static GraveRepairOutcome repairGrave(
            MinecraftServer server,
            GraveRecord grave,
            GraveSavedData graveSavedData
    ) {
        if (!grave.hasPhysicalPosition() || grave.gravePosition() == null) {
            return GraveRepairOutcome.NOT_PHYSICAL;
        }

        GravePosition storedPosition = grave.gravePosition();
        // The level is found by matching the stored dimension string; if no level matches, the
        // grave is flagged and saved as DIMENSION_UNAVAILABLE.
        ServerLevel level = findLevel(server, storedPosition.dimension());

        if (level == null) {
            grave.markRecoveryRequired();
            graveSavedData.updateGrave(grave);
            return GraveRepairOutcome.DIMENSION_UNAVAILABLE;
        }

        BlockPos blockPosition = new BlockPos(
                storedPosition.x(),
                storedPosition.y(),
                storedPosition.z()
        );

        // An unloaded chunk also returns DIMENSION_UNAVAILABLE, but the grave record is left
        // untouched. A later run can therefore try again once the chunk is loaded.
        if (!level.hasChunkAt(blockPosition)) {
            return GraveRepairOutcome.DIMENSION_UNAVAILABLE;
        }

        // An existing carrier block counts as valid; ensureDisplay is still called so the
        // displayed stone is brought in line with the grave.
        if (GravestoneDisplayService.isAnyGraveCarrier(level.getBlockState(blockPosition))) {
            GravestoneDisplayService.ensureDisplay(level, grave);
            return GraveRepairOutcome.ALREADY_VALID;
        }

        // Air and replaceable blocks may be overwritten. Any other block marks the grave for
        // recovery and returns POSITION_BLOCKED, and the block is not touched.
        if (!level.getBlockState(blockPosition).isAir()
                && !level.getBlockState(blockPosition).canBeReplaced()) {
            grave.markRecoveryRequired();
            graveSavedData.updateGrave(grave);
            return GraveRepairOutcome.POSITION_BLOCKED;
        }

        boolean restored = GravestoneDisplayService.placeCarrierBlock(level, blockPosition);

        // A false return from placeCarrierBlock is not treated as failure by itself. If the block
        // now reads as a carrier anyway, the grave still counts as RESTORED.
        if (!restored && !GravestoneDisplayService.isCarrierBlock(level.getBlockState(blockPosition))) {
            grave.markRecoveryRequired();
            graveSavedData.updateGrave(grave);
            return GraveRepairOutcome.POSITION_BLOCKED;
        }

        // The stored position is recorded as physically placed again and saved.
        grave.markPhysicallyPlaced(storedPosition);
        graveSavedData.updateGrave(grave);

        return GraveRepairOutcome.RESTORED;
    }

    /**
     * Sends one summary line in German or English. The counts follow the record order, except that
     * blocked positions come before unavailable dimensions.
     */
    private static void sendResult(ServerPlayer administrator, RepairResult result) {
        if (isGerman(administrator)) {
            administrator.sendSystemMessage(
                    Component.literal(
                            "Grabreparatur abgeschlossen. Geprüft: "
                                    + result.checkedGraves()
                                    + ", wiederhergestellte Grabblöcke: "
                                    + result.restoredGraveBlocks()
                                    + ", bereits gültig: "
                                    + result.alreadyValidGraves()
                                    + ", blockierte Positionen: "
                                    + result.blockedPositions()
                                    + ", nicht verfügbare Dimensionen: "
                                    + result.unavailableDimensions()
                                    + ", verwaiste Plattformen vorgemerkt: "
                                    + result.orphanedPlatformsScheduled()
                                    + ", ungültige Plattformdatensätze: "
                                    + result.invalidPlatformRecords()
                                    + "."
                    )
            );

            return;
        }

        administrator.sendSystemMessage(
                Component.literal(
                        "Grave repair completed. Checked: "
                                + result.checkedGraves()
                                + ", restored grave blocks: "
                                + result.restoredGraveBlocks()
                                + ", already valid: "
                                + result.alreadyValidGraves()
                                + ", blocked positions: "
                                + result.blockedPositions()
                                + ", unavailable dimensions: "
                                + result.unavailableDimensions()
                                + ", orphaned platforms scheduled: "
                                + result.orphanedPlatformsScheduled()
                                + ", invalid platform records: "
                                + result.invalidPlatformRecords()
                                + "."
                )
        );
    }

    private static void sendSingleResult(
            ServerPlayer administrator,
            GraveRecord grave,
            GraveRepairOutcome outcome
    ) {
        // Exhaustive switch over every outcome, so a new enum constant will not compile until it
        // gets a text here.
        String status = switch (outcome) {
            case RESTORED -> isGerman(administrator)
                    ? "Grabblock wiederhergestellt"
                    : "grave block restored";

            case ALREADY_VALID -> isGerman(administrator)
                    ? "Grab war bereits gültig"
                    : "grave was already valid";

            case DIMENSION_UNAVAILABLE -> isGerman(administrator)
                    ? "Dimension oder Chunk nicht verfügbar"
                    : "dimension or chunk unavailable";

            case POSITION_BLOCKED -> isGerman(administrator)
                    ? "Grabposition ist blockiert"
                    : "grave position is blocked";

            case NOT_PHYSICAL -> isGerman(administrator)
                    ? "Grab besitzt keine physische Position"
                    : "grave has no physical position";
        };

        // The grave id is printed as is, followed by the localized status.
        if (isGerman(administrator)) {
            administrator.sendSystemMessage(
                    Component.literal(
                            "Reparatur von Grab "
                                    + grave.graveId()
                                    + ": "
                                    + status
                                    + "."
                    )
            );

            return;
        }

        administrator.sendSystemMessage(
                Component.literal(
                        "Repair of grave "
                                + grave.graveId()
                                + ": "
                                + status
                                + "."
                )
        );
    }

    /**
     * Walks every loaded level and compares the text form of its dimension identifier with the
     * stored string, for example "minecraft:the_nether". The match must be exact, and null is
     * returned when none matches.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension = level.dimension().identifier().toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }

    private static boolean isGerman(ServerPlayer player) {
        // Any language other than GERMAN gets the English texts.
        return PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN;
    }

    /**
     * Results of repairing one grave; repairAll counts each of them except NOT_PHYSICAL.
     */
    public enum GraveRepairOutcome {
        RESTORED,
        ALREADY_VALID,
        DIMENSION_UNAVAILABLE,
        POSITION_BLOCKED,
        NOT_PHYSICAL
    }

    /**
     * Counts from one bulk repair. repairAll builds them only by incrementing from zero.
     */
    public record RepairResult(
            int checkedGraves,
            int restoredGraveBlocks,
            int alreadyValidGraves,
            int unavailableDimensions,
            int blockedPositions,
            int orphanedPlatformsScheduled,
            int invalidPlatformRecords
    ) {
        /**
         * Each count must be zero or more; a negative value throws IllegalArgumentException.
         */
        public RepairResult {
            if (checkedGraves < 0) {
                throw new IllegalArgumentException("Die Anzahl geprüfter Gräber darf nicht negativ sein.");
            }

            if (restoredGraveBlocks < 0) {
                throw new IllegalArgumentException("Die Anzahl wiederhergestellter Grabblöcke darf nicht negativ sein.");
            }

            if (alreadyValidGraves < 0) {
                throw new IllegalArgumentException("Die Anzahl gültiger Gräber darf nicht negativ sein.");
            }

            if (unavailableDimensions < 0) {
                throw new IllegalArgumentException("Die Anzahl nicht verfügbarer Dimensionen darf nicht negativ sein.");
            }

            if (blockedPositions < 0) {
                throw new IllegalArgumentException("Die Anzahl blockierter Positionen darf nicht negativ sein.");
            }

            if (orphanedPlatformsScheduled < 0) {
                throw new IllegalArgumentException("Die Anzahl verwaister Plattformen darf nicht negativ sein.");
            }

            if (invalidPlatformRecords < 0) {
                throw new IllegalArgumentException("Die Anzahl ungültiger Plattformdatensätze darf nicht negativ sein.");
            }
        }

        /**
         * All-zero result, returned when there is no administrator or no server.
         */
        public static RepairResult empty() {
            return new RepairResult(0, 0, 0, 0, 0, 0, 0);
        }
    }
}
