/*
 * Moves a stored grave next to an authorized player in two steps. createConfirmation searches
 * outward from the player's block for a free, safe spot. It stores a pending record under a random
 * confirmation id in a shared static map, then sends clickable confirm and cancel buttons.
 * confirmRelocation consumes that record and rechecks owner, expiry, permission, grave and target.
 * It then places the carrier block, saves the new position, removes the old block and rebuilds the
 * display, undoing earlier steps when a later one fails. cancelConfirmation drops a record, and
 * every outcome is reported in the player's language and written to the audit log.
 */
package de.elvebex.kronentrollsgraves.admin;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GravePositionValidator;
import de.elvebex.kronentrollsgraves.placement.PersistentPlatformCleanupService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Verschiebt ausgewählte Gräber auf Wunsch eines berechtigten Spielers
 * in dessen unmittelbare Nähe.
 *
 * <p>Die Verschiebung erfordert eine ausdrückliche Bestätigung. Nach dieser
 * Vorbereitung wird die neue Zielposition erneut geprüft, weil sich
 * Blöcke, andere Gräber oder Spielerpositionen zwischen Vorbereitung und
 * Bestätigung geändert haben können.</p>
 */
public final class GraveAdminRelocationService {

    private static final int BLOCK_UPDATE_FLAGS = 3;
    /**
     * Rings run from radius 1 to 32, so the search covers a 65 by 65 square of columns around the
     * player. Each column is tried at up to 33 heights, which gives at most 4225 × 33 = 139425
     * target checks when nothing fits.
     */
    private static final int HORIZONTAL_SEARCH_RADIUS = 32;
    /**
     * Each column is tried at the origin height and then up to 16 blocks above and 16 below it.
     */
    private static final int VERTICAL_SEARCH_RADIUS = 16;
    /**
     * Added to the creation second to form the expiry second; for example, created at 1000 means
     * it expires at 1060.
     */
    private static final long CONFIRMATION_LIFETIME_SECONDS = 60L;

    /**
     * Keyed by confirmation id. Each administrator has at most one entry, because
     * createConfirmation removes older ones first. Entries leave on confirm, on cancel or in the
     * expiry sweep.
     */
    private static final Map<UUID, PendingAdminRelocation> PENDING_RELOCATIONS =
            new HashMap<>();

    private GraveAdminRelocationService() {
    }

