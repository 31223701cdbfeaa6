/*
 * Runs two-step administrative grave deletion: createConfirmation checks permission and that the
 * grave still exists, records a 60-second pending removal holding a snapshot of the grave's item,
 * stack and XP counts, and sends clickable confirm and cancel buttons. confirmRemoval takes that
 * pending entry out of the shared in-memory map, checks ownership, expiry, permission, grave
 * existence and unchanged counts, then clears the world block, platform and displays before
 * dropping access requests and the saved record. cancelConfirmation lets only the preparing
 * administrator discard an entry. Every outcome of prepare and confirm is written to the audit
 * log, and chat text follows the player's language setting.
 */
package de.elvebex.kronentrollsgraves.admin;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.access.GraveAccessRequestService;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GraveEmergencyPlatformService;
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

public final class GraveAdminRemovalService {
    /**
     * Seconds between preparing a confirmation and its expiry instant, added to the creation
     * second in createConfirmation.
     */
    private static final long CONFIRMATION_LIFETIME_SECONDS = 60L;
    /**
     * Pending removals keyed by their random confirmation id, shared by all three public entry
     * points and held only in memory. Entries leave when confirmed, cancelled, replaced by the
     * same administrator's next preparation, or purged as expired at the start of a prepare or
     * confirm call.
     */
    private static final Map<UUID, PendingAdminRemoval> PENDING_REMOVALS =
            new HashMap<>();

    private GraveAdminRemovalService() {
    }

