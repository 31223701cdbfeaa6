// Stand-in for Minecraft's ChestMenu (net.minecraft.world.inventory), written for this mod's tests and example; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** rows*9 container slots, then the player's main inventory (9-35) and hotbar (0-8). */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> menuType, int containerId, Inventory playerInventory, Container container, int rows) {
        super(menuType, containerId);
        if (container.getContainerSize() < rows * 9) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than " + rows * 9);
        }
        this.container = container;
        this.rows = rows;
        for (int slot = 0; slot < rows * 9; slot++) {
            addSlot(new Slot(container, slot, 0, 0));
        }
        for (int slot = Inventory.SELECTION_SIZE; slot < Inventory.INVENTORY_SIZE; slot++) {
            addSlot(new Slot(playerInventory, slot, 0, 0));
        }
        for (int slot = 0; slot < Inventory.SELECTION_SIZE; slot++) {
            addSlot(new Slot(playerInventory, slot, 0, 0));
        }
    }

    /** A container slot's stack goes to the player slots (from the hotbar end), a player stack into the container. */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= slots.size() || !slots.get(slotIndex).hasItem()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int containerSlots = rows * 9;
        boolean moved = slotIndex < containerSlots
                ? moveItemStackTo(stack, containerSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, containerSlots, false);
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
        return container.stillValid(player);
    }
}
