/*
 * Checks GraveInventoryTransfer.restoreToOriginalSlots with five scenarios, each built on a new
 * pair of empty GraveInventory objects, so no scenario depends on an earlier one. The items are
 * placed into source, and sometimes into target, with the setters; then the transfer is called and
 * its GraveTransferResult is checked. Each scenario then checks where the stacks ended up in
 * target, what is left in source, and the result's counters. Together they cover restoring to the
 * same slot, merging equal items, falling back to another slot when the original slot holds
 * something else, armor and offhand, and a full target that takes nothing.
 */
package de.elvebex.kronentrollsgraves.transfer;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Self-tests for transferring a grave snapshot into a player inventory without
 * creating item duplicates.
 */
public final class GraveInventoryTransferSelfTest {
    private GraveInventoryTransferSelfTest() {
    }

    /**
     * The tests run in order and the first failed require throws out of run, so the success
     * message is logged only when all five scenarios pass.
     */
    public static void run() {
        testExactSlotRestoration();
        testMergingAtOriginalSlot();
        testOccupiedOriginalSlot();
        testArmorAndOffhandRestoration();
        testPartialRestorationWhenFull();

        KronentrollsGraves.LOGGER.info(
                "Grave inventory transfer self-test completed successfully."
        );
    }

    private static void testExactSlotRestoration() {
        GraveInventory source = new GraveInventory();
        GraveInventory target = new GraveInventory();

        // Slots 8 and 17 are not next to each other, so a transfer that only filled the next free
        // slot would not place both stacks at these indices.
        source.setMainStack(8, new ItemStack(Items.DIAMOND_PICKAXE, 1));
        source.setMainStack(17, new ItemStack(Items.GOLDEN_APPLE, 5));

        GraveTransferResult result = GraveInventoryTransfer
                .restoreToOriginalSlots(source, target);

        require(
                target.getMainStack(8).getItem() == Items.DIAMOND_PICKAXE,
                "Die Spitzhacke wurde nicht in Slot 8 wiederhergestellt."
        );

        require(
                target.getMainStack(17).getItem() == Items.GOLDEN_APPLE,
                "Die goldenen Äpfel wurden nicht in Slot 17 wiederhergestellt."
        );

        require(
                result.everythingTransferred(),
                "Die slotgenaue Wiederherstellung muss vollständig erfolgreich sein."
        );

        // Besides the copies in target, the transfer must also take the moved stacks out of
        // source; a leftover stack here would mean the items were duplicated.
        require(
                source.isEmpty(),
                "Nach vollständiger Wiederherstellung muss das Quellinventar leer sein."
        );
    }

    private static void testMergingAtOriginalSlot() {
        GraveInventory source = new GraveInventory();
        GraveInventory target = new GraveInventory();

        source.setMainStack(0, new ItemStack(Items.DIAMOND, 32));
        target.setMainStack(0, new ItemStack(Items.DIAMOND, 10));

        GraveTransferResult result = GraveInventoryTransfer
                .restoreToOriginalSlots(source, target);

        // Same item in the same slot: 10 already present plus 32 from the grave gives 42 in slot
        // 0, which fits in a diamond stack of at most 64.
        require(
                target.getMainStack(0).getCount() == 42,
                "Identische Diamantstacks wurden nicht korrekt zusammengeführt."
        );

        // Only the 32 diamonds that came from the grave count as moved; the 10 that target already
        // held are not included.
        require(
                result.transferredItemCount() == 32,
                "Es müssen 32 Diamanten übertragen werden."
        );

        require(
                source.isEmpty(),
                "Der Diamantstack muss vollständig aus dem Grab entfernt werden."
        );
    }

    private static void testOccupiedOriginalSlot() {
        GraveInventory source = new GraveInventory();
        GraveInventory target = new GraveInventory();

        source.setMainStack(4, new ItemStack(Items.DIAMOND, 12));
        // Target slot 4 holds a different item (dirt), so the diamonds cannot merge there and must
        // go to another slot without replacing the dirt.
        target.setMainStack(4, new ItemStack(Items.DIRT, 64));

        GraveTransferResult result = GraveInventoryTransfer
                .restoreToOriginalSlots(source, target);

        require(
                target.getMainStack(4).getItem() == Items.DIRT,
                "Der belegte ursprüngliche Slot darf nicht überschrieben werden."
        );

        // Slot 0 is expected because it is the lowest empty main slot in target, so this also
        // checks the order in which a fallback slot is chosen.
        require(
                target.getMainStack(0).getItem() == Items.DIAMOND,
                "Die Diamanten müssen in einen freien Ersatzslot gelegt werden."
        );

        require(
                target.getMainStack(0).getCount() == 12,
                "Der Ersatzslot muss alle 12 Diamanten enthalten."
        );

        require(
                result.everythingTransferred(),
                "Die Übertragung in einen Ersatzslot muss vollständig möglich sein."
        );
    }

