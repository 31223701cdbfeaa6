/*
 * Builds a server-side six-row chest menu over a grave's stored contents, then swaps its first 54
 * slots for grave slots: content slots that allow taking but not placing, two button slots for
 * experience and full restoration, and locked fillers. Button clicks, shift-clicks and closing the
 * menu run handler methods that call the restoration service, report through localized messages,
 * then refresh the container and sync the client. The container's empty-grave callback only acts
 * while a shift-click or menu close has set emptyRemovalAuthorized. A read-only menu answers each
 * action with a message instead.
 */
package de.elvebex.kronentrollsgraves.menu;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.permission.GravePermissions;
import de.elvebex.kronentrollsgraves.placement.GraveEmergencyPlatformService;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import de.elvebex.kronentrollsgraves.transfer.GraveRestorationService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Sicheres 54-Slot-Containermenü für KronentrollsGraves.
 *
 * Vanilla erzeugt server- und clientseitig dasselbe Chestmenu.
 * Dadurch findet der Client seine vertrauten Slot-Typen wieder.
 *
 * Anschließend werden die 54 Container-Slots durch eigene Slots
 * ersetzt, die mit dem serverseitigen Grabspeicher arbeiten.
 */
public final class GraveContainerMenu extends ChestMenu {

    /**
     * Six rows of nine columns; indices 0 to 53 are the grave container, and the player inventory
     * slots follow from 54.
     */
    private static final int GRAVE_CONTAINER_SLOT_COUNT = 54;
    private static final int COLUMN_COUNT = 9;

    /**
     * Pixel layout of the vanilla chest screen; for example, slot 10 is column 1, row 1, giving x
     * = 8 + 18 = 26 and y = 18 + 18 = 36.
     */
    private static final int SLOT_X_START = 8;
    private static final int SLOT_Y_START = 18;
    private static final int SLOT_SPACING = 18;

    /**
     * Also handed to the super constructor as the menu's Container, and its restore, experience
     * and empty-grave callbacks are bound to this menu's handlers.
     */
    private final GraveMenuContainer graveContainer;
    private final ServerPlayer serverPlayer;
    private final ServerLevel level;
    private final BlockPos graveBlockPosition;
    /**
     * When true, every action that would change the grave is replaced by a read-only message.
     */
    private final boolean readOnly;

    /**
     * Blocks a second button action from starting while one is still inside the restoration
     * service; it is cleared in finally blocks.
     */
    private boolean restorationRunning;
    private boolean quickMoveRunning;
    /**
     * Set only for the duration of a shift-click or a menu close, so removeEmptyGraveIfConfigured
     * does nothing when the container calls it from anywhere else.
     */
    private boolean emptyRemovalAuthorized;

