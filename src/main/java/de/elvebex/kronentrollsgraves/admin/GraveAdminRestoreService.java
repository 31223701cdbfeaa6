/*
 * Runs a two-step administrative restoration in which a grave's contents go to a chosen online
 * player only after the administrator clicks a chat confirmation. createConfirmation checks
 * permissions, stores a PendingAdminRestore in a static map keyed by a random confirmation id and
 * sends clickable buttons that run the confirm or cancel command with that id. confirmRestore
 * consumes the entry, repeats the ownership, expiry and permission checks, reloads the grave and
 * hands it to GraveRestorationService. If the grave ends up empty, its block, displays, platform
 * and stored record are removed. Each step writes to the audit log and answers in the player's
 * language.
 */
package de.elvebex.kronentrollsgraves.admin;

import de.elvebex.kronentrollsgraves.access.GraveAccessRequestService;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GraveEmergencyPlatformService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import de.elvebex.kronentrollsgraves.transfer.GraveRestorationService;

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

/**
 * Handles administrative full restorations with a short-lived confirmation step.
 *
 * <p>A prepared administrative restoration request for a selected target player must be
 * confirmed through a chat component before the actual full restoration is executed.</p>
 */
public final class GraveAdminRestoreService {
    /**
     * Lifetime of a pending confirmation in seconds; a request created at epoch second 1000 gets
     * the expiry timestamp 1060.
     */
    private static final long CONFIRMATION_LIFETIME_SECONDS = 60L;

    /**
     * Pending requests keyed by confirmation id, shared by every call of this static service and
     * pruned lazily by cleanupExpiredConfirmations rather than on a timer.
     */
    private static final Map<UUID, PendingAdminRestore> PENDING_RESTORES = new HashMap<>();

    /**
     * Only static methods; instances are never created.
     */
    private GraveAdminRestoreService() {
    }