    /**
     * Returns true only when a new confirmation was stored and offered to the administrator; each
     * false return except the null-argument case has already sent the administrator a message.
     */
    public static boolean createConfirmation(
            ServerPlayer administrator,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // Null arguments fail silently because there is no player to send a message to.
        if (administrator == null || grave == null || savedData == null) {
            return false;
        }

        if (!mayRemove(administrator)) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // Only existence is checked here; the grave is looked up again by id at confirmation time.
        if (!savedData.contains(grave.graveId())) {
            sendGraveMissingMessage(administrator);
            return false;
        }

        // Expired entries are purged before the same-administrator sweep so the map does not keep
        // growing from unanswered prompts.
        cleanupExpiredConfirmations();
        // An administrator can only have one pending removal at a time.
        PENDING_REMOVALS.values().removeIf(
                removal -> removal.administratorUuid()
                        .equals(administrator.getUUID())
        );

        // These counts are the snapshot shown in the prompt and compared again in
        // contentsMatchSnapshot; e.g. 5 items in 2 stacks with 10 XP must still read 5, 2 and 10
        // when the administrator confirms.
        int itemCount = grave.inventory().countAllItems();
        int stackCount = grave.inventory().countNonEmptyStacks();
        int experiencePoints = grave.storedExperiencePoints();
        // Creation and expiry are whole epoch seconds, so a confirmation made at second 1000 gets
        // an expiry value of 1060.
        long createdAt = Instant.now().getEpochSecond();
        // The confirmation id is random rather than derived from the grave, so the id embedded in
        // the chat button cannot be produced from the grave id.
        PendingAdminRemoval pending = new PendingAdminRemoval(
                UUID.randomUUID(),
                administrator.getUUID(),
                grave.graveId(),
                itemCount,
                stackCount,
                experiencePoints,
                createdAt,
                createdAt + CONFIRMATION_LIFETIME_SECONDS
        );
        // The entry is stored before the message is sent so the buttons never reference an id that
        // is missing from the map.
        PENDING_REMOVALS.put(pending.confirmationId(), pending);
        sendConfirmationMessage(administrator, grave, pending);
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_REMOVE_PREPARED",
                administrator,
                grave,
                "PENDING",
                "Items: " + itemCount
                        + " | Stacks: " + stackCount
                        + " | XP: " + experiencePoints
        );
        return true;
    }

    /**
     * Returns true only after both the world cleanup and the saved-data removal succeeded; every
     * other path returns false after messaging the administrator.
     */
    public static boolean confirmRemoval(
            ServerPlayer administrator,
            UUID confirmationId,
            GraveSavedData savedData
    ) {
        if (administrator == null || confirmationId == null || savedData == null) {
            return false;
        }

        // Purging first means an entry past its expiry is usually gone by the lookup below and is
        // reported as invalid rather than expired.
        cleanupExpiredConfirmations();
        // The entry is removed before any other check, so every attempt, successful or not, uses
        // up the id and a fresh confirmation must be prepared to retry.
        PendingAdminRemoval pending =
                PENDING_REMOVALS.remove(confirmationId);
        if (pending == null) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        if (!pending.administratorUuid().equals(administrator.getUUID())) {
            sendInvalidConfirmationMessage(administrator);
            return false;
        }

        if (pending.isExpired()) {
            sendExpiredConfirmationMessage(administrator);
            return false;
        }

        // Permission is checked again because it may have been revoked in the up to 60 seconds
        // since preparation.
        if (!mayRemove(administrator)) {
            sendNoPermissionMessage(administrator);
            return false;
        }

        // The record is fetched fresh from saved data instead of reusing the one from preparation,
        // so the snapshot comparison sees the current contents.
        GraveRecord grave = savedData.findById(pending.graveId()).orElse(null);
        if (grave == null) {
            sendGraveMissingMessage(administrator);
            return false;
        }

        // Refuse to delete contents the administrator did not see when confirming.
        if (!contentsMatchSnapshot(grave, pending)) {
            sendContentsChangedMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_REMOVE",
                    administrator,
                    grave,
                    "CANCELLED",
                    "Grave contents changed after confirmation was prepared"
            );
            return false;
        }

        // The server is needed to locate the grave's dimension by id in
        // removePhysicalRepresentation.
        MinecraftServer server = administrator.level().getServer();
        if (server == null) {
            sendRemovalFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_REMOVE",
                    administrator,
                    grave,
                    "FAILED",
                    "Minecraft server was unavailable"
            );
            return false;
        }

        // Counts are taken again after the snapshot check; they equal the snapshot values and are
        // reported in the success message and logs.
        int itemCount = grave.inventory().countAllItems();
        int stackCount = grave.inventory().countNonEmptyStacks();
        int experiencePoints = grave.storedExperiencePoints();

        // The world is cleaned before the saved record is touched, so a failure here leaves the
        // record and its contents intact and the administrator can try again later.
        WorldRemovalResult worldRemovalResult =
                removePhysicalRepresentation(server, grave);

        if (!worldRemovalResult.successful()) {
            sendWorldRemovalFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_REMOVE",
                    administrator,
                    grave,
                    "FAILED",
                    worldRemovalResult.details()
            );
            return false;
        }

        // Access requests for the grave are dropped before the record itself; this call is not
        // undone if the data removal below fails.
        GraveAccessRequestService.removeRequestsForGrave(grave.graveId());

        // If this fails the block and displays are already gone while the record remains, which is
        // why the message and audit entry ask for manual repair.
        boolean dataRemoved = savedData.removeGrave(grave.graveId());
        if (!dataRemoved) {
            sendDataRemovalFailureMessage(administrator);
            GraveAuditLogger.logAdministrativeAction(
                    "ADMIN_REMOVE",
                    administrator,
                    grave,
                    "FAILED",
                    "Physical representation was cleaned, but Saved Data removal failed"
            );
            return false;
        }

        sendRemovalSuccessMessage(
                administrator,
                grave,
                itemCount,
                stackCount,
                experiencePoints
        );
        GraveAuditLogger.logAdministrativeAction(
                "ADMIN_REMOVE",
                administrator,
                grave,
                "SUCCESS",
                "Permanently removed items: " + itemCount
                        + " | Stacks: " + stackCount
                        + " | XP: " + experiencePoints
                        + " | " + worldRemovalResult.details()
        );

        // Also written to the server log at warning level with the owner's name, separately from
        // the audit entry.
        KronentrollsGraves.LOGGER.warn(
                "Administrator {} hat Grab {} von {} dauerhaft entfernt. "
                        + "Gelöschte Items: {}, Stacks: {}, XP: {}.",
                administrator.getGameProfile().name(),
                grave.graveId(),
                grave.ownerName(),
                itemCount,
                stackCount,
                experiencePoints
        );

        return true;
    }

    /**
     * Does not purge expired entries and writes no audit entry; an expired but not yet purged id
     * belonging to the caller is still removed with the cancellation message.
     */
    public static void cancelConfirmation(
            ServerPlayer administrator,
            UUID confirmationId
    ) {
        if (administrator == null || confirmationId == null) {
            return;
        }

        PendingAdminRemoval pending =
                PENDING_REMOVALS.get(confirmationId);
        // Only the administrator who prepared the entry may cancel it; another player's attempt
        // gets the invalid-confirmation message and leaves the entry in place.
        if (
                pending != null
                        && pending.administratorUuid()
                                .equals(administrator.getUUID())
        ) {
            PENDING_REMOVALS.remove(confirmationId);
            sendSimpleMessage(
                    administrator,
                    "The administrative grave removal was cancelled.",
                    "Die administrative Grabentfernung wurde abgebrochen."
            );
            return;
        }

        sendInvalidConfirmationMessage(administrator);
    }

    /**
     * Compares only the three totals; e.g. a snapshot of 5 items, 2 stacks and 10 XP fails if one
     * item was taken (4 ≠ 5) or if XP changed while items stayed the same.
     */
    private static boolean contentsMatchSnapshot(
            GraveRecord grave,
            PendingAdminRemoval pending
    ) {
        return grave.inventory().countAllItems()
                == pending.expectedItemCount()
                && grave.inventory().countNonEmptyStacks()
                == pending.expectedStackCount()
                && grave.storedExperiencePoints()
                == pending.expectedExperiencePoints();
    }

    /**
     * Returns success when nothing is left to clean in the world and failure when cleanup could
     * not happen; the details string ends up in the audit log in both cases.
     */
    private static WorldRemovalResult removePhysicalRepresentation(
            MinecraftServer server,
            GraveRecord grave
    ) {
        GravePosition gravePosition = grave.gravePosition();

        // A grave with no recorded position has nothing in the world to remove, so this counts as
        // success.
        if (gravePosition == null) {
            return new WorldRemovalResult(
                    true,
                    "No physical grave position existed"
            );
        }

        // Failing here, instead of skipping the world step, keeps the record when its dimension
        // cannot be found.
        ServerLevel level = findLevel(server, gravePosition.dimension());
        if (level == null) {
            return new WorldRemovalResult(
                    false,
                    "Grave dimension was unavailable"
            );
        }

        BlockPos blockPosition = new BlockPos(
                gravePosition.x(),
                gravePosition.y(),
                gravePosition.z()
        );

        // An unloaded chunk is reported as failure rather than inspected, so the block state is
        // never read from a chunk that is not loaded.
        if (!level.hasChunkAt(blockPosition)) {
            return new WorldRemovalResult(
                    false,
                    "The grave chunk was not loaded"
            );
        }

        // A missing carrier is not an error; the result text later records that the gravestone was
        // already gone.
        boolean carrierPresent =
                GravestoneDisplayService.isAnyGraveCarrier(
                        level.getBlockState(blockPosition)
                );

        if (carrierPresent) {
            // The second argument of removeBlock is false, meaning the block is not being moved.
            boolean blockRemoved = level.removeBlock(blockPosition, false);
            // Only a failure if the carrier block is actually still there.
            if (
                    !blockRemoved
                            && GravestoneDisplayService.isAnyGraveCarrier(
                                    level.getBlockState(blockPosition)
                            )
            ) {
                return new WorldRemovalResult(
                        false,
                        "The physical grave block could not be removed"
                );
            }
        }

        // The returned flag only changes the details text; a platform that is absent or not
        // scheduled does not make the result fail.
        boolean platformScheduled =
                GraveEmergencyPlatformService.removeTemporaryPlatformIfPresent(
                        level,
                        blockPosition
                );

        // Displays tied to this grave id near the position are cleared whether or not a carrier
        // block was present.
        GravestoneDisplayService.removeDisplaysNear(
                level,
                blockPosition,
                grave.graveId()
        );

        String details = carrierPresent
                ? "Physical gravestone removed"
                : "Physical gravestone was already missing";

        if (platformScheduled) {
            details += " | Temporary platform scheduled for safe removal";
        }

        return new WorldRemovalResult(true, details);
    }

    /**
     * Matches the stored dimension string against each loaded level's identifier text, returning
     * the first match or null when no loaded level has that identifier.
     */
    private static ServerLevel findLevel(
            MinecraftServer server,
            String dimensionId
    ) {
        for (ServerLevel level : server.getAllLevels()) {
            String currentDimension =
                    level.dimension().identifier().toString();

            if (currentDimension.equals(dimensionId)) {
                return level;
            }
        }

        return null;
    }

    /**
     * Any one of the remove, admin or owner permissions is enough; a fresh command source stack is
     * built for each check.
     */
    private static boolean mayRemove(ServerPlayer administrator) {
        return GravePermissions.hasRemovePermission(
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
     * Uses the iterator's remove so entries can be deleted while the map is being walked.
     */
    private static void cleanupExpiredConfirmations() {
        Iterator<Map.Entry<UUID, PendingAdminRemoval>> iterator =
                PENDING_REMOVALS.entrySet().iterator();

        while (iterator.hasNext()) {
            PendingAdminRemoval pending = iterator.next().getValue();
            if (pending.isExpired()) {
                iterator.remove();
            }
        }
    }

    private static void sendConfirmationMessage(
            ServerPlayer administrator,
            GraveRecord grave,
            PendingAdminRemoval pending
    ) {
        // A grave with any items, stacks or XP gets the red warning and the stronger button label;
        // only an all-zero snapshot gets the yellow empty-grave prompt.
        boolean containsData =
                pending.expectedItemCount() > 0
                        || pending.expectedStackCount() > 0
                        || pending.expectedExperiencePoints() > 0;

        String prompt;
        String confirmText;
        String cancelText;

        if (isGerman(administrator)) {
            if (containsData) {
                prompt = "WARNUNG: Dieses Grab enthält noch "
                        + pending.expectedItemCount()
                        + " Items in " + pending.expectedStackCount()
                        + " Stacks und "
                        + pending.expectedExperiencePoints()
                        + " XP. Diese Inhalte werden dauerhaft gelöscht. "
                        + "Grab " + grave.graveId()
                        + " von " + grave.ownerName()
                        + " wirklich entfernen?";
            } else {
                prompt = "Das leere Grab " + grave.graveId()
                        + " von " + grave.ownerName()
                        + " dauerhaft entfernen?";
            }

            confirmText = containsData
                    ? "[Dauerhaft löschen]"
                    : "[Entfernen]";
            cancelText = "[Abbrechen]";
        } else {
            if (containsData) {
                prompt = "WARNING: This grave still contains "
                        + pending.expectedItemCount()
                        + " items in " + pending.expectedStackCount()
                        + " stacks and "
                        + pending.expectedExperiencePoints()
                        + " XP. These contents will be permanently deleted. "
                        + "Permanently remove grave " + grave.graveId()
                        + " owned by " + grave.ownerName()
                        + "?";
            } else {
                prompt = "Permanently remove empty grave "
                        + grave.graveId()
                        + " owned by "
                        + grave.ownerName()
                        + "?";
            }

            confirmText = containsData
                    ? "[Permanently delete]"
                    : "[Remove]";
            cancelText = "[Cancel]";
        }

        administrator.sendSystemMessage(
                Component.literal(prompt).withStyle(
                        containsData
                                ? ChatFormatting.RED
                                : ChatFormatting.YELLOW
                )
        );

        // Both buttons run the admin removal command with the confirmation id, which reaches
        // confirmRemoval or cancelConfirmation through that command; clicking confirm on an old
        // prompt after a newer preparation fails because the older id was swept out of the map.
        Component confirmButton = Component.literal(confirmText)
                .withStyle(style -> style
                        .withColor(ChatFormatting.RED)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveadminremove confirm "
                                        + pending.confirmationId()
                        ))
                );

        Component cancelButton = Component.literal(cancelText)
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(
                                "/graveadminremove cancel "
                                        + pending.confirmationId()
                        ))
                );

        administrator.sendSystemMessage(
                Component.empty()
                        .append(confirmButton)
                        .append(Component.literal("  "))
                        .append(cancelButton)
        );
    }

    private static void sendRemovalSuccessMessage(
            ServerPlayer administrator,
            GraveRecord grave,
            int itemCount,
            int stackCount,
            int experiencePoints
    ) {
        sendSimpleMessage(
                administrator,
                "Grave " + grave.graveId()
                        + " owned by " + grave.ownerName()
                        + " was permanently removed. Deleted contents: "
                        + itemCount + " items, "
                        + stackCount + " stacks and "
                        + experiencePoints + " XP.",
                "Grab " + grave.graveId()
                        + " von " + grave.ownerName()
                        + " wurde dauerhaft entfernt. Gelöschte Inhalte: "
                        + itemCount + " Items, "
                        + stackCount + " Stacks und "
                        + experiencePoints + " XP."
        );
    }

    private static void sendNoPermissionMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "You no longer have permission to remove graves.",
                "Du besitzt nicht mehr die Berechtigung, Gräber zu entfernen."
        );
    }

    private static void sendInvalidConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This removal confirmation does not exist or does not belong to you.",
                "Diese Entfernungsbestätigung existiert nicht oder gehört nicht zu dir."
        );
    }

    private static void sendExpiredConfirmationMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "This removal confirmation has expired.",
                "Diese Entfernungsbestätigung ist abgelaufen."
        );
    }

    private static void sendGraveMissingMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The selected grave no longer exists.",
                "Das ausgewählte Grab existiert nicht mehr."
        );
    }

    private static void sendContentsChangedMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The grave contents changed after the confirmation was prepared. Prepare the removal again.",
                "Die Grabinhalte haben sich nach Vorbereitung der Bestätigung verändert. Bereite die Entfernung erneut vor."
        );
    }

    private static void sendWorldRemovalFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The physical grave could not be cleaned safely. The grave record and its contents were preserved.",
                "Das physische Grab konnte nicht sicher bereinigt werden. Der Grabdatensatz und seine Inhalte wurden erhalten."
        );
    }

    private static void sendDataRemovalFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The world representation was cleaned, but the grave data record could not be removed. Administrative repair is required.",
                "Die Weltdarstellung wurde bereinigt, aber der Grabdatensatz konnte nicht entfernt werden. Eine administrative Reparatur ist erforderlich."
        );
    }

    private static void sendRemovalFailureMessage(ServerPlayer player) {
        sendSimpleMessage(
                player,
                "The removal failed safely. The grave was preserved.",
                "Die Entfernung ist sicher fehlgeschlagen. Das Grab wurde beibehalten."
        );
    }

    /**
     * Picks the German text when the player's language setting is German and the English text for
     * any other setting.
     */
    private static void sendSimpleMessage(
            ServerPlayer player,
            String english,
            String german
    ) {
        player.sendSystemMessage(
                Component.literal(isGerman(player) ? german : english)
        );
    }

    private static boolean isGerman(ServerPlayer player) {
        return PlayerLanguageService.getLanguage(player)
                == GraveLanguage.GERMAN;
    }

    /**
     * Pairs the world-cleanup outcome with a details string that is passed to the audit log on
     * failure and appended to the success entry.
     */
    private record WorldRemovalResult(
            boolean successful,
            String details
    ) {
    }

}