    /**
     * Sucht eine Zielposition und zeigt dem Administrator den Bestätigungstext.
     */
    public static boolean createConfirmation(
            ServerPlayer administrator,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // With a null player there is no one to message, so these cases just return false.
        if (administrator == null || grave == null || savedData == null) {
            return false;
        }

        // Permission is checked before the costly position search, so unauthorized calls do no
        // world scanning.
        if (!mayRelocate(administrator)) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // Only graves still held in saved data can be prepared; a stale record passed in is
        // rejected here.
        if (!savedData.contains(grave.graveId())) {
            sendGraveMissingMessage(administrator);
            return false;
        }

        // The target is searched in the administrator's own level, so a grave can change
        // dimension.
        ServerLevel targetLevel = administrator.level();
        BlockPos targetPosition = findSafeTarget(
                targetLevel,
                administrator.blockPosition(),
                grave,
                savedData
        );

        if (targetPosition == null) {
            sendNoTargetMessage(administrator);
            return false;
        }

        // Sweeping and then dropping this administrator's earlier records makes a new preparation
        // replace the old one. Buttons from an older prompt then resolve to no record.
        cleanupExpiredConfirmations();
        PENDING_RELOCATIONS.values().removeIf(
                pending -> pending.administratorUuid().equals(administrator.getUUID())
        );

        // Epoch seconds are used so expiry can be compared as plain whole numbers.
        long createdAt = Instant.now().getEpochSecond();
        // The dimension is kept as its string id and the position as plain integers. Confirmation
        // looks the level up again via findLevel and does not hold the level object.
        String targetDimension = targetLevel.dimension().identifier().toString();

        PendingAdminRelocation pending = new PendingAdminRelocation(
                UUID.randomUUID(),
                administrator.getUUID(),
                grave.graveId(),
                targetDimension,
                targetPosition.getX(),
                targetPosition.getY(),
                targetPosition.getZ(),
                createdAt,
                createdAt + CONFIRMATION_LIFETIME_SECONDS
        );

        // The record is stored before the prompt goes out, so the id inside the buttons can
        // already be resolved when clicked.
        PENDING_RELOCATIONS.put(pending.confirmationId(), pending);
        sendConfirmationMessage(administrator, grave, pending);

        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_RELOCATE_PREPARED",
                administrator,
                grave,
                "PENDING",
                "Target dimension: " + targetDimension
                        + " | Target position: " + targetPosition
        );
        return true;
    }

    /**
     * Verschiebt das vorbereitete Grab und prüft Bestand und Ziel erneut.
     */
    public static boolean confirmRelocation(
            ServerPlayer administrator,
            UUID confirmationId,
            GraveSavedData savedData
    ) {
        // Same silent rejection as in preparation when nothing can be messaged.
        if (administrator == null || confirmationId == null || savedData == null) {
            return false;
        }

        // Because the sweep runs first, an expired id usually shows up as missing and gets the
        // invalid-confirmation message. The isExpired check below only catches a record that
        // expires between the sweep and that check.
        cleanupExpiredConfirmations();

        // The record is removed before any check, so each id works once. Every outcome below,
        // including a mismatched player or a failed target, consumes it, and a retry needs a new
        // preparation.
        PendingAdminRelocation pending =
                PENDING_RELOCATIONS.remove(confirmationId);

        if (pending == null) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        // Only the player who prepared the relocation may confirm it.
        if (!pending.administratorUuid().equals(administrator.getUUID())) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        if (pending.isExpired()) {
            sendExpiredConfirmationMessage(administrator);
            return false;
        }

        // Permission is checked again because it may have been removed during the confirmation
        // window.
        if (!mayRelocate(administrator)) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // The grave is reloaded by id instead of being kept from preparation, so deletions and
        // changes made in the meantime are seen.
        GraveRecord grave = savedData
                .findById(pending.graveId())
                .orElse(null);

        if (grave == null) {
            sendGraveMissingMessage(administrator);
            return false;
        }

        MinecraftServer server = administrator.level().getServer();
        if (server == null) {
            sendRelocationFailureMessage(administrator);
            return false;
        }

        // The stored dimension id may no longer match any loaded level.
        ServerLevel targetLevel = findLevel(server, pending.targetDimension());
        if (targetLevel == null) {
            sendTargetDimensionMissingMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RELOCATE",
                    administrator,
                    grave,
                    "FAILED",
                    "Target dimension unavailable"
            );
            return false;
        }

        BlockPos targetPosition = new BlockPos(
                pending.targetX(),
                pending.targetY(),
                pending.targetZ()
        );

        // Blocks, fluids or another grave may have appeared at the stored spot since preparation,
        // so every target rule runs again right before placing.
        if (!isValidTarget(targetLevel, targetPosition, grave, savedData)) {
            sendTargetChangedMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RELOCATE",
                    administrator,
                    grave,
                    "FAILED",
                    "Target position was no longer safe or available"
            );
            return false;
        }

        // The old position is read before markPhysicallyPlaced overwrites it. It is needed both
        // for removing the old block and for any rollback. A null value means the grave had no
        // physical location.
        GravePosition oldGravePosition = grave.gravePosition();
        ServerLevel oldLevel = oldGravePosition == null
                ? null
                : findLevel(server, oldGravePosition.dimension());

        BlockPos oldBlockPosition = oldGravePosition == null
                ? null
                : new BlockPos(
                        oldGravePosition.x(),
                        oldGravePosition.y(),
                        oldGravePosition.z()
                );

        // The new block is placed before saved data changes. If placement fails, nothing has been
        // altered yet and the method returns at once.
        boolean targetPlaced =
                GravestoneDisplayService.placeCarrierBlock(
                        targetLevel,
                        targetPosition
                );

        if (!targetPlaced) {
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RELOCATE",
                    administrator,
                    grave,
                    "FAILED",
                    "Target barrel could not be placed"
            );
            return false;
        }

        GravePosition newGravePosition = new GravePosition(
                pending.targetDimension(),
                targetPosition.getX(),
                targetPosition.getY(),
                targetPosition.getZ()
        );

        // If updating the record throws, the new block is removed and the record is set back to
        // its old position, or to virtual if it had none. It is written back only if saved data
        // still holds the grave.
        try {
            grave.markPhysicallyPlaced(newGravePosition);
            savedData.updateGrave(grave);
        } catch (RuntimeException exception) {
            targetLevel.removeBlock(targetPosition, false);

            if (oldGravePosition != null) {
                grave.markPhysicallyPlaced(oldGravePosition);
                if (savedData.contains(grave.graveId())) {
                    savedData.updateGrave(grave);
                }
            } else {
                grave.markVirtual();
                if (savedData.contains(grave.graveId())) {
                    savedData.updateGrave(grave);
                }
            }

            sendRelocationFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RELOCATE",
                    administrator,
                    grave,
                    "FAILED",
                    "Saved Data update failed: "
                            + exception.getClass().getSimpleName()
            );
            return false;
        }

        // This runs after saved data already points at the new position. A failed removal
        // therefore needs the full rollback below, which puts data, old block and display back.
        boolean oldBlockRemoved = removeOldBlockIfPresent(
                oldLevel,
                oldBlockPosition,
                targetLevel,
                targetPosition
        );

        if (!oldBlockRemoved) {
            rollbackRelocation(
                    grave,
                    savedData,
                    oldGravePosition,
                    oldLevel,
                    oldBlockPosition,
                    targetLevel,
                    targetPosition
            );
            sendOldBlockFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RELOCATE",
                    administrator,
                    grave,
                    "ROLLED_BACK",
                    "Old grave block could not be removed"
            );
            return false;
        }

        // The old model goes once its block is gone; the new one is built afterwards from the
        // stored new position, so a nearby target does not lose its fresh parts.
        GravestoneDisplayService.removeDisplaysNear(oldLevel, oldBlockPosition, grave.graveId());
        GravestoneDisplayService.ensureDisplay(targetLevel, grave);

        // Platform cleanup is scheduled only for graves that had an old physical position.
        if (oldGravePosition != null) {
            PersistentPlatformCleanupService.scheduleRemovalByGraveId(
                    server,
                    grave.graveId()
            );
        }

        sendRelocationSuccessMessage(administrator, grave, newGravePosition);
        // The success audit records both positions, so one entry can trace the move; null shows up
        // for a grave that had no old position.
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_RELOCATE",
                administrator,
                grave,
                "SUCCESS",
                "Old position: "
                        + oldGravePosition
                        + " | New position: "
                        + newGravePosition
        );

        KronentrollsGraves.LOGGER.info(
                "Grab {} wurde administrativ von {} nach {} verschoben.",
                grave.graveId(),
                oldGravePosition,
                newGravePosition
        );
        return true;
    }

    /**
     * Bricht eine ausstehende Verschiebung auf Wunsch des Administrators ab.
     */
    public static void cancelConfirmation(
            ServerPlayer administrator,
            UUID confirmationId
    ) {
        // Cancel does not sweep expired records, so a record past its expiry but not yet swept can
        // still be cancelled.
        if (administrator == null || confirmationId == null) {
            return;
        }

        // The record is read with get and removed only after the owner check, so, unlike confirm,
        // a foreign or mistyped id leaves another administrator's pending relocation in place.
        PendingAdminRelocation pending =
                PENDING_RELOCATIONS.get(confirmationId);

        if (pending == null
                || !pending.administratorUuid().equals(administrator.getUUID())) {
            sendInvalidConfirmationMessage(administrator);
            return;
        }

        PENDING_RELOCATIONS.remove(confirmationId);
        sendSimpleMessage(
                administrator,
                "The administrative relocation was cancelled.",
                "Die administrative Verschiebung wurde abgebrochen."
        );
    }

    /**
     * Sucht von der aktuellen Position gleichmäßig nach außen.
     */
    private static BlockPos findSafeTarget(
            ServerLevel level,
            BlockPos origin,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // The column directly at the player is tried first, before any ring.
        BlockPos direct = findCandidateAtVerticalRange(
                level,
                origin,
                grave,
                savedData
        );

        if (direct != null) {
            return direct;
        }

        // Each ring at radius r has 8r columns. The north and south rows each have 2r + 1 columns,
        // and the west and east sides each have 2r − 1, because their corners are already in the
        // rows. For r = 1 that is 3 + 3 + 1 + 1 = 8. The first valid column wins, so the result is
        // nearest by ring (largest axis offset), not by straight-line distance.
        for (int radius = 1;
                radius <= HORIZONTAL_SEARCH_RADIUS;
                radius++) {

            // North is negative Z and south positive Z; each x step tries the north spot before
            // the south spot.
            for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                BlockPos north = findCandidateAtVerticalRange(
                        level,
                        origin.offset(xOffset, 0, -radius),
                        grave,
                        savedData
                );

                if (north != null) {
                    return north;
                }

                BlockPos south = findCandidateAtVerticalRange(
                        level,
                        origin.offset(xOffset, 0, radius),
                        grave,
                        savedData
                );

                if (south != null) {
                    return south;
                }
            }

            // The z range skips ±radius because those corner columns were covered by the row loop
            // above.
            for (int zOffset = -radius + 1;
                    zOffset <= radius - 1;
                    zOffset++) {

                BlockPos west = findCandidateAtVerticalRange(
                        level,
                        origin.offset(-radius, 0, zOffset),
                        grave,
                        savedData
                );

                if (west != null) {
                    return west;
                }

                BlockPos east = findCandidateAtVerticalRange(
                        level,
                        origin.offset(radius, 0, zOffset),
                        grave,
                        savedData
                );

                if (east != null) {
                    return east;
                }
            }
        }

        return null;
    }

    /**
     * Prüft eine Position und danach senkrechte Nachbarpositionen.
     */
    private static BlockPos findCandidateAtVerticalRange(
            ServerLevel level,
            BlockPos columnOrigin,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // The origin height comes first; after that the search alternates above and below, e.g.
        // distance 1 tries y + 1 then y − 1. At equal distance the higher spot therefore wins.
        if (isValidTarget(level, columnOrigin, grave, savedData)) {
            return columnOrigin;
        }

        for (int distance = 1;
                distance <= VERTICAL_SEARCH_RADIUS;
                distance++) {

            BlockPos above = columnOrigin.above(distance);
            if (isValidTarget(level, above, grave, savedData)) {
                return above;
            }

            BlockPos below = columnOrigin.below(distance);
            if (isValidTarget(level, below, grave, savedData)) {
                return below;
            }
        }

        return null;
    }

    /**
     * Alle Zielbedingungen werden nahe am eigentlichen Platzieren
     * erneut geprüft, damit die Administratorbestätigung keine Blöcke
     * überschreiben kann.
     */
    private static boolean isValidTarget(
            ServerLevel level,
            BlockPos position,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // The general placement check runs first; the stricter rules below then require an air
        // block with no fluid at all.
        if (!GravePositionValidator.isSafeForGrave(level, position)) {
            return false;
        }

        if (!level.getBlockState(position).isAir()) {
            return false;
        }

        if (!level.getFluidState(position).isEmpty()) {
            return false;
        }

        // A stored grave at this spot blocks the target unless it is this same grave.
        GraveRecord occupant = savedData
                .findAt(level, position)
                .orElse(null);

        if (occupant != null
                && !occupant.graveId().equals(grave.graveId())) {
            return false;
        }

        // A grave with no stored position can take any spot that passed the checks above.
        GravePosition existingPosition = grave.gravePosition();
        if (existingPosition == null) {
            return true;
        }

        // The grave's own current spot is rejected. It passes only when the dimension or at least
        // one coordinate differs; for example, same dimension and x, y, z gives false.
        String dimension = level.dimension().identifier().toString();
        return !existingPosition.dimension().equals(dimension)
                || existingPosition.x() != position.getX()
                || existingPosition.y() != position.getY()
                || existingPosition.z() != position.getZ();
    }

    /**
     * Der alte physische Block wird nur entfernt, wenn tatsächlich noch ein
     * Grabblock an der alten Position liegt.
     */
    private static boolean removeOldBlockIfPresent(
            ServerLevel oldLevel,
            BlockPos oldPosition,
            ServerLevel targetLevel,
            BlockPos targetPosition
    ) {
        // Without a known old block there is nothing to remove, which counts as success.
        if (oldLevel == null || oldPosition == null) {
            return true;
        }

        // Uses reference equality of the level objects. This guard keeps the freshly placed target
        // block from being removed as the "old" one.
        if (oldLevel == targetLevel
                && oldPosition.equals(targetPosition)) {
            return true;
        }

        BlockState oldState = oldLevel.getBlockState(oldPosition);
        // If something other than a grave carrier now stands at the old spot, it is left alone and
        // the step counts as success.
        if (!GravestoneDisplayService.isAnyGraveCarrier(oldState)) {
            return true;
        }

        // The result of removeBlock decides success; false leads the caller into the rollback.
        return oldLevel.removeBlock(oldPosition, false);
    }

    /**
     * Entfernt den neuen Zielblock und stellt die alte Grabposition samt
     * Trägerblock und Anzeige wieder her.
     */
    private static void rollbackRelocation(
            GraveRecord grave,
            GraveSavedData savedData,
            GravePosition oldGravePosition,
            ServerLevel oldLevel,
            BlockPos oldBlockPosition,
            ServerLevel targetLevel,
            BlockPos targetPosition
    ) {
        // The new block goes first, so after rollback only the old location holds a carrier.
        targetLevel.removeBlock(targetPosition, false);

        // A grave without an old position returns to virtual, and no block is restored.
        if (oldGravePosition == null) {
            grave.markVirtual();
            savedData.updateGrave(grave);
            return;
        }

        // The old carrier is placed again only when it is no longer there, so an intact old block
        // is not replaced.
        if (oldLevel != null
                && oldBlockPosition != null
                && !GravestoneDisplayService.isCarrierBlock(
                        oldLevel.getBlockState(oldBlockPosition)
                )) {
            GravestoneDisplayService.placeCarrierBlock(
                    oldLevel,
                    oldBlockPosition
            );
        }

        // Data is restored before ensureDisplay, since the display is built from the grave's
        // stored position.
        grave.markPhysicallyPlaced(oldGravePosition);
        savedData.updateGrave(grave);

        if (oldLevel != null) {
            GravestoneDisplayService.ensureDisplay(oldLevel, grave);
        }
    }

    /**
     * Linear scan that compares each level's dimension id as a string with the stored id; returns
     * null when none matches.
     */
    private static ServerLevel findLevel(
            MinecraftServer server,
            String dimensionId
    ) {
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension = level.dimension().identifier().toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }

    /**
     * Any one of three permissions is enough, and each check gets its own command source built
     * from the player.
     */
    private static boolean mayRelocate(ServerPlayer administrator) {
        return GravePermissions.hasRelocatePermission(
                administrator.createCommandSourceStack()
        )
                || GravePermissions.hasAdminPermission(
                        administrator.createCommandSourceStack()
                )
                || GravePermissions.hasOwnerPermission(
                        administrator.createCommandSourceStack()
                );
    }

    /**
     * Removal goes through the iterator so entries can be dropped while the map is traversed
     * without a ConcurrentModificationException.
     */
    private static void cleanupExpiredConfirmations() {
        Iterator<Map.Entry<UUID, PendingAdminRelocation>> iterator =
                PENDING_RELOCATIONS.entrySet().iterator();

        while (iterator.hasNext()) {
            PendingAdminRelocation pending = iterator.next().getValue();
            if (pending.isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends two chat lines, a prompt and then a button row. The prompt prints the old position via
     * its string form and the target as separate X, Y, Z values.
     */
    private static void sendConfirmationMessage(
            ServerPlayer administrator,
            GraveRecord grave,
            PendingAdminRelocation pending
    ) {
        GravePosition oldPosition = grave.gravePosition();
        String prompt;
        String confirmText;
        String cancelText;

        if (isGerman(administrator)) {
            prompt = "Grab "
                    + grave.graveId()
                    + " von "
                    + grave.ownerName()
                    + " verschieben? Alt: "
                    + oldPosition
                    + ". Neu: "
                    + pending.targetDimension()
                    + " bei X "
                    + pending.targetX()
                    + ", Y "
                    + pending.targetY()
                    + ", Z "
                    + pending.targetZ()
                    + ".";
            confirmText = "[Bestätigen]";
            cancelText = "[Abbrechen]";
        } else {
            prompt = "Relocate grave "
                    + grave.graveId()
                    + " owned by "
                    + grave.ownerName()
                    + "? Old: "
                    + oldPosition
                    + ". New: "
                    + pending.targetDimension()
                    + " at X "
                    + pending.targetX()
                    + ", Y "
                    + pending.targetY()
                    + ", Z "
                    + pending.targetZ()
                    + ".";
            confirmText = "[Confirm]";
            cancelText = "[Cancel]";
        }

        administrator.sendSystemMessage(Component.literal(prompt));

        // A click makes the client run the confirm command carrying this record's confirmation id,
        // which reaches confirmRelocation through the command.
        Component confirmButton = Component.literal(confirmText).withStyle(
                style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(
                                new ClickEvent.RunCommand(
                                        "/graveadminrelocate confirm "
                                                + pending.confirmationId()
                                )
                        )
        );

        // The cancel button carries the same id, so cancelling affects only this preparation.
        Component cancelButton = Component.literal(cancelText).withStyle(
                style -> style
                        .withColor(ChatFormatting.RED)
                        .withBold(true)
                        .withClickEvent(
                                new ClickEvent.RunCommand(
                                        "/graveadminrelocate cancel "
                                                + pending.confirmationId()
                                )
                        )
        );

        // The empty root component only groups the two buttons with two spaces between them on one
        // line.
        administrator.sendSystemMessage(
                Component.empty()
                        .append(confirmButton)
                        .append(Component.literal("  "))
                        .append(cancelButton)
        );
    }

    /**
     * The success text uses the readable form of the new position, unlike the prompt, which prints
     * the raw position object.
     */
    private static void sendRelocationSuccessMessage(
            ServerPlayer administrator,
            GraveRecord grave,
            GravePosition newPosition
    ) {
        sendSimpleMessage(
                administrator,
                "Grave "
                        + grave.graveId()
                        + " was relocated to "
                        + newPosition.toReadableString()
                        + ".",
                "Grab "
                        + grave.graveId()
                        + " wurde nach "
                        + newPosition.toReadableString()
                        + " verschoben."
        );
    }

    /**
     * Shared by preparation and confirmation; at confirmation it covers permission lost during the
     * waiting time.
     */
    private static void sendNoPermissionMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "You no longer have permission to relocate graves.",
                "Du besitzt nicht mehr die Berechtigung, Gräber zu verschieben."
        );
    }

    private static void sendGraveMissingMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The selected grave no longer exists.",
                "Das ausgewählte Grab existiert nicht mehr."
        );
    }

    /**
     * Sent when the whole ring and height search finds no spot that passes every target rule.
     */
    private static void sendNoTargetMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "No safe and completely empty target position was found near you.",
                "In deiner Nähe wurde keine sichere und vollständig freie Zielposition gefunden."
        );
    }

    /**
     * Covers both an unknown or already consumed id and an id prepared by another player.
     */
    private static void sendInvalidConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This relocation confirmation does not exist or does not belong to you.",
                "Diese Verschiebungsbestätigung existiert nicht oder gehört nicht zu dir."
        );
    }

    private static void sendExpiredConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This relocation confirmation has expired.",
                "Diese Verschiebungsbestätigung ist abgelaufen."
        );
    }

    private static void sendTargetDimensionMissingMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The target dimension is no longer available.",
                "Die Zieldimension ist nicht mehr verfügbar."
        );
    }

    private static void sendTargetChangedMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The target position is no longer safe or free. Prepare the relocation again.",
                "Die Zielposition ist nicht mehr sicher oder frei. Bereite die Verschiebung erneut vor."
        );
    }

    /**
     * Sent when the server is missing or saving the new position threw; in the latter case the old
     * record has already been restored.
     */
    private static void sendRelocationFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The relocation failed safely. The grave data was preserved.",
                "Die Verschiebung ist sicher fehlgeschlagen. Die Grabdaten wurden beibehalten."
        );
    }

    private static void sendOldBlockFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The old grave block could not be removed. The relocation was rolled back.",
                "Der alte Grabblock konnte nicht entfernt werden. Die Verschiebung wurde zurückgerollt."
        );
    }

    /**
     * Only players whose language is German get the German text; every other language gets the
     * English one.
     */
    private static void sendSimpleMessage(
            ServerPlayer player,
            String english,
            String german
    ) {
        player.sendSystemMessage(
                Component.literal(
                        isGerman(player) ? german : english
                )
        );
    }

    /**
     * Looked up on each message, so a language change takes effect on the next message without
     * re-preparing.
     */
    private static boolean isGerman(ServerPlayer player) {
        return PlayerLanguageService.getLanguage(player)
                == GraveLanguage.GERMAN;
    }

}
