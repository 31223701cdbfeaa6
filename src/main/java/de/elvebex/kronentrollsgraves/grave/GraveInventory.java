package de.elvebex.kronentrollsgraves.grave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Neutraler Snapshot eines Spielerinventars: 36 Hauptplätze (0 bis 8 ist die Hotbar),
 * 4 Rüstungsplätze (0 = Füße bis 3 = Kopf) und die Nebenhand.
 *
 * <p>Stacks are copied on the way in and out, and an empty slot always holds ItemStack.EMPTY,
 * never null.</p>
 */
public final class GraveInventory {
    private final ItemStack[] mainStacks = new ItemStack[36];
    private final ItemStack[] armorStacks = new ItemStack[4];
    private ItemStack offhandStack = ItemStack.EMPTY;

    public GraveInventory() {
        clear();
    }

    public GraveInventory copy() {
        GraveInventory copy = new GraveInventory();
        for (int slot = 0; slot < mainStacks.length; slot++) {
            copy.setMainStack(slot, mainStacks[slot]);
        }
        for (int slot = 0; slot < armorStacks.length; slot++) {
            copy.setArmorStack(slot, armorStacks[slot]);
        }
        copy.setOffhandItem(offhandStack);
        return copy;
    }

    public void clear() {
        Arrays.fill(mainStacks, ItemStack.EMPTY);
        Arrays.fill(armorStacks, ItemStack.EMPTY);
        offhandStack = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return countNonEmptyStacks() == 0;
    }

    /**
     * Counts items, not slots; 64 arrows count as 64 here but as 1 in countNonEmptyStacks.
     */
    public int countAllItems() {
        int count = offhandStack.getCount();
        for (ItemStack stack : mainStacks) {
            count += stack.getCount();
        }
        for (ItemStack stack : armorStacks) {
            count += stack.getCount();
        }
        return count;
    }

    public int countNonEmptyStacks() {
        int count = offhandStack.isEmpty() ? 0 : 1;
        for (ItemStack stack : mainStacks) {
            count += stack.isEmpty() ? 0 : 1;
        }
        for (ItemStack stack : armorStacks) {
            count += stack.isEmpty() ? 0 : 1;
        }
        return count;
    }

    public ItemStack getMainStack(int slot) {
        return mainStacks[checkSlot(slot, mainStacks.length)].copy();
    }

    public void setMainStack(int slot, ItemStack stack) {
        mainStacks[checkSlot(slot, mainStacks.length)] = copyOf(stack);
    }

    public ItemStack getArmorStack(int slot) {
        return armorStacks[checkSlot(slot, armorStacks.length)].copy();
    }

    public void setArmorStack(int slot, ItemStack stack) {
        armorStacks[checkSlot(slot, armorStacks.length)] = copyOf(stack);
    }

    /**
     * Returns the removed stack and leaves the slot empty.
     */
    public ItemStack removeArmorStack(int slot) {
        ItemStack removed = getArmorStack(slot);
        armorStacks[slot] = ItemStack.EMPTY;
        return removed;
    }

    public ItemStack offhandItem() {
        return offhandStack.copy();
    }

    public void setOffhandItem(ItemStack stack) {
        offhandStack = copyOf(stack);
    }

    /**
     * All 36 slots in order, empty ones included, so the list index is the slot number.
     */
    public List<ItemStack> mainInventory() {
        return copyList(mainStacks);
    }

    /**
     * All 4 armor slots in order, from feet (0) to head (3).
     */
    public List<ItemStack> armorInventory() {
        return copyList(armorStacks);
    }

    private static List<ItemStack> copyList(ItemStack[] stacks) {
        List<ItemStack> result = new ArrayList<>(stacks.length);
        for (ItemStack stack : stacks) {
            result.add(stack.copy());
        }
        return Collections.unmodifiableList(result);
    }

    private static ItemStack copyOf(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    private static int checkSlot(int slot, int size) {
        if (slot < 0 || slot >= size) {
            throw new IllegalArgumentException("Ungültiger Inventarplatz " + slot + ". Erlaubt sind 0 bis " + (size - 1) + ".");
        }
        return slot;
    }

    @Override
    public String toString() {
        return "GraveInventory{stacks=" + countNonEmptyStacks() + ", items=" + countAllItems() + '}';
    }
}
