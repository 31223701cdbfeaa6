// Stand-in for Minecraft's InventoryMenu (net.minecraft.world.inventory), written for this mod's tests and example; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: armor (0-3, head first), main (4-30), hotbar (31-39), offhand (40). */
public class InventoryMenu extends AbstractContainerMenu {
    private static final int MAIN_START = 4;
    private static final int HOTBAR_START = 31;
    private static final int OFFHAND = 40;

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int slot = 9; slot < 36; slot++) {
            addSlot(new Slot(inventory, slot, 8 + slot % 9 * 18, 84 + (slot / 9 - 1) * 18));
        }
        for (int slot = 0; slot < 9; slot++) {
            addSlot(new Slot(inventory, slot, 8 + slot * 18, 142));
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** Armor and offhand go to main/hotbar, main to hotbar, hotbar to main. */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size() || !slots.get(slotIndex).hasItem()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved;
        if (slotIndex < MAIN_START || slotIndex == OFFHAND) {
            moved = moveItemStackTo(stack, MAIN_START, OFFHAND, false);
        } else if (slotIndex < HOTBAR_START) {
            moved = moveItemStackTo(stack, HOTBAR_START, OFFHAND, false);
        } else {
            moved = moveItemStackTo(stack, MAIN_START, HOTBAR_START, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
