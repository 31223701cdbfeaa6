package de.elvebex.kronentrollsgraves.transfer;

import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * High-level orchestration of the normal grave restoration flow.
 *
 * <p>The service separates item transfer and XP transfer. Both can be executed
 * together, or each component can be transferred on its own.</p>
 */
public final class GraveRestorationService {
    private GraveRestorationService() {
    }

    /**
     * Restores only the currently possible item components.
     *
     * @param player    player receiving the items
     * @param grave     grave being modified
     * @param savedData global grave registry
     *
     * @return item transfer details
     */
    public static GraveTransferResult restoreItems(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // Arguments are checked first because the access check dereferences both the player and
        // the grave.
        validateArguments(player, grave, savedData);
        requireNormalAccess(player, grave);

        return restoreItemsInternal(player, grave, savedData);
    }

    /**
     * Restores all stored XP to the player if access is allowed.
     *
     * @param player    player receiving XP
     * @param grave     grave being modified
     * @param savedData global grave registry
     *
     * @return number of transferred XP points
     */
    public static int restoreExperience(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        validateArguments(player, grave, savedData);
        requireNormalAccess(player, grave);

        return restoreExperienceInternal(player, grave, savedData);
    }

    /**
     * Restores all recoverable items and all stored XP.
     *
     * @param player    player receiving the restored content
     * @param grave     grave being modified
     * @param savedData global grave registry
     *
     * @return complete restoration result
     */
    public static GraveRestorationResult restoreEverything(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        validateArguments(player, grave, savedData);
        requireNormalAccess(player, grave);

        return restoreEverythingInternal(player, grave, savedData);
    }

    /**
     * Administrative full restoration that deliberately bypasses normal ownership
     * and trust access checks.
     *
     * <p>The caller must verify administrator permissions before invoking this
     * method. The grave must still be stored in the registry.</p>
     */
    public static GraveRestorationResult restoreEverythingAdministratively(
            ServerPlayer targetPlayer,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // No ownership or trust check here; the admin path only requires the grave to still be
        // registered.
        validateArguments(targetPlayer, grave, savedData);

        // The normal path accepts a grave that is no longer registered and then updates it only in
        // memory. The admin path rejects such a grave instead.
        if (!savedData.contains(grave.graveId())) {
            throw new IllegalStateException(
                    "Das administrativ wiederherzustellende Grab ist nicht mehr gespeichert."
            );
        }

        return restoreEverythingInternal(targetPlayer, grave, savedData);
    }

    private static GraveRestorationResult restoreEverythingInternal(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // Logged before anything changes, so the entry records the counts from before the restore.
        GraveAuditLogger.logGraveEvent(
                "RESTORE_STARTED",
                player,
                grave,
                "STARTED",
                "items_before=" + grave.inventory().countAllItems()
                        + " xp_before=" + grave.storedExperiencePoints()
        );

        /*
         * Compasses for this grave are removed before restoring the contents and
         * handed out again only if the grave still holds recoverable contents.
         */
        int removedCompassCount = GraveCompassService.removeCompassesForGrave(
                player,
                grave.graveId()
        );

        // Items go first, then XP. XP is restored even when no item could be transferred.
        GraveTransferResult itemResult = restoreItemsInternal(
                player,
                grave,
                savedData
        );

        int restoredExperience = restoreExperienceInternal(
                player,
                grave,
                savedData
        );

        // Evaluated after both transfers, so it reflects items and XP together.
        boolean graveEmpty = !grave.hasRecoverableContents();

        // A compass is handed back only to a player who carried one for this grave. A player who
        // had none does not get one here.
        if (!graveEmpty && removedCompassCount > 0) {
            GraveCompassService.giveOrUpdateCompass(player, grave);
        }

        GraveRestorationResult result = new GraveRestorationResult(
                itemResult,
                restoredExperience,
                graveEmpty
        );

        // The event name depends on what is left in the grave, the status on whether anything
        // moved. A grave that still has contents and where nothing moved logs RESTORE_PARTIAL with
        // NO_TRANSFER.
        GraveAuditLogger.logGraveEvent(
                graveEmpty ? "RESTORE_COMPLETED" : "RESTORE_PARTIAL",
                player,
                grave,
                result.restoredAnything() ? "SUCCESS" : "NO_TRANSFER",
                "items_restored=" + itemResult.transferredItemCount()
                        + " items_remaining=" + itemResult.remainingItemCount()
                        + " xp_restored=" + restoredExperience
                        + " xp_remaining=" + grave.storedExperiencePoints()
        );

        return result;
    }

