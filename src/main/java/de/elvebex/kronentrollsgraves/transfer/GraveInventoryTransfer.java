/*
 * Moves every stack that can be placed from a grave inventory into a target inventory, and leaves
 * only the leftovers in the source. Both inventories are changed in place. restoreToOriginalSlots
 * runs three phases in a fixed order: armor, offhand, then the 36 main slots. Each phase first
 * tries the matching slot. Armor and offhand overflow goes into the main inventory, while
 * main-slot leftovers are handled in a second pass. All stack arithmetic happens in
 * calculateTransfer on copies, and its results are written back only through the inventory
 * setters.
 */
package de.elvebex.kronentrollsgraves.transfer;

import de.elvebex.kronentrollsgraves.grave.GraveInventory;

import net.minecraft.world.item.ItemStack;

/**
 * Überträgt Gegenstände aus einem Grabinventar bevorzugt in ihre ursprünglichen Slots.
 *
 * <p>Identische Itemstacks dürfen gestapelt werden. Belegte Originalslots werden nicht
 * überschrieben; ihr Inhalt wird nur in freie Slots verschoben, die im Grabinventar
 * nicht belegt sind. Was nicht in den Originalslot passt, wird auf andere Slots verteilt.</p>
 */
public final class GraveInventoryTransfer {

    private GraveInventoryTransfer() {
    }

    /**
     * Computes the result from item and stack counts taken before and after the phases. Example:
     * the source holds 64 and 32 items in two stacks. The 64 move fully, and the 32 move 20 with
     * 12 left over. The result is 84 items and 1 stack transferred, 12 items and 1 stack
     * remaining, and not complete. Null for either argument throws IllegalArgumentException.
     */
    public static GraveTransferResult restoreToOriginalSlots(GraveInventory source, GraveInventory target) {
        if (source == null) {
            throw new IllegalArgumentException("Das Quellinventar darf nicht null sein.");
        }

        if (target == null) {
            throw new IllegalArgumentException("Das Zielinventar darf nicht null sein.");
        }

        // The counts must be taken before the phases run, because the phases mutate the source.
        int itemsBefore = source.countAllItems();
        int stacksBefore = source.countNonEmptyStacks();

        // Armor and offhand run first, so their overflow may land in empty main slots of the
        // target. The main pass then moves such a stack aside if a grave item needs that slot and
        // cannot stack with it.
        restoreArmor(source, target);
        restoreOffhand(source, target);
        restoreMainInventory(source, target);

        int remainingItems = source.countAllItems();
        int remainingStacks = source.countNonEmptyStacks();

        int transferredItems = itemsBefore - remainingItems;
        int transferredStacks = Math.max(0, stacksBefore - remainingStacks);

        return new GraveTransferResult(
                transferredItems,
                transferredStacks,
                remainingItems,
                remainingStacks,
                remainingItems == 0
        );
    }

    /**
     * Handles armor slots 0 to 3. Overflow goes to the main inventory with preferredSlot -1, which
     * skips the direct attempt and ignores no slot. Whatever still does not fit is written back
     * into the same armor slot.
     */
    private static void restoreArmor(GraveInventory source, GraveInventory target) {
        for (int slot = 0; slot < 4; slot++) {
            ItemStack sourceStack = source.getArmorStack(slot);

            if (sourceStack.isEmpty()) {
                continue;
            }

            ItemStack remainder = transferToPreferredArmorSlot(sourceStack, slot, target);

            if (remainder.isEmpty()) {
                source.removeArmorStack(slot);
            } else {
                remainder = transferToMainInventory(remainder, -1, target);
                source.setArmorStack(slot, remainder);
            }
        }
    }

    private static void restoreOffhand(GraveInventory source, GraveInventory target) {
        ItemStack sourceStack = source.offhandItem();

        if (sourceStack.isEmpty()) {
            return;
        }

        ItemStack remainder = transferToPreferredOffhand(sourceStack, target);

        if (!remainder.isEmpty()) {
            remainder = transferToMainInventory(remainder, -1, target);
        }

        // The remainder may be ItemStack.EMPTY, which clears the grave's offhand.
        source.setOffhandItem(remainder);
    }