    private static void testArmorAndOffhandRestoration() {
        GraveInventory source = new GraveInventory();
        GraveInventory target = new GraveInventory();

        // Armor indices 0 and 3 take boots and a helmet here, so the test checks that each piece
        // returns to its own index and is not moved to the main inventory.
        source.setArmorStack(0, new ItemStack(Items.DIAMOND_BOOTS, 1));
        source.setArmorStack(3, new ItemStack(Items.DIAMOND_HELMET, 1));
        source.setOffhandItem(new ItemStack(Items.SHIELD, 1));

        GraveTransferResult result = GraveInventoryTransfer
                .restoreToOriginalSlots(source, target);

        require(
                target.getArmorStack(0).getItem() == Items.DIAMOND_BOOTS,
                "Die Stiefel wurden nicht in den ursprünglichen Rüstungsslot gelegt."
        );

        require(
                target.getArmorStack(3).getItem() == Items.DIAMOND_HELMET,
                "Der Helm wurde nicht in den ursprünglichen Rüstungsslot gelegt."
        );

        require(
                target.offhandItem().getItem() == Items.SHIELD,
                "Das Schild wurde nicht in die Nebenhand gelegt."
        );

        require(
                result.everythingTransferred(),
                "Rüstung und Nebenhand müssen vollständig übertragen werden."
        );
    }

    private static void testPartialRestorationWhenFull() {
        GraveInventory source = new GraveInventory();
        GraveInventory target = new GraveInventory();

        // After this, all 36 main slots hold full dirt stacks, and armor slot 0 gets iron boots
        // below, so no slot that the grave items need is free.
        fillMainInventoryWithDirt(target);

        source.setMainStack(10, new ItemStack(Items.DIAMOND, 20));
        source.setArmorStack(0, new ItemStack(Items.DIAMOND_BOOTS, 1));

        target.setArmorStack(0, new ItemStack(Items.IRON_BOOTS, 1));

        GraveTransferResult result = GraveInventoryTransfer
                .restoreToOriginalSlots(source, target);

        require(
                target.getArmorStack(0).getItem() == Items.IRON_BOOTS,
                "Vorhandene Eisenstiefel dürfen nicht überschrieben werden."
        );

        // The diamond boots cannot go into armor slot 0 and cannot fall back to the main inventory
        // either, so they must stay in the grave at their original index.
        require(
                source.getArmorStack(0).getItem() == Items.DIAMOND_BOOTS,
                "Nicht übertragbare Diamantstiefel müssen im Grab verbleiben."
        );

        require(
                source.getMainStack(10).getItem() == Items.DIAMOND,
                "Nicht übertragbare Diamanten müssen im Grab verbleiben."
        );

        require(
                result.transferredNothing(),
                "Bei vollständig belegtem Zielinventar darf kein Item übertragen werden."
        );

        // Counted as items, not stacks: 20 diamonds plus 1 pair of boots left in source gives 21.
        require(
                result.remainingItemCount() == 21,
                "Im Grab müssen 20 Diamanten und 1 Paar Stiefel verbleiben."
        );
    }

    /**
     * Fills the 36 main slots, indices 0 to 35, each with a stack of 64, so a GraveInventory has
     * no room for new items or for merging.
     */
    private static void fillMainInventoryWithDirt(GraveInventory inventory) {
        for (int slot = 0; slot < 36; slot++) {
            inventory.setMainStack(slot, new ItemStack(Items.DIRT, 64));
        }
    }

    /**
     * Throws on the first failed condition; the prefix makes it clear in the log that a failure
     * came from this transfer test and not from the storage test.
     */
    private static void require(boolean condition, String failureMessage) {
        if (!condition) {
            throw new IllegalStateException(
                    "Grabinventar-Übertragungstest fehlgeschlagen: " + failureMessage
            );
        }
    }
}