    private static GraveTransferResult restoreItemsInternal(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        GraveInventory remainingInventory = grave.inventory();

        // This is the grave's own inventory object. Whatever the adapter leaves in it is written
        // back below as the grave's contents.
        GraveTransferResult result = PlayerInventoryAdapter
                .restore(player, remainingInventory);

        // If nothing moved, the status is left unchanged and nothing is saved.
        if (!result.transferredAnything()) {
            GraveAuditLogger.logGraveEvent(
                    "ITEM_TRANSFER_BLOCKED",
                    player,
                    grave,
                    "BLOCKED",
                    "remaining_items=" + result.remainingItemCount()
            );

            return result;
        }

        grave.replaceInventory(remainingInventory);
        updateGraveStatus(grave);

        // Only registered graves are written back; an unregistered grave is changed in memory
        // only.
        if (savedData.contains(grave.graveId())) {
            savedData.updateGrave(grave);
        }

        return result;
    }

    private static int restoreExperienceInternal(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        // The XP is taken from the grave before it is given to the player. Zero or less is logged
        // and returns 0 without a status update or save.
        int experiencePoints = grave.takeAllExperiencePoints();

        if (experiencePoints <= 0) {
            GraveAuditLogger.logGraveEvent(
                    "EXPERIENCE_TRANSFER_BLOCKED",
                    player,
                    grave,
                    "NO_TRANSFER",
                    "reason=no_stored_experience"
            );

            return 0;
        }

        player.giveExperiencePoints(experiencePoints);
        updateGraveStatus(grave);

        if (savedData.contains(grave.graveId())) {
            savedData.updateGrave(grave);
        }

        return experiencePoints;
    }

    private static void validateArguments(
            ServerPlayer player,
            GraveRecord grave,
            GraveSavedData savedData
    ) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        Objects.requireNonNull(grave, "Das Grab darf nicht null sein.");
        Objects.requireNonNull(savedData, "Die Saved Data darf nicht null sein.");
    }

    private static void requireNormalAccess(
            ServerPlayer player,
            GraveRecord grave
    ) {
        // Access depends only on the player's UUID, as decided by the grave.
        if (!grave.canPlayerAccess(player.getUUID())) {
            throw new IllegalStateException(
                    "Der Spieler besitzt keinen Zugriff auf dieses Grab."
            );
        }
    }

    private static void updateGraveStatus(GraveRecord grave) {
        // Runs only after something was transferred: the grave is marked empty when nothing is
        // left, and otherwise partially recovered.
        if (!grave.hasRecoverableContents()) {
            grave.markEmpty();
            return;
        }

        grave.markPartiallyRecovered();
    }

    /**
     * Complete result of a normal or administrative grave restoration.
     *
     * @param itemResult             detailed item transfer result
     * @param restoredExperiencePoints number of XP points added to the player
     * @param graveEmpty             whether the grave has no recoverable contents left
     */
    public record GraveRestorationResult(
            GraveTransferResult itemResult,
            int restoredExperiencePoints,
            boolean graveEmpty
    ) {
        public GraveRestorationResult {
            Objects.requireNonNull(itemResult, "Das Item-Ergebnis darf nicht null sein.");

            if (restoredExperiencePoints < 0) {
                throw new IllegalArgumentException(
                        "Wiederhergestellte XP dürfen nicht negativ sein."
                );
            }

            // Rules out a result that claims an empty grave while reporting remaining items or
            // stacks.
            if (graveEmpty
                    && (itemResult.remainingItemCount() > 0
                    || itemResult.remainingStackCount() > 0)) {
                throw new IllegalArgumentException(
                        "Ein leeres Grab darf keine verbleibenden Items enthalten."
                );
            }
        }

        public boolean restoredAnything() {
            // True if at least one item or at least one XP point moved.
            return itemResult.transferredAnything()
                    || restoredExperiencePoints > 0;
        }

        public String readableSummary() {
            String itemSummary = itemResult.readableSummary();

            // The XP sentence is appended only when XP was actually restored.
            if (restoredExperiencePoints <= 0) {
                return itemSummary;
            }

            return itemSummary
                    + " Zusätzlich wurden "
                    + restoredExperiencePoints
                    + " XP wiederhergestellt.";
        }
    }
}