    private static void restoreMainInventory(GraveInventory source, GraveInventory target) {
        // Marks every main slot that holds a grave item before anything moves. This keeps
        // relocated target stacks out of slots that a later grave item will still claim.
        boolean[] reservedOriginalSlots = collectReservedMainSlots(source);

        // Erster Durchlauf: Originalslot nach Möglichkeit freimachen und den Stack dorthin übertragen.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack sourceStack = source.getMainStack(slot);

            if (sourceStack.isEmpty()) {
                continue;
            }

            // If no free unreserved slot exists, the occupant stays put. transferToMainSlot then
            // changes nothing, and the stack is handled in the second pass.
            makeOriginalSlotAvailable(slot, sourceStack, target, reservedOriginalSlots);

            ItemStack remainder = transferToMainSlot(sourceStack, slot, target);
            // A partial move leaves the rest in the source slot. Example: 40 arrows onto 50 arrows
            // with a limit of 64 moves 14 and leaves 26 for the second pass.
            source.setMainStack(slot, remainder);
        }

        // Zweiter Durchlauf: Reste an identische Stacks anfügen, danach in freie Slots legen.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack remainder = source.getMainStack(slot);

            if (remainder.isEmpty()) {
                continue;
            }

            // The original slot is skipped here because the first pass has already filled it as
            // far as possible.
            remainder = mergeIntoMatchingMainStacks(remainder, slot, target);

            if (!remainder.isEmpty()) {
                // Empty slots are taken in order 0 to 35 without checking reservations, since
                // every reserved item has already had its first-pass attempt.
                remainder = placeIntoEmptyMainSlots(remainder, slot, target);
            }

