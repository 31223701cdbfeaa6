/*
 * Turns a player inventory into a saveable snapshot of its non-empty slots and rebuilds an
 * inventory from that snapshot. fromInventory walks the main list, the armor list and the offhand
 * stack, and keeps each non-empty stack together with its slot index. toInventory writes those
 * stacks back into a new GraveInventory. The canonical constructor copies each list and rejects
 * slots that are out of range or appear twice. Every instance, including decoded ones, therefore
 * keeps to 36 main, 4 armor and 1 offhand slot.
 */
package de.elvebex.kronentrollsgraves.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.elvebex.kronentrollsgraves.grave.GraveInventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Getrennte Persistenzstruktur für ein vollständiges Spielerinventar.
 */
public record StoredGraveInventory(
    List<StoredGraveItem> mainItems,
    List<StoredGraveItem> armorItems,
    List<StoredGraveItem> offhandItems
) {
    /**
     * Each list is optional and defaults to empty, so data that lacks a key still decodes. Decoded
     * lists still pass through the constructor's slot checks, which throw on bad data.
     */
    public static final Codec<StoredGraveInventory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        GraveItemCodecs.STORED_GRAVE_ITEM_LIST_CODEC.optionalFieldOf("main_items", List.of()).forGetter(StoredGraveInventory::mainItems),
        GraveItemCodecs.STORED_GRAVE_ITEM_LIST_CODEC.optionalFieldOf("armor_items", List.of()).forGetter(StoredGraveInventory::armorItems),
        GraveItemCodecs.STORED_GRAVE_ITEM_LIST_CODEC.optionalFieldOf("offhand_items", List.of()).forGetter(StoredGraveInventory::offhandItems)
    ).apply(instance, StoredGraveInventory::new));

    public StoredGraveInventory {
        // A null list becomes an empty one. Otherwise List.copyOf takes an immutable copy, so
        // later changes to the caller's list do not reach this record.
        mainItems = copyList(mainItems);
        armorItems = copyList(armorItems);
        offhandItems = copyList(offhandItems);

        validateSlots(mainItems, 36, "Hauptinventar");
        validateSlots(armorItems, 4, "Rüstungsinventar");
        validateSlots(offhandItems, 1, "Nebenhandinventar");
    }

    public static StoredGraveInventory empty() {
        return new StoredGraveInventory(List.of(), List.of(), List.of());
    }

    public static StoredGraveInventory fromInventory(GraveInventory inventory) {
        if (inventory == null) {
            return empty();
        }

        List<StoredGraveItem> mainItems = collectNonEmptyItems(inventory.mainInventory());
        List<StoredGraveItem> armorItems = collectNonEmptyItems(inventory.armorInventory());

        List<StoredGraveItem> offhandItems = new ArrayList<>();

        ItemStack offhandStack = inventory.offhandItem();

        // The offhand has a single slot, so any offhand stack is stored as slot 0.
        if (!offhandStack.isEmpty()) {
            offhandItems.add(new StoredGraveItem(0, offhandStack));
        }

        return new StoredGraveInventory(
            mainItems,
            armorItems,
            offhandItems
        );
    }

    public GraveInventory toInventory() {
        GraveInventory inventory = new GraveInventory();

        for (StoredGraveItem item : mainItems) {
            inventory.setMainStack(item.slot(), item.stack());
        }

        for (StoredGraveItem item : armorItems) {
            inventory.setArmorStack(item.slot(), item.stack());
        }

        // Only the first offhand entry is read. Validation allows at most one, because slot 0 is
        // the only legal offhand slot and it cannot repeat.
        if (!offhandItems.isEmpty()) {
            inventory.setOffhandItem(offhandItems.getFirst().stack());
        }

        return inventory;
    }

    @Override
    public List<StoredGraveItem> mainItems() {
        // The stored lists are already immutable, and each element copies its stack on read, so
        // callers cannot change this record through the returned list.
        return List.copyOf(mainItems);
    }

    @Override
    public List<StoredGraveItem> armorItems() {
        return List.copyOf(armorItems);
    }

    @Override
    public List<StoredGraveItem> offhandItems() {
        return List.copyOf(offhandItems);
    }

    /**
     * Counts occupied slots, not items: one stack of 64 counts as 1.
     */
    public int countNonEmptyStacks() {
        return mainItems.size()
            + armorItems.size()
            + offhandItems.size();
    }

    /**
     * Adds up the stack sizes in all three lists. For example, 64 torches in the main inventory
     * plus one helmet gives 65.
     */
    public int countAllItems() {
        return countItems(mainItems)
            + countItems(armorItems)
            + countItems(offhandItems);
    }

    private static List<StoredGraveItem> collectNonEmptyItems(List<ItemStack> inventory) {
        List<StoredGraveItem> result = new ArrayList<>();

        // The loop index becomes the stored slot, so each stack returns to its original position
        // in toInventory.
        for (int slot = 0; slot < inventory.size(); slot++) {
            ItemStack stack = inventory.get(slot);

            if (!stack.isEmpty()) {
                result.add(new StoredGraveItem(slot, stack));
            }
        }

        return result;
    }

    private static List<StoredGraveItem> copyList(List<StoredGraveItem> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }

        return List.copyOf(source);
    }

    private static void validateSlots(
        List<StoredGraveItem> items,
        int inventorySize,
        String inventoryName
    ) {
        Set<Integer> occupiedSlots = new HashSet<>();

        for (StoredGraveItem item : items) {
            // Only the upper bound is checked here, because StoredGraveItem already rejects
            // negative slots. For the armor list, a size of 4 allows slots 0 to 3.
            if (item.slot() >= inventorySize) {
                throw new IllegalArgumentException(
                    "Ungültiger Platz " + item.slot()
                        + " im " + inventoryName
                        + ". Erlaubt sind 0 bis " + (inventorySize - 1) + "."
                );
            }

            // Set.add returns false for a slot already seen, which catches duplicates such as two
            // entries for slot 5.
            if (!occupiedSlots.add(item.slot())) {
                throw new IllegalArgumentException(
                    "Der Platz " + item.slot()
                        + " kommt im " + inventoryName
                        + " mehrfach vor."
                );
            }
        }
    }

    private static int countItems(List<StoredGraveItem> items) {
        int count = 0;

        for (StoredGraveItem item : items) {
            count += item.itemCount();
        }

        return count;
    }
}
