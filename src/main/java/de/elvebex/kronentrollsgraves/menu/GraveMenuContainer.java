/*
 * Shows a grave's stored inventory as a 54-slot server-side container. On construction and on
 * refresh, the main, armor and offhand stacks are copied from the GraveRecord into slots 0–40, and
 * two generated items are placed in slots 48 and 49. Player removals from slots 0–40 pass through
 * setChanged into a fresh GraveInventory, which replaces the grave's inventory, is persisted in
 * GraveSavedData and has each decrease logged to the audit logger. Taking from slot 49 or 48 runs
 * the restore or experience callback instead of moving an item. The loadingContents flag separates
 * the container's own writes from player writes, and once the grave is missing from saved data the
 * container deactivates and ignores further input.
 */
package de.elvebex.kronentrollsgraves.menu;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.audit.GraveAuditLogger;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;
import de.elvebex.kronentrollsgraves.player.ExperienceCalculator;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class GraveMenuContainer extends SimpleContainer {
    /**
     * Six rows of nine slots; loading fills only slots 0–40, 48 and 49.
     */
    public static final int CONTAINER_SIZE = 54;

    public static final int MAIN_START_SLOT = 0;
    /**
     * The range is inclusive, so slots 0..35 hold 36 stacks, and each slot number is used directly
     * as the GraveInventory main index.
     */
    public static final int MAIN_END_SLOT = 35;
    public static final int ARMOR_START_SLOT = 36;
    /**
     * Inclusive range of four slots; subtracting ARMOR_START_SLOT gives the armor index 0..3.
     */
    public static final int ARMOR_END_SLOT = 39;
    public static final int OFFHAND_SLOT = 40;
    public static final int EXPERIENCE_DISPLAY_SLOT = 48;
    public static final int RESTORE_BUTTON_SLOT = 49;

    private final ServerPlayer player;
    private final GraveRecord grave;
    private final GraveSavedData savedData;
    /**
     * True while the container writes its own contents, so setItem skips the slot filter and
     * setChanged neither saves nor audits half-written state.
     */
    private boolean loadingContents;
    /**
     * Gates activateRestoreButton; it is set by each load, cleared while a restore runs and
     * cleared by deactivate.
     */
    private boolean restoreButtonActive;
    /**
     * Nothing sets this back to true, so a deactivated container stays inert for the rest of its
     * life.
     */
    private boolean active = true;
    /**
     * The defaults are no-ops, so a click that comes before the setters are called does nothing.
     */
    private Runnable restoreAction = () -> {
    };
    private Runnable experienceAction = () -> {
    };
    private Runnable emptyGraveAction = () -> {
    };

    /**
     * Nulls are rejected with a NullPointerException, and the grave contents are loaded
     * immediately, so the container is populated as soon as it is constructed.
     */
    public GraveMenuContainer(final ServerPlayer player,
                              final GraveRecord grave,
                              final GraveSavedData savedData) {
        super(CONTAINER_SIZE);

        this.player = Objects.requireNonNull(player, "Player must not be null.");
        this.grave = Objects.requireNonNull(grave, "Grave must not be null.");
        this.savedData = Objects.requireNonNull(savedData, "Saved data must not be null.");

        loadFromGrave();
    }

    public GraveRecord grave() {
        return this.grave;
    }

    public GraveSavedData savedData() {
        return this.savedData;
    }

    public ServerPlayer player() {
        return this.player;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * The restore and experience callbacks are swapped for no-ops, so button clicks after
     * deactivation have no effect even if a caller still holds this container.
     */
    public void deactivate() {
        this.active = false;
        this.restoreButtonActive = false;
        this.restoreAction = () -> {};
        this.experienceAction = () -> {};
    }

    public void setRestoreAction(final Runnable action) {
        this.restoreAction = Objects.requireNonNull(action, "Restore action must not be null.");
    }

    public void setExperienceAction(final Runnable action) {
        this.experienceAction = Objects.requireNonNull(action, "Experience action must not be null.");
    }

    public void setEmptyGraveAction(final Runnable action) {
        this.emptyGraveAction = Objects.requireNonNull(action, "Empty-grave action must not be null.");
    }

    /**
     * Reloads only while active; if the grave has left saved data, the container deactivates
     * instead of showing stale contents.
     */
    public void refreshFromGrave() {
        if (!this.active) {
            return;
        }

        if (!this.savedData.contains(this.grave.graveId())) {
            deactivate();
            return;
        }

        loadFromGrave();
    }

    /**
     * No slot accepts insertion through this check, so items can leave the grave but cannot be
     * added to it through normal slot placement.
     */
    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        return false;
    }

    /**
     * The menu becomes invalid once the container is deactivated, the grave is removed from
     * storage or the player loses access to it.
     */
    @Override
    public boolean stillValid(final Player player) {
        return this.active
                && this.savedData.contains(this.grave.graveId())
                && this.grave.canPlayerAccess(player.getUUID());
    }

    @Override
    public ItemStack removeItem(final int slot, final int amount) {
        if (!this.active) {
            return ItemStack.EMPTY;
        }

        // Taking from the button slots triggers their action instead of removing the item
        if (slot == RESTORE_BUTTON_SLOT) {
            activateRestoreButton();
            return ItemStack.EMPTY;
        }

        if (slot == EXPERIENCE_DISPLAY_SLOT) {
            this.experienceAction.run();
            return ItemStack.EMPTY;
        }

        // Slots 41–47 and 50–53 hold nothing and yield nothing.
        if (!isGraveContentSlot(slot)) {
            return ItemStack.EMPTY;
        }

        // SimpleContainer.removeItem calls setChanged when something is removed, which leads into
        // saveToGrave and the audit.
        return super.removeItem(slot, amount);
    }

    /**
     * Uses the same slot dispatch as removeItem, so both removal paths trigger the button actions
     * in the same way.
     */
    @Override
    public ItemStack removeItemNoUpdate(final int slot) {
        if (!this.active) {
            return ItemStack.EMPTY;
        }

        if (slot == RESTORE_BUTTON_SLOT) {
            activateRestoreButton();
            return ItemStack.EMPTY;
        }

        if (slot == EXPERIENCE_DISPLAY_SLOT) {
            this.experienceAction.run();
            return ItemStack.EMPTY;
        }

        if (!isGraveContentSlot(slot)) {
            return ItemStack.EMPTY;
        }

        return super.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        // During loading, any slot, including the display slots, may be written.
        if (this.loadingContents) {
            super.setItem(slot, safeCopy(stack));
            return;
        }

        if (!this.active
                || slot == RESTORE_BUTTON_SLOT
                || slot == EXPERIENCE_DISPLAY_SLOT
                || !isGraveContentSlot(slot)) {
            return;
        }

        // The stack is stored as a copy, so later changes to the caller's stack do not alter the
        // grave contents.
        super.setItem(slot, safeCopy(stack));
    }

    @Override
    public void setChanged() {
        // Listeners are notified first; saving follows only for player-driven changes to a live
        // grave.
        super.setChanged();

        if (this.loadingContents || !this.active) {
            return;
        }

        if (!this.savedData.contains(this.grave.graveId())) {
            deactivate();
            return;
        }

        saveToGrave();
    }

    /**
     * super.setItem calls the overridden setChanged, so loadingContents must be true before the
     * first write; otherwise each slot write would save a half-loaded inventory back to the grave.
     * The final super.setChanged notifies listeners without saving.
     */
    private void loadFromGrave() {
        if (!this.active) {
            return;
        }

        this.loadingContents = true;
        super.clearContent();

        final GraveInventory inventory = this.grave.inventory();

        for (int slot = MAIN_START_SLOT; slot <= MAIN_END_SLOT; slot++) {
            super.setItem(slot, inventory.getMainStack(slot));
        }

        // Armor index i goes to slot 36 + i; for example, armor index 2 lands in slot 38.
        for (int slot = 0; slot < 4; slot++) {
            super.setItem(ARMOR_START_SLOT + slot, inventory.getArmorStack(slot));
        }

        super.setItem(OFFHAND_SLOT, inventory.offhandItem());
        super.setItem(EXPERIENCE_DISPLAY_SLOT, createExperienceDisplay());
        super.setItem(RESTORE_BUTTON_SLOT, createRestoreButton());
        // Each reload re-arms the restore button, even after an earlier restore has disarmed it.
        this.restoreButtonActive = true;

        this.loadingContents = false;
        super.setChanged();
    }

    /**
     * The new inventory is built only from slots 0–40, so the experience bottle and the emerald
     * button are never stored in the grave. The old inventory is kept so the audit can compare the
     * two.
     */
    private void saveToGrave() {
        final GraveInventory previous = this.grave.inventory();
        final GraveInventory updated = new GraveInventory();

        for (int slot = MAIN_START_SLOT; slot <= MAIN_END_SLOT; slot++) {
            updated.setMainStack(slot, getItem(slot));
        }

        for (int slot = 0; slot < 4; slot++) {
            updated.setArmorStack(slot, getItem(ARMOR_START_SLOT + slot));
        }

        updated.setOffhandItem(getItem(OFFHAND_SLOT));
        this.grave.replaceInventory(updated);
        this.grave.markPartiallyRecovered();
        this.savedData.updateGrave(this.grave);

        // An empty grave is only logged here; the menu stays open until the player closes it.
        if (!this.grave.hasRecoverableContents()) {
            KronentrollsGraves.LOGGER.info(
                    "GRAVE_MENU_EMPTY_WAITING_FOR_CLOSE grave={} owner={} menu remains open until close",
                    this.grave.graveId(),
                    this.grave.ownerName());
        }

        auditRemovedItems(previous, updated);
        // ensureInformationItems sets loadingContents and calls super.setChanged, so rewriting the
        // display slots does not run this save again.
        ensureInformationItems();
    }

    private void auditRemovedItems(final GraveInventory previous, final GraveInventory updated) {
        // 36 matches the main slot count, so each main index is compared with the same index in
        // the updated inventory.
        for (int slot = 0; slot < 36; slot++) {
            auditDifference(previous.getMainStack(slot), updated.getMainStack(slot), "MAIN_SLOT_" + slot);
        }

        for (int slot = 0; slot < 4; slot++) {
            auditDifference(previous.getArmorStack(slot), updated.getArmorStack(slot), "ARMOR_SLOT_" + slot);
        }

        auditDifference(previous.offhandItem(), updated.offhandItem(), "OFFHAND");
    }

    /**
     * Logs only decreases, using the slot label passed as method. For example, 64 stone becoming
     * 20 stone logs 44 stone, and 64 stone replaced by 10 dirt logs all 64 stone, because a
     * different item counts as nothing remaining.
     */
    private void auditDifference(final ItemStack previous,
                                 final ItemStack current,
                                 final String method) {
        if (previous == null || previous.isEmpty()) {
            return;
        }

        final int remainingSameStack =
                current != null
                        && !current.isEmpty()
                        && ItemStack.isSameItemSameComponents(previous, current)
                        ? current.getCount()
                        : 0;

        // A stack that grew, such as 10 becoming 16, gives max(0, -6) = 0, so nothing is logged.
        final int removedAmount = Math.max(0, previous.getCount() - remainingSameStack);

        if (removedAmount <= 0) {
            return;
        }

        // Copying the previous stack keeps its components, so the log names the exact item that
        // was taken.
        final ItemStack removed = previous.copy();
        removed.setCount(removedAmount);

        GraveAuditLogger.logItemTransfer(this.player, this.grave, removed, method);
    }

    private void activateRestoreButton() {
        if (!this.active
                || !this.restoreButtonActive
                || !this.savedData.contains(this.grave.graveId())) {
            return;
        }

        // Disabled while running so the action cannot be triggered again re-entrantly
        this.restoreButtonActive = false;

        // The finally block re-evaluates the button state even if the restore action throws.
        try {
            this.restoreAction.run();
        } finally {
            // The button is re-armed only if the grave still exists and still has contents, so a
            // restore that empties or removes the grave leaves the button disabled.
            if (this.active
                    && this.savedData.contains(this.grave.graveId())
                    && this.grave.hasRecoverableContents()) {
                this.restoreButtonActive = true;
                ensureInformationItems();
            }
        }
    }

    private void ensureInformationItems() {
        if (!this.active) {
            return;
        }

        this.loadingContents = true;
        super.setItem(EXPERIENCE_DISPLAY_SLOT, createExperienceDisplay());

        // While the button is disarmed, slot 49 is left untouched.
        if (this.restoreButtonActive) {
            super.setItem(RESTORE_BUTTON_SLOT, createRestoreButton());
        }

        this.loadingContents = false;
        super.setChanged();
    }

    /**
     * Negative stored points are clamped to 0 before the level math. The lore lines list the
     * points, then the level with its percent, then the progress toward the next level, then a
     * click hint, each localized for the viewing player.
     */
    private ItemStack createExperienceDisplay() {
        final int points = Math.max(0, this.grave.storedExperiencePoints());
        final ExperienceCalculator.ExperienceLevelProgress progress =
                ExperienceCalculator.calculateLevelProgress(points);

        final ItemStack display = new ItemStack(Items.EXPERIENCE_BOTTLE, 1);

        display.set(
                DataComponents.CUSTOM_NAME,
                PlayerLanguageService.message(this.player, "menu.experience.name")
        );

        display.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        PlayerLanguageService.message(this.player, "menu.experience.points", points),
                        PlayerLanguageService.message(
                                this.player,
                                "menu.experience.level",
                                progress.level(),
                                progress.progressPercent()
                        ),
                        PlayerLanguageService.message(
                                this.player,
                                "menu.experience.progress",
                                progress.progressExperience(),
                                progress.experienceForNextLevel()
                        ),
                        PlayerLanguageService.message(this.player, "menu.experience.click")
                ))
        );

        return display;
    }

    private ItemStack createRestoreButton() {
        final ItemStack button = new ItemStack(Items.EMERALD, 1);

        button.set(
                DataComponents.CUSTOM_NAME,
                PlayerLanguageService.message(this.player, "menu.restore.name")
        );

        button.set(
                DataComponents.LORE,
                new ItemLore(List.of(
                        PlayerLanguageService.message(this.player, "menu.restore.description")
                ))
        );

        return button;
    }

    /**
     * Returns true for any non-empty emerald stack, whatever its name or lore.
     */
    public static boolean isRestoreButton(final ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.getItem() == Items.EMERALD;
    }

    /**
     * Covers 0..40 inclusive: 36 main slots, 4 armor slots and the offhand, for 41 slots in total.
     */
    private static boolean isGraveContentSlot(final int slot) {
        return slot >= MAIN_START_SLOT && slot <= OFFHAND_SLOT;
    }

    /**
     * Both null and empty stacks become ItemStack.EMPTY, so the container never stores null.
     */
    private static ItemStack safeCopy(final ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }
}