            source.setMainStack(slot, remainder);
        }
    }

    /**
     * An entry is true where the source main slot is non-empty.
     */
    private static boolean[] collectReservedMainSlots(GraveInventory source) {
        boolean[] reserved = new boolean[36];

        for (int slot = 0; slot < 36; slot++) {
            reserved[slot] = !source.getMainStack(slot).isEmpty();
        }

        return reserved;
    }

    private static void makeOriginalSlotAvailable(
            int originalSlot,
            ItemStack originalStack,
            GraveInventory target,
            boolean[] reservedOriginalSlots
    ) {
        // Nothing is moved when the slot is empty or holds the same item with the same components,
        // because the grave stack can then stack onto it.
        ItemStack occupyingStack = target.getMainStack(originalSlot);

        if (occupyingStack.isEmpty() || canStacksMerge(originalStack, occupyingStack)) {
            return;
        }

        int relocationSlot = findRelocationSlot(originalSlot, target, reservedOriginalSlots);

        if (relocationSlot < 0) {
            return;
        }

        // The occupying stack object is moved as it is, and the original slot is then cleared.
        target.setMainStack(relocationSlot, occupyingStack);
        target.setMainStack(originalSlot, ItemStack.EMPTY);
    }

    /**
     * Returns the first empty slot that is neither the ignored slot nor reserved, or -1 if there
     * is none. Example: if slots 9 to 35 are all full or reserved and slot 0 is the ignored slot,
     * an empty unreserved slot 1 is returned.
     */
    private static int findRelocationSlot(
            int ignoredSlot,
            GraveInventory target,
            boolean[] reservedOriginalSlots
    ) {
        // Erst Nicht-Hotbar-Slots verwenden.
        for (int slot = 9; slot < 36; slot++) {
            if (slot != ignoredSlot && !reservedOriginalSlots[slot] && target.getMainStack(slot).isEmpty()) {
                return slot;
            }
        }

        // Hotbar nur als letzter Ersatzort verwenden.
        for (int slot = 0; slot < 9; slot++) {
            if (slot != ignoredSlot && !reservedOriginalSlots[slot] && target.getMainStack(slot).isEmpty()) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * When nothing changes, this returns a copy of the source stack, so the caller always gets a
     * stack it can store back into the source.
     */
    private static ItemStack transferToPreferredArmorSlot(
            ItemStack sourceStack,
            int armorSlot,
            GraveInventory target
    ) {
        ItemStack targetStack = target.getArmorStack(armorSlot);
        TransferOperation operation = calculateTransfer(sourceStack, targetStack);

        if (!operation.changed()) {
            return sourceStack.copy();
        }

        target.setArmorStack(armorSlot, operation.targetStack());
        return operation.sourceRemainder();
    }

    private static ItemStack transferToPreferredOffhand(
            ItemStack sourceStack,
            GraveInventory target
    ) {
        ItemStack targetStack = target.offhandItem();
        TransferOperation operation = calculateTransfer(sourceStack, targetStack);

        if (!operation.changed()) {
            return sourceStack.copy();
        }

        target.setOffhandItem(operation.targetStack());
        return operation.sourceRemainder();
    }

    /**
     * The direct attempt runs only for a preferred slot in 0 to 35. Merging into matching stacks
     * comes before using empty slots, so partial stacks fill up before new slots are taken.
     */
    private static ItemStack transferToMainInventory(
            ItemStack sourceStack,
            int preferredSlot,
            GraveInventory target
    ) {
        ItemStack remainder = sourceStack.copy();

        if (preferredSlot >= 0 && preferredSlot < 36) {
            remainder = transferToMainSlot(remainder, preferredSlot, target);
        }

        if (remainder.isEmpty()) {
            return ItemStack.EMPTY;
        }

        remainder = mergeIntoMatchingMainStacks(remainder, preferredSlot, target);

        if (remainder.isEmpty()) {
            return ItemStack.EMPTY;
        }

        return placeIntoEmptyMainSlots(remainder, preferredSlot, target);
    }

    private static ItemStack transferToMainSlot(
            ItemStack sourceStack,
            int targetSlot,
            GraveInventory target
    ) {
        ItemStack targetStack = target.getMainStack(targetSlot);
        TransferOperation operation = calculateTransfer(sourceStack, targetStack);

        // This is the case for a non-mergeable or full target. The target slot is left untouched.
        if (!operation.changed()) {
            return sourceStack.copy();
        }

        target.setMainStack(targetSlot, operation.targetStack());
        return operation.sourceRemainder();
    }

    /**
     * Tops up only slots holding the same item with the same components, going in order 0 to 35.
     * It returns EMPTY as soon as nothing is left.
     */
    private static ItemStack mergeIntoMatchingMainStacks(
            ItemStack sourceStack,
            int ignoredSlot,
            GraveInventory target
    ) {
        ItemStack remainder = sourceStack.copy();

        for (int slot = 0; slot < 36; slot++) {
            if (slot == ignoredSlot) {
                continue;
            }

            ItemStack targetStack = target.getMainStack(slot);

            if (targetStack.isEmpty() || !canStacksMerge(remainder, targetStack)) {
                continue;
            }

            TransferOperation operation = calculateTransfer(remainder, targetStack);

            if (!operation.changed()) {
                continue;
            }

            target.setMainStack(slot, operation.targetStack());
            remainder = operation.sourceRemainder();

            if (remainder.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }

        return remainder;
    }

    /**
     * Each empty slot receives at most one maximum-size stack. Example: 80 items with a limit of
     * 64 fill one slot with 64 and the next with 16.
     */
    private static ItemStack placeIntoEmptyMainSlots(
            ItemStack sourceStack,
            int ignoredSlot,
            GraveInventory target
    ) {
        ItemStack remainder = sourceStack.copy();

        for (int slot = 0; slot < 36; slot++) {
            if (slot == ignoredSlot || !target.getMainStack(slot).isEmpty()) {
                continue;
            }

            int amountToMove = Math.min(remainder.getCount(), remainder.getMaxStackSize());

            ItemStack movedStack = remainder.copy();
            movedStack.setCount(amountToMove);
            target.setMainStack(slot, movedStack);

            remainder.shrink(amountToMove);

            if (remainder.isEmpty()) {
                return ItemStack.EMPTY;
            }
        }

        return remainder;
    }

    /**
     * Handles four cases. An empty source gives no change. An empty target receives up to one
     * maximum-size stack. A stack that cannot merge gives no change. A mergeable target is filled
     * up to its limit. Both returned stacks are copies, and the inputs are never mutated.
     */
    private static TransferOperation calculateTransfer(ItemStack sourceStack, ItemStack targetStack) {
        if (sourceStack == null || sourceStack.isEmpty()) {
            return TransferOperation.unchanged(ItemStack.EMPTY, safeCopy(targetStack));
        }

        if (targetStack == null || targetStack.isEmpty()) {
            int amountToMove = Math.min(sourceStack.getCount(), sourceStack.getMaxStackSize());

            ItemStack movedStack = sourceStack.copy();
            movedStack.setCount(amountToMove);

            ItemStack remainder = sourceStack.copy();
            remainder.shrink(amountToMove);

            return TransferOperation.changed(remainder, movedStack);
        }

        if (!canStacksMerge(sourceStack, targetStack)) {
            return TransferOperation.unchanged(sourceStack, targetStack);
        }

        // Uses the smaller of the two limits. Example: with a limit of 64 and 50 in the target,
        // the space is 14, so a source of 40 gives a target of 64 and a remainder of 26.
        int maximumStackSize = Math.min(sourceStack.getMaxStackSize(), targetStack.getMaxStackSize());
        int availableSpace = maximumStackSize - targetStack.getCount();

        if (availableSpace <= 0) {
            return TransferOperation.unchanged(sourceStack, targetStack);
        }

        int amountToMove = Math.min(sourceStack.getCount(), availableSpace);

        if (amountToMove <= 0) {
            return TransferOperation.unchanged(sourceStack, targetStack);
        }

        ItemStack newTarget = targetStack.copy();
        newTarget.grow(amountToMove);

        ItemStack remainder = sourceStack.copy();
        remainder.shrink(amountToMove);

        return TransferOperation.changed(remainder, newTarget);
    }

    /**
     * Compares item type and data components but not the count. Null or empty stacks never merge.
     */
    private static boolean canStacksMerge(ItemStack first, ItemStack second) {
        return first != null
                && second != null
                && !first.isEmpty()
                && !second.isEmpty()
                && ItemStack.isSameItemSameComponents(first, second);
    }

    /**
     * Maps null or empty to the shared ItemStack.EMPTY, and copies any other stack.
     */
    private static ItemStack safeCopy(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                ? stack.copy()
                : ItemStack.EMPTY;
    }

    /**
     * Copies both stacks when constructed and again on every accessor call, so no caller ever
     * shares a stack held here. The changed flag tells callers whether to write targetStack back.
     */
    private record TransferOperation(
            ItemStack sourceRemainder,
            ItemStack targetStack,
            boolean changed
    ) {

        private TransferOperation {
            sourceRemainder = safeCopy(sourceRemainder);
            targetStack = safeCopy(targetStack);
        }

        private static TransferOperation changed(ItemStack sourceRemainder, ItemStack targetStack) {
            return new TransferOperation(sourceRemainder, targetStack, true);
        }

        private static TransferOperation unchanged(ItemStack sourceRemainder, ItemStack targetStack) {
            return new TransferOperation(sourceRemainder, targetStack, false);
        }

        public ItemStack sourceRemainder() {
            return safeCopy(sourceRemainder);
        }

        public ItemStack targetStack() {
            return safeCopy(targetStack);
        }
    }
}