    /**
     * Creates a temporary confirmation request for an administrative restoration.
     *
     * @param administrator administrator who started the restoration preparation
     * @param grave selected grave record
     * @param targetPlayer target player who receives the grave contents
     * @return true if a confirmation request has been created
     */
    public static boolean createConfirmation(
            ServerPlayer administrator,
            GraveRecord grave,
            ServerPlayer targetPlayer
    ) {
        // A missing argument returns false without sending any message or writing an audit entry.
        if (administrator == null || grave == null || targetPlayer == null) {
            return false;
        }

        // Any one of the restore, admin or owner permissions is enough; the check is repeated in
        // confirmRestore because permissions can change before the click.
        if (!GravePermissions.hasRestorePermission(administrator.createCommandSourceStack())
                && !GravePermissions.hasAdminPermission(administrator.createCommandSourceStack())
                && !GravePermissions.hasOwnerPermission(administrator.createCommandSourceStack())) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // Expired entries are pruned here and in confirmRestore only, so the map cannot grow with
        // stale requests as long as new ones are prepared or confirmed.
        cleanupExpiredConfirmations();

        // Drops any earlier request by the same administrator, so each administrator holds at most
        // one open confirmation and buttons from an older prompt become invalid.
        PENDING_RESTORES.values().removeIf(pending ->
                pending.administratorUuid().equals(administrator.getUUID()));

        long createdAt = Instant.now().getEpochSecond();
        // Only ids and the target's name are stored, not the GraveRecord or player objects, so
        // confirmRestore works on fresh data looked up again by id.
        PendingAdminRestore pendingRestore = new PendingAdminRestore(
                UUID.randomUUID(),
                administrator.getUUID(),
                grave.graveId(),
                targetPlayer.getUUID(),
                targetPlayer.getGameProfile().name(),
                createdAt,
                createdAt + CONFIRMATION_LIFETIME_SECONDS
        );

        // The entry must be stored before the prompt is sent, because the buttons embed its
        // confirmation id.
        PENDING_RESTORES.put(pendingRestore.confirmationId(), pendingRestore);
        sendConfirmationMessage(administrator, grave, targetPlayer, pendingRestore);
        // Logged as PENDING; the matching ADMIN_RESTORE entry with SUCCESS or FAILED is written
        // only when confirmRestore reaches the restoration or the offline check.
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_RESTORE_PREPARED",
                administrator,
                grave,
                "PENDING",
                "Target player: " + targetPlayer.getGameProfile().name() + " | Target UUID: " + targetPlayer.getUUID()
        );
        return true;
    }

    /**
     * Confirms and executes an administrative full restoration.
     *
     * @param administrator administrator who clicked the confirmation
     * @param confirmationId confirmation identifier
     * @param savedData grave storage used to reload the selected grave
     * @return true if anything was restored
     */
    public static boolean confirmRestore(
            ServerPlayer administrator,
            UUID confirmationId,
            GraveSavedData savedData
    ) {
        // Missing arguments fail without a message, unlike the checks below, which all tell the
        // administrator why.
        if (administrator == null || confirmationId == null || savedData == null) {
            return false;
        }

        cleanupExpiredConfirmations();

        // The entry is taken out before any check, so a confirmation id can be used at most once
        // whatever the outcome; after any failure below, a new request must be prepared.
        PendingAdminRestore pending = PENDING_RESTORES.remove(confirmationId);

        if (pending == null) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        // A click by a different player than the one who prepared the request is rejected, and
        // since the entry is already removed, that id is then gone for its owner too.
        if (!pending.administratorUuid().equals(administrator.getUUID())) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        // cleanupExpiredConfirmations above applies the same isExpired test, so an entry it
        // already dropped reports as invalid rather than expired.
        if (pending.isExpired()) {
            sendExpiredConfirmationMessage(administrator);
            return false;
        }

        if (!GravePermissions.hasRestorePermission(administrator.createCommandSourceStack())
                && !GravePermissions.hasAdminPermission(administrator.createCommandSourceStack())
                && !GravePermissions.hasOwnerPermission(administrator.createCommandSourceStack())) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // The grave is reloaded from storage by id, so items taken from it since the prompt are
        // reflected and a grave deleted in the meantime is reported as missing.
        GraveRecord grave = savedData.findById(pending.graveId()).orElse(null);

        if (grave == null) {
            sendGraveMissingMessage(administrator);
            return false;
        }

        MinecraftServer server = administrator.level().getServer();

        // A missing server is reported to the administrator the same way as an offline target.
        if (server == null) {
            sendTargetOfflineMessage(administrator);
            return false;
        }

        // The target is looked up by the stored UUID and must be online at confirmation time;
        // being online at preparation time is not enough.
        ServerPlayer targetPlayer = server.getPlayerList().getPlayer(pending.targetPlayerUuid());

        if (targetPlayer == null) {
            sendTargetOfflineMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RESTORE",
                    administrator,
                    grave,
                    "FAILED",
                    "Target player was offline at confirmation time"
            );
            return false;
        }

        GraveRestorationService.GraveRestorationResult result;

        // Any RuntimeException from the restoration is caught, reported to the administrator and
        // logged with its simple class name and message, and the method returns false; the grave
        // is not removed on this path.
        try {
            result = GraveRestorationService.restoreEverythingAdministratively(
                    targetPlayer,
                    grave,
                    savedData
            );
        } catch (RuntimeException exception) {
            sendRestoreFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_RESTORE",
                    administrator,
                    grave,
                    "FAILED",
                    exception.getClass().getSimpleName() + ": " + exception.getMessage()
            );
            return false;
        }

        sendRestoreResult(administrator, targetPlayer, grave, result);
        // The success entry records the transferred and remaining item counts, restored XP and
        // whether the grave was emptied, taken from the result.
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_RESTORE",
                administrator,
                grave,
                "SUCCESS",
                "Target player: " + targetPlayer.getGameProfile().name()
                        + " | Transferred items: " + result.itemResult().transferredItemCount()
                        + " | Remaining items: " + result.itemResult().remainingItemCount()
                        + " | Restored XP: " + result.restoredExperiencePoints()
                        + " | Grave empty: " + result.graveEmpty()
        );

        // The grave is deleted only when the result reports it empty; a partial restoration leaves
        // it in place with its remaining items.
        if (result.graveEmpty()) {
            removeEmptyGrave(server, grave, savedData);
        }

        // Can return false even after the success message and SUCCESS log, when the restoration
        // moved nothing.
        return result.restoredAnything();
    }

    /**
     * Removes an administrative confirmation without changing the grave.
     *
     * @param administrator administrator who cancelled the action
     * @param confirmationId confirmation identifier
     */
    public static void cancelConfirmation(ServerPlayer administrator, UUID confirmationId) {
        if (administrator == null || confirmationId == null) {
            return;
        }

        // Unlike confirmRestore, no cleanup or expiry check runs here, so an entry that has
        // expired but is still in the map can still be cancelled.
        PendingAdminRestore pending = PENDING_RESTORES.get(confirmationId);

        // Only the administrator who prepared the request may cancel it; anyone else gets the
        // invalid message and the entry stays.
        if (pending == null || !pending.administratorUuid().equals(administrator.getUUID())) {
            sendInvalidConfirmationMessage(administrator);
            return;
        }

        PENDING_RESTORES.remove(confirmationId);

        if (isGerman(administrator)) {
            administrator.sendSystemMessage(Component.literal(
                    "Die administrative Wiederherstellung wurde abgebrochen."
            ));
        } else {
            administrator.sendSystemMessage(Component.literal(
                    "The administrative restoration was cancelled."
            ));
        }
    }

    /**
     * Cleanup runs in a fixed order: pending access requests for the grave, then the grave block,
     * its displays and any temporary platform, and last the stored record.
     */
    private static void removeEmptyGrave(
            MinecraftServer server,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        GraveAccessRequestService.removeRequestsForGrave(grave.graveId());

        // With no stored position, or no loaded level matching its dimension, the world steps are
        // skipped but the stored record is still removed below.
        if (grave.gravePosition() != null) {
            ServerLevel level = findLevel(server, grave.gravePosition().dimension());

            if (level != null) {
                BlockPos blockPosition = new BlockPos(
                        grave.gravePosition().x(),
                        grave.gravePosition().y(),
                        grave.gravePosition().z()
                );

                level.removeBlock(blockPosition, false);
                // Displays are removed by position and grave id after the block itself is gone.
                GravestoneDisplayService.removeDisplaysNear(level, blockPosition, grave.graveId());
                GraveEmergencyPlatformService.removeTemporaryPlatformIfPresent(level, blockPosition);
            }
        }

        savedData.removeGrave(grave.graveId());
    }

    /**
     * Linear search over all server levels; returns null when no level's dimension matches.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimensionId) {
        for (ServerLevel level : server.getAllLevels()) {
            // The dimension key's identifier is turned into a namespace:path string such as
            // minecraft:overworld and compared exactly with the grave's stored dimension string.
            String currentDimension = level.dimension().identifier().toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }

    /**
     * Uses the iterator's remove so entries can be deleted during the loop without a
     * ConcurrentModificationException.
     */
    private static void cleanupExpiredConfirmations() {
        Iterator<Map.Entry<UUID, PendingAdminRestore>> iterator = PENDING_RESTORES.entrySet().iterator();

        while (iterator.hasNext()) {
            PendingAdminRestore pending = iterator.next().getValue();

            if (pending.isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends two messages: a prompt with the grave id, owner, target and item, stack and XP counts,
     * then one line holding both buttons.
     */
    private static void sendConfirmationMessage(
            ServerPlayer administrator,
            GraveRecord grave,
            ServerPlayer targetPlayer,
            PendingAdminRestore pending
    ) {
        String prompt;
        String confirmText;
        String cancelText;

        // Only the text language changes; the commands the buttons run are the same in both
        // branches.
        if (isGerman(administrator)) {
            prompt = "Grab "
                    + grave.graveId()
                    + " von "
                    + grave.ownerName()
                    + " administrativ an "
                    + targetPlayer.getGameProfile().name()
                    + " wiederherstellen? Items: "
                    + grave.inventory().countAllItems()
                    + ", Stacks: "
                    + grave.inventory().countNonEmptyStacks()
                    + ", XP: "
                    + grave.storedExperiencePoints()
                    + ".";
            confirmText = "[Bestätigen]";
            cancelText = "[Abbrechen]";
        } else {
            prompt = "Administratively restore grave "
                    + grave.graveId()
                    + " owned by "
                    + grave.ownerName()
                    + " to "
                    + targetPlayer.getGameProfile().name()
                    + "? Items: "
                    + grave.inventory().countAllItems()
                    + ", stacks: "
                    + grave.inventory().countNonEmptyStacks()
                    + ", XP: "
                    + grave.storedExperiencePoints()
                    + ".";
            confirmText = "[Confirm]";
            cancelText = "[Cancel]";
        }

        administrator.sendSystemMessage(Component.literal(prompt));

        // Clicking runs the confirm command with this request's id, which presumably leads to
        // confirmRestore.
        Component confirmButton = Component.literal(confirmText)
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveadmin confirm " + pending.confirmationId()
                        )));

        // The cancel button carries the same confirmation id, for cancelConfirmation.
        Component cancelButton = Component.literal(cancelText)
                .withStyle(style -> style.withColor(ChatFormatting.RED)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveadmin cancel " + pending.confirmationId()
                        )));

        // An empty root component joins the two buttons with two spaces, so both appear on one
        // chat line.
        administrator.sendSystemMessage(Component.empty()
                .append(confirmButton)
                .append(Component.literal("  "))
                .append(cancelButton));
    }

    /**
     * The administrator gets the item and XP counts; the target is told only the owner's grave
     * number, not the internal grave id.
     */
    private static void sendRestoreResult(
            ServerPlayer administrator,
            ServerPlayer targetPlayer,
            GraveRecord grave,
            GraveRestorationService.GraveRestorationResult result
    ) {
        if (isGerman(administrator)) {
            administrator.sendSystemMessage(Component.literal(
                    "Administrative Wiederherstellung für "
                            + targetPlayer.getGameProfile().name()
                            + " abgeschlossen. Übertragen: "
                            + result.itemResult().transferredItemCount()
                            + " Items, verbleibend: "
                            + result.itemResult().remainingItemCount()
                            + " Items, XP: "
                            + result.restoredExperiencePoints()
                            + "."
            ));
        } else {
            administrator.sendSystemMessage(Component.literal(
                    "Administrative restoration for "
                            + targetPlayer.getGameProfile().name()
                            + " completed. Transferred: "
                            + result.itemResult().transferredItemCount()
                            + " items, remaining: "
                            + result.itemResult().remainingItemCount()
                            + " items, XP: "
                            + result.restoredExperiencePoints()
                            + "."
            ));
        }

        // The target's language is resolved separately, so the administrator and the target can
        // each get a different language.
        if (isGerman(targetPlayer)) {
            targetPlayer.sendSystemMessage(Component.literal(
                    "Ein Administrator hat Inhalte aus Grab #"
                            + grave.ownerGraveNumber()
                            + " an dich wiederhergestellt."
            ));
        } else {
            targetPlayer.sendSystemMessage(Component.literal(
                    "An administrator restored contents from grave #"
                            + grave.ownerGraveNumber()
                            + " to you."
            ));
        }
    }

    private static void sendNoPermissionMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "You no longer have permission to perform this restoration.",
                "Du besitzt nicht mehr die Berechtigung für diese Wiederherstellung."
        );
    }

    private static void sendInvalidConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This confirmation does not exist or no longer belongs to you.",
                "Diese Bestätigung existiert nicht oder gehört nicht mehr zu dir."
        );
    }

    private static void sendExpiredConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This confirmation has expired.",
                "Diese Bestätigung ist abgelaufen."
        );
    }

    private static void sendTargetOfflineMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The selected target player is no longer online.",
                "Der ausgewählte Zielspieler ist nicht mehr online."
        );
    }

    private static void sendGraveMissingMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The selected grave no longer exists.",
                "Das ausgewählte Grab existiert nicht mehr."
        );
    }

    private static void sendRestoreFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The administrative restoration failed safely. The remaining grave contents were preserved.",
                "Die administrative Wiederherstellung ist sicher fehlgeschlagen. Verbleibende Grabinhalte wurden beibehalten."
        );
    }

    /**
     * Every language other than GERMAN gets the English text.
     */
    private static void sendSimpleMessage(ServerPlayer player, String english, String german) {
        player.sendSystemMessage(Component.literal(isGerman(player) ? german : english));
    }

    /**
     * Compares the player's language with GraveLanguage.GERMAN by reference, which is valid
     * because it is an enum constant.
     */
    private static boolean isGerman(ServerPlayer player) {
        return PlayerLanguageService.getLanguage(player) == GraveLanguage.GERMAN;
    }
}