    /**
     * Erstellt das serverseitige Grabmenü.
     */
    public GraveContainerMenu(
            int containerId,
            Inventory playerInventory,
            GraveMenuContainer graveContainer,
            ServerLevel level,
            BlockPos graveBlockPosition,
            boolean readOnly
    ) {
        // The super constructor fills slots with 54 container slots and the player inventory
        // slots, which replaceGraveSlots relies on.
        super(
                MenuType.GENERIC_9x6,
                containerId,
                playerInventory,
                graveContainer,
                6
        );

        this.graveContainer = graveContainer;
        // Java allows this check only after super; messages and restoration need a ServerPlayer,
        // so a client-side player is rejected.
        if (!(playerInventory.player instanceof ServerPlayer currentServerPlayer)) {
            throw new IllegalStateException("The grave menu requires a ServerPlayer.");
        }
        this.serverPlayer = currentServerPlayer;
        this.level = level;
        this.graveBlockPosition = graveBlockPosition.immutable();
        this.readOnly = readOnly;

        // Callbacks are registered before the slots are replaced, so each replacement slot sees a
        // fully wired container.
        this.graveContainer.setEmptyGraveAction(this::removeEmptyGraveIfConfigured);
        if (readOnly) {
            this.graveContainer.setRestoreAction(this::showReadOnlyMessage);
            this.graveContainer.setExperienceAction(this::showReadOnlyMessage);
        } else {
            this.graveContainer.setRestoreAction(this::handleRestoreButton);
            this.graveContainer.setExperienceAction(this::handleExperienceButton);
        }

        replaceGraveSlots();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // After a removal the container is deactivated, and every later shift-click returns EMPTY.
        if (!graveContainer.isActive()) {
            return ItemStack.EMPTY;
        }

        // Only grave slots show the message; shift-clicks from the player inventory are ignored
        // silently.
        if (readOnly) {
            if (slotIndex >= 0 && slotIndex < GRAVE_CONTAINER_SLOT_COUNT) {
                showReadOnlyMessage();
            }
            return ItemStack.EMPTY;
        }

        if (slotIndex < 0) {
            return ItemStack.EMPTY;
        }

        // Shift-clicks from the player inventory are refused, so items can never be moved into the
        // grave this way.
        if (slotIndex >= GRAVE_CONTAINER_SLOT_COUNT) {
            return ItemStack.EMPTY;
        }

        // Die Schaltflächen-Slots lösen beim Shift-Klick ihre eigene Aktion
        // aus, statt Gegenstände zu verschieben.
        if (slotIndex == GraveMenuContainer.EXPERIENCE_DISPLAY_SLOT) {
            handleExperienceButton();
            return ItemStack.EMPTY;
        }
        if (slotIndex == GraveMenuContainer.RESTORE_BUTTON_SLOT) {
            handleRestoreButton();
            return ItemStack.EMPTY;
        }

        // Locked filler slots fall through to here and move nothing.
        if (!isGraveContentSlot(slotIndex)) {
            return ItemStack.EMPTY;
        }

        quickMoveRunning = true;

        try {
            // The vanilla chest logic moves a container-slot stack into the player inventory and
            // returns what was moved, or EMPTY.
            ItemStack moved = super.quickMoveStack(player, slotIndex);

            // Authorization lasts only for this removal attempt; the inner finally resets it even
            // if removal throws.
            emptyRemovalAuthorized = true;

            try {
                removeEmptyGraveIfConfigured();
            } finally {
                emptyRemovalAuthorized = false;
            }

            return moved;
        } finally {
            quickMoveRunning = false;
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Vanilla closes the menu as soon as this returns false, so any failed check ends the
        // session.
        if (!graveContainer.isActive()) {
            return false;
        }

        if (!graveContainer.savedData().contains(graveContainer.grave().graveId())) {
            return false;
        }

        GraveRecord grave = graveContainer.grave();

        if (readOnly) {
            if (!(player instanceof ServerPlayer currentServerPlayer)) {
                return false;
            }
            // Read-only viewers stay valid only while they keep the bypass permission, not through
            // grave ownership.
            if (!GravePermissions.mayBypassAccess(currentServerPlayer)) {
                return false;
            }
        } else {
            if (!grave.canPlayerAccess(player.getUUID())) {
                return false;
            }
        }

        if (!grave.hasPhysicalPosition()) {
            return false;
        }

        if (!GravestoneDisplayService.isCarrierBlock(level.getBlockState(graveBlockPosition))) {
            return false;
        }

        // 64.0 is eight blocks squared, measured from the player to the centre of the grave block.
        return player.distanceToSqr(
                graveBlockPosition.getX() + 0.5,
                graveBlockPosition.getY() + 0.5,
                graveBlockPosition.getZ() + 0.5
        ) <= 64.0;
    }

    /**
     * Ersetzt ausschließlich die 54 Container-Slots.
     */
    private void replaceGraveSlots() {
        // The list must hold at least 54 slots, or the loop below would index past it.
        if (slots.size() < GRAVE_CONTAINER_SLOT_COUNT) {
            throw new IllegalStateException(
                    "Das Vanilla-Menü enthält nur "
                            + slots.size()
                            + " Slots. Erwartet wurden mindestens "
                            + GRAVE_CONTAINER_SLOT_COUNT
                            + "."
            );
        }

        for (int slotIndex = 0; slotIndex < GRAVE_CONTAINER_SLOT_COUNT; slotIndex++) {
            // Example: slot 13 gives column 4 and row 1, so x = 8 + 72 = 80 and y = 36.
            int column = slotIndex % COLUMN_COUNT;
            int row = slotIndex / COLUMN_COUNT;

            int x = SLOT_X_START + column * SLOT_SPACING;
            int y = SLOT_Y_START + row * SLOT_SPACING;

            Slot replacementSlot = createReplacementSlot(
                    slotIndex,
                    x,
                    y
            );

            // Replacing in place keeps each slot's menu index equal to its container slot index,
            // which quickMoveStack's range checks depend on.
            slots.set(
                    slotIndex,
                    replacementSlot
            );
        }
    }

    /**
     * Checks run in order: the content range first, then the experience slot, then the restore
     * slot, and locked fillers for everything else; both buttons are disabled when readOnly.
     */
    private Slot createReplacementSlot(int slotIndex, int x, int y) {
        if (isGraveContentSlot(slotIndex)) {
            return new GraveContentSlot(
                    graveContainer,
                    slotIndex,
                    x,
                    y,
                    readOnly
            );
        }
        if (slotIndex == GraveMenuContainer.EXPERIENCE_DISPLAY_SLOT) {
            return new GraveRestoreButtonSlot(
                    graveContainer,
                    slotIndex,
                    x,
                    y,
                    this::handleExperienceButton,
                    !readOnly
            );
        }
        if (slotIndex == GraveMenuContainer.RESTORE_BUTTON_SLOT) {
            return new GraveRestoreButtonSlot(
                    graveContainer,
                    slotIndex,
                    x,
                    y,
                    this::handleRestoreButton,
                    !readOnly
            );
        }
        return new GraveLockedSlot(
                graveContainer,
                slotIndex,
                x,
                y
        );
    }

    private void showReadOnlyMessage() {
        serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.read_only"));
    }

    private void handleRestoreButton() {
        if (readOnly) {
            showReadOnlyMessage();
            return;
        }

        if (restorationRunning || !graveContainer.isActive()) {
            return;
        }

        restorationRunning = true;

        try {
            GraveRecord grave = graveContainer.grave();
            GraveSavedData savedData = graveContainer.savedData();

            // The record was deleted elsewhere, so the menu is shut instead of restoring from
            // stale data.
            if (!savedData.contains(grave.graveId())) {
                graveContainer.deactivate();
                serverPlayer.closeContainer();
                return;
            }

            GraveRestorationService.GraveRestorationResult result =
                    GraveRestorationService.restoreEverything(
                            serverPlayer,
                            grave,
                            savedData
                    );

            sendRestorationResult(result);

            // Unlike removeEmptyGraveIfConfigured, this removal is not gated by the
            // removeGraveWhenEmpty setting or the authorization flag.
            if (result.graveEmpty()) {
                removeEmptyGrave();
                return;
            }

            // The container is refreshed from the record before broadcastChanges, so the client
            // receives the post-restoration contents.
            graveContainer.refreshFromGrave();
            broadcastChanges();
        } finally {
            restorationRunning = false;
        }
    }

    private void handleExperienceButton() {
        if (readOnly) {
            showReadOnlyMessage();
            return;
        }
        if (restorationRunning || !graveContainer.isActive()) {
            return;
        }

        restorationRunning = true;

        try {
            GraveRecord grave = graveContainer.grave();
            int restored = GraveRestorationService.restoreExperience(
                    serverPlayer,
                    grave,
                    graveContainer.savedData()
            );

            // The early return still runs finally, so the flag is cleared.
            if (restored <= 0) {
                serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.experience.none"));
                return;
            }

            // Ohne verbleibenden Inhalt wird das Grab als teilweise geborgen
            // gespeichert.
            if (!grave.hasRecoverableContents()) {
                grave.markPartiallyRecovered();
                graveContainer.savedData().updateGrave(grave);
            }

            GraveAuditLogger.logExperienceTransfer(serverPlayer, grave, restored);
            serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.experience.restored", restored));

            graveContainer.refreshFromGrave();
            broadcastChanges();
        } finally {
            restorationRunning = false;
        }
    }

    /**
     * Sendet eine klare Rückmeldung über die Bergungsmenge.
     */
    private void sendRestorationResult(GraveRestorationService.GraveRestorationResult result) {
        // Example: 0 items moved, 0 experience and 5 items remaining selects no_space with
        // argument 5; 3 items moved with 2 remaining selects partial.
        int transferredItems =
                result.itemResult().transferredItemCount();

        int remainingItems =
                result.itemResult().remainingItemCount();

        int restoredExperiencePoints =
                result.restoredExperiencePoints();

        String messageKey;
        Object[] messageArguments;

        if (result.graveEmpty()) {
            messageKey = "menu.restore.complete";
            messageArguments = new Object[] { transferredItems, restoredExperiencePoints };
        } else if (transferredItems <= 0 && restoredExperiencePoints <= 0) {
            if (remainingItems > 0) {
                messageKey = "menu.restore.no_space";
                messageArguments = new Object[] { remainingItems };
            } else {
                messageKey = "menu.restore.nothing";
                messageArguments = new Object[0];
            }
        } else {
            messageKey = "menu.restore.partial";
            messageArguments = new Object[] { transferredItems, restoredExperiencePoints, remainingItems };
        }

        serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, messageKey, messageArguments));
    }

    /**
     * Entfernt das Grab, falls keine wiederherstellbaren Objekte mehr
     * vorhanden sind und die Entfernung durch eine echte Bergung
     * ausgelöst wurde.
     */
    private void removeEmptyGraveIfConfigured() {
        // Five gates must all pass: writable menu, active authorization, the config setting, an
        // active container and no recoverable contents left.
        if (readOnly) {
            return;
        }

        if (!emptyRemovalAuthorized) {
            return;
        }

        if (!GraveConfig.get().appearance.removeGraveWhenEmpty) {
            return;
        }

        if (!graveContainer.isActive()) {
            return;
        }

        if (graveContainer.grave().hasRecoverableContents()) {
            return;
        }

        removeEmptyGrave();
    }

    /**
     * Führt die serverseitige Entfernung eines leeren Grabes durch.
     */
    private void removeEmptyGrave() {
        // The record is read before deactivation, which later steps still need for its id.
        GraveRecord grave = graveContainer.grave();

        // Deactivating before closing matters because closing runs removed(), whose removal
        // attempt then stops at the isActive check instead of recursing.
        graveContainer.deactivate();
        serverPlayer.closeContainer();

        // If the block cannot be removed, the record is marked as needing recovery and saved, so
        // the grave is not lost.
        boolean blockRemoved = level.removeBlock(graveBlockPosition, false);

        if (!blockRemoved) {
            grave.markRecoveryRequired();

            if (graveContainer.savedData().contains(grave.graveId())) {
                graveContainer.savedData().updateGrave(grave);
            }

            sendBlockRemovalFailureMessage();
            return;
        }

        // Displays are cleared only after the block is gone, then the record is deleted.
        GravestoneDisplayService.removeDisplaysNear(level, graveBlockPosition, grave.graveId());

        boolean dataRemoved = graveContainer.savedData().removeGrave(grave.graveId());

        if (!dataRemoved) {
            KronentrollsGraves.LOGGER.error(
                    "Der Grabblock {} wurde entfernt, "
                            + "aber Datensatz {} konnte nicht gelöscht werden.",
                    graveBlockPosition,
                    grave.graveId()
            );

            sendDataRemovalFailureMessage();
            return;
        }

        // The temporary platform is removed only when both the block and the record were removed.
        GraveEmergencyPlatformService.removeTemporaryPlatformIfPresent(level, graveBlockPosition);
        sendCompleteRemovalMessage();
    }

    private void sendBlockRemovalFailureMessage() {
        serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.remove.block_failure"));
    }

    private void sendDataRemovalFailureMessage() {
        serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.remove.data_failure"));
    }

    private void sendCompleteRemovalMessage() {
        serverPlayer.sendSystemMessage(PlayerLanguageService.message(serverPlayer, "menu.remove.complete"));
    }

    @Override
    public void removed(Player player) {
        // The super call handles the item still held on the cursor before any grave bookkeeping
        // runs.
        super.removed(player);

        if (readOnly) {
            return;
        }

        // A writable menu closed with nothing recoverable marks the grave empty, saving it only if
        // the record still exists.
        if (graveContainer.isActive()
                && !graveContainer.grave().hasRecoverableContents()) {
            graveContainer.grave().markEmpty();

            if (graveContainer.savedData().contains(graveContainer.grave().graveId())) {
                graveContainer.savedData().updateGrave(graveContainer.grave());
            }
        }

        emptyRemovalAuthorized = true;

        try {
            removeEmptyGraveIfConfigured();
        } finally {
            emptyRemovalAuthorized = false;
        }
    }

    /**
     * Both bounds are inclusive, from the first main-inventory slot through the offhand slot.
     */
    private static boolean isGraveContentSlot(int slotId) {
        return slotId >= GraveMenuContainer.MAIN_START_SLOT
                && slotId <= GraveMenuContainer.OFFHAND_SLOT;
    }
}
