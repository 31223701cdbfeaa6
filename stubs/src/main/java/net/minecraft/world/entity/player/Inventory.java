// Stand-in for Minecraft's player Inventory (net.minecraft.world.entity.player), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 41 slots: 0-35 main (0-8 hotbar), 36-39 armor FEET, LEGS, CHEST, HEAD, 40 offhand. */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) {
            throw new IllegalArgumentException("Invalid selected slot " + slot);
        }
        this.selected = slot;
    }

    /** Merges into matching main slots, then fills empty ones; the stack shrinks by what fit. True if all fit. */
    public boolean add(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // Scans slots 0-35 in order; the real inventory first tries the selected slot and the
        // offhand when merging.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack present = items[slot];
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), Math.min(getMaxStackSize(), present.getMaxStackSize()) - present.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items[slot].isEmpty()) {
                items[slot] = stack.split(Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize())));
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    public ClientboundSetPlayerInventoryPacket createInventoryUpdatePacket(int slot) {
        return new ClientboundSetPlayerInventoryPacket(slot, getItem(slot).copy());
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (!stack.isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        setChanged();
    }

    /**
     * Does nothing; the real inventory counts changes here.
     */
    @Override
    public void setChanged() {
    }

    /**
     * Ignores the argument; the real inventory also requires the given player to be within reach
     * of the owner.
     */
    @Override
    public boolean stillValid(Player player) {
        return !this.player.isRemoved();
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
