package de.elvebex.kronentrollsgraves.transfer;

import de.elvebex.kronentrollsgraves.grave.GraveInventory;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Stellt die Laufzeitbrücke zwischen Minecraft-Inventaren und neutralen Grab-Snapshots dar.
 *
 * <p>Es wird ausschließlich das reguläre Spielerinventar inklusive Rüstung und Offhand
 * verwendet.</p>
 */

public final class PlayerInventoryAdapter {
    private PlayerInventoryAdapter() {
    }

    /**
     * Erstellt einen neutralen Snapshot aller aktuell unterstützten Spielerinventarslots.
     *
     * @param player der beobachtete Spieler
     * @return vollständiger Inventar-Snapshot
     */

    public static GraveInventory snapshot(ServerPlayer player) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");

        GraveInventory snapshot = new GraveInventory();
        Inventory playerInventory = player.getInventory();

        // Slots 0 to 35 are the main inventory including the hotbar. Armor and offhand are read
        // separately through EquipmentSlot.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            snapshot.setMainStack(slot, playerInventory.getItem(slot));
        }

        // The armor indices 0 to 3 follow the order FEET, LEGS, CHEST, HEAD. apply must use the
        // same order, or armor ends up in the wrong slots.
        snapshot.setArmorStack(0, player.getItemBySlot(EquipmentSlot.FEET));
        snapshot.setArmorStack(1, player.getItemBySlot(EquipmentSlot.LEGS));
        snapshot.setArmorStack(2, player.getItemBySlot(EquipmentSlot.CHEST));
        snapshot.setArmorStack(3, player.getItemBySlot(EquipmentSlot.HEAD));
        snapshot.setOffhandItem(player.getItemBySlot(EquipmentSlot.OFFHAND));

        return snapshot;
    }

    /**
     * Setzt exakt den gespeicherten Inventarzustand auf dem Spieler um.
     *
     * @param player Zielspieler
     * @param inventory anzuwendender Snapshot
     */

    public static void apply(ServerPlayer player, GraveInventory inventory) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        Objects.requireNonNull(inventory, "Das anzuwendende Inventar darf nicht null sein.");

        Inventory playerInventory = player.getInventory();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            playerInventory.setItem(slot, inventory.getMainStack(slot));
        }

        player.setItemSlot(EquipmentSlot.FEET, inventory.getArmorStack(0));
        player.setItemSlot(EquipmentSlot.LEGS, inventory.getArmorStack(1));
        player.setItemSlot(EquipmentSlot.CHEST, inventory.getArmorStack(2));
        player.setItemSlot(EquipmentSlot.HEAD, inventory.getArmorStack(3));
        player.setItemSlot(EquipmentSlot.OFFHAND, inventory.offhandItem());
        // Without marking the inventory changed and broadcasting, the client would not see the new
        // slots until the next update.
        synchronize(player);
    }

    /**
     * Entfernt alle aktuell unterstützten Inventaritems vom Spieler.
     *
     * @param player Zielspieler
     */

    public static void clear(ServerPlayer player) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        // An empty GraveInventory overwrites every supported slot with its empty value.
        apply(player, new GraveInventory());
    }

    /**
     * Überträgt einen Grab-Snapshot in die ursprünglichen Slots des Spielerinventars.
     *
     * @param player Zielspieler
     * @param graveInventory Quellinventar des Grabes; enthält nach dem Aufruf nur verbleibende Items
     * @return Transferzusammenfassung
     */

    public static GraveTransferResult restore(ServerPlayer player, GraveInventory graveInventory) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        Objects.requireNonNull(graveInventory, "Das Grabinventar darf nicht null sein.");

        // The transfer works on a snapshot. The real player inventory changes only through apply,
        // and only if something actually moved.
        GraveInventory playerInventory = snapshot(player);
        GraveTransferResult result = GraveInventoryTransfer.restoreToOriginalSlots(
                graveInventory,
                playerInventory
        );
        if (result.transferredAnything()) {
            apply(player, playerInventory);
        }
        return result;
    }

    /**
     * Vergleicht das tatsächliche Laufzeitinventar streng mit einem gespeicherten Template.
     *
     * @param player beobachteter Spieler
     * @param expectedInventory erwarteter Snapshot
     * @return {@code true}, wenn alle unterstützten Slots identisch sind
     */

    public static boolean hasSameContents(ServerPlayer player, GraveInventory expectedInventory) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        Objects.requireNonNull(expectedInventory, "Das erwartete Inventar darf nicht null sein.");

        GraveInventory actualInventory = snapshot(player);
        for (int slot = 0; slot < 36; slot++) {
            if (!areStacksExactlyEqual(actualInventory.getMainStack(slot), expectedInventory.getMainStack(slot))) {
                return false;
            }
        }

        for (int slot = 0; slot < 4; slot++) {
            if (!areStacksExactlyEqual(actualInventory.getArmorStack(slot), expectedInventory.getArmorStack(slot))) {
                return false;
            }
        }

        return areStacksExactlyEqual(actualInventory.offhandItem(), expectedInventory.offhandItem());
    }

    private static boolean areStacksExactlyEqual(ItemStack first, ItemStack second) {
        boolean firstEmpty = first == null || first.isEmpty();
        boolean secondEmpty = second == null || second.isEmpty();
        // Null and empty stacks count as equal to each other. A non-empty stack never equals an
        // empty one.
        if (firstEmpty || secondEmpty) {
            return firstEmpty == secondEmpty;
        }
        // Item, components and count must all match. A stack with 63 items is not equal to one
        // with 64 of the same item.
        return first.getCount() == second.getCount() && ItemStack.isSameItemSameComponents(first, second);
    }

    private static void synchronize(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }
}
