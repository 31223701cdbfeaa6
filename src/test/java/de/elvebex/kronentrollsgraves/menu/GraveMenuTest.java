/*
 * Drives the grave container menu through server-side clicks. A player uses the grave block,
 * receives a GraveContainerMenu, and clicked calls on item slots or on the restore button and
 * experience display slots take items, restore everything or restore only experience. Each test
 * checks the player's inventory and experience, the record in GraveSavedData, the grave block and
 * the chat. Access depends on ownership, public access and the permission level passed to join; a
 * sneaking level-2 player gets a view that refuses every click.
 */
package de.elvebex.kronentrollsgraves.menu;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class GraveMenuTest extends ModTestBase {
    /**
     * True only while the open menu is a grave menu; closing a menu makes containerMenu the
     * player's inventoryMenu again.
     */
    private static boolean inGraveMenu(ServerPlayer player) {
        return player.containerMenu instanceof GraveContainerMenu;
    }

    @Test
    void ownerTakesItemsAndTheEmptiedGraveIsRemovedOnClose() {
        ServerPlayer owner = join("MenuOwner", 0);
        owner.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        GraveRecord grave = die(owner);
        BlockPos pos = pos(grave);

        owner.useItemOn(pos, Direction.UP);
        assertTrue(inGraveMenu(owner));
        // Menu slot 3 shows the grave's main slot 3, so a pickup puts the five diamonds on the
        // cursor and clears them from the stored record at once.
        owner.containerMenu.clicked(3, 0, ClickType.PICKUP, owner);
        assertEquals(5, owner.containerMenu.getCarried().getCount());
        assertTrue(GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().inventory().isEmpty());
        assertTrue(graveBlockAt(pos), "removal waits for the close");

        // Closing hands the carried stack back to the player's inventory, and only then is the
        // empty grave removed.
        owner.closeContainer();
        assertEquals(5, countOf(owner, Items.DIAMOND));
        assertGraveGone(grave);
        assertTrue(chat(owner).contains("All contents were restored. The empty grave was removed."));
    }

    @Test
    void withRemovalDisabledTheEmptiedGraveStaysMarkedEmpty() {
        ServerPlayer owner = join("MenuKeepEmpty", 0);
        owner.getInventory().setItem(3, new ItemStack(Items.DIAMOND, 5));
        GraveRecord grave = die(owner);
        // The old value is put back in finally before the assertions run, so a failure inside
        // still leaves the config as it was.
        boolean before = GraveConfig.get().appearance.removeGraveWhenEmpty;
        GraveConfig.get().appearance.removeGraveWhenEmpty = false;
        try {
            owner.useItemOn(pos(grave), Direction.UP);
            owner.containerMenu.clicked(3, 0, ClickType.QUICK_MOVE, owner);
            owner.closeContainer();
        } finally {
            GraveConfig.get().appearance.removeGraveWhenEmpty = before;
        }
        assertEquals(5, countOf(owner, Items.DIAMOND));
        // With removal off, the emptied grave is kept and marked EMPTY.
        assertEquals(GraveStatus.EMPTY, GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().status());
        assertTrue(graveBlockAt(pos(grave)));
    }

    @Test
    void publicGraveOpensForAnyoneAndAStrangerIsRefused() {
        ServerPlayer owner = join("MenuPubOwner", 0);
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        GraveRecord grave = die(owner);
        ServerPlayer stranger = join("MenuStranger", 1);

        // A level-1 stranger is refused on a plain click and asked to request access, with the
        // grave number and owner named.
        stranger.useItemOn(pos(grave), Direction.UP);
        assertFalse(inGraveMenu(stranger));
        assertTrue(chat(stranger).contains("Do you want to request access to grave #1 from MenuPubOwner?"));
        // Clearing the messages makes the next check see only the reply to the sneaking click.
        stranger.getSystemMessages().clear();
        stranger.setShiftKeyDown(true);
        stranger.useItemOn(pos(grave), Direction.UP);
        assertFalse(inGraveMenu(stranger), "sneaking without inspect permission (level 1) neither opens nor restores");
        assertTrue(chat(stranger).contains("Do you want to request access"));
        assertEquals(2, grave.inventory().countAllItems());

        // The change is saved to the record before the next click, after which the same stranger
        // can open and take from the grave.
        grave.setPublicAccess(true);
        GraveSavedData.get(server).updateGrave(grave);
        stranger.setShiftKeyDown(false);
        stranger.useItemOn(pos(grave), Direction.UP);
        assertTrue(inGraveMenu(stranger));
        stranger.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, stranger);
        assertEquals(2, countOf(stranger, Items.DIAMOND));
    }

    @Test
    void restoreEverythingPutsItemsBackInTheirSlotsAndMovesTheOccupantAside() {
        // The grave will hold 5 diamonds, 3 golden apples, a helmet and a shield, 10 items, plus
        // 30 points. Dirt put in slot 2 after death then occupies the diamonds' old slot.
        ServerPlayer owner = join("MenuRestoreAll", 0);
        owner.getInventory().setItem(2, new ItemStack(Items.DIAMOND, 5));
        owner.getInventory().setItem(20, new ItemStack(Items.GOLDEN_APPLE, 3));
        owner.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        owner.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        owner.giveExperiencePoints(30);
        GraveRecord grave = die(owner);
        assertEquals(0, owner.totalExperience);
        owner.getInventory().setItem(2, new ItemStack(Items.DIRT, 1));

        owner.useItemOn(pos(grave), Direction.UP);
        // One pickup on the restore button restores items and experience, closes the menu and
        // removes the emptied grave.
        owner.containerMenu.clicked(GraveMenuContainer.RESTORE_BUTTON_SLOT, 0, ClickType.PICKUP, owner);

        assertTrue(owner.getInventory().getItem(2).is(Items.DIAMOND));
        assertEquals(5, owner.getInventory().getItem(2).getCount());
        // The diamonds take slot 2 back, and the dirt moves to slot 9 rather than to the empty
        // hotbar slots before it.
        assertTrue(owner.getInventory().getItem(9).is(Items.DIRT), "the occupant goes to the first free unreserved slot");
        assertTrue(owner.getInventory().getItem(20).is(Items.GOLDEN_APPLE));
        assertTrue(owner.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertTrue(owner.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD));
        assertEquals(30, owner.totalExperience);
        assertTrue(chat(owner).contains("Restoration complete: 10 items and 30 XP restored."));
        assertFalse(inGraveMenu(owner));
        assertGraveGone(grave);
    }

    @Test
    void restoreEverythingKeepsWhatDoesNotFitInTheGrave() {
        ServerPlayer owner = join("MenuRestoreFull", 0);
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        owner.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        owner.giveExperiencePoints(30);
        GraveRecord grave = die(owner);
        // Full stone stacks fill all 36 main slots after death; the head slot stays free, so the
        // helmet fits but the diamonds do not.
        for (int slot = 0; slot < 36; slot++) owner.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));

        owner.useItemOn(pos(grave), Direction.UP);
        // A shift-click on the restore button starts the same restore as a pickup.
        owner.containerMenu.clicked(GraveMenuContainer.RESTORE_BUTTON_SLOT, 0, ClickType.QUICK_MOVE, owner);

        assertTrue(owner.getItemBySlot(EquipmentSlot.HEAD).is(Items.DIAMOND_HELMET));
        assertEquals(30, owner.totalExperience);
        assertEquals(0, countOf(owner, Items.DIAMOND));
        // Only the helmet and the 30 points come back; the diamonds stay in main slot 0, stored
        // experience falls to zero, and the menu stays open showing them.
        assertTrue(chat(owner).contains("Partially restored: 1 items and 30 XP. 5 items remain safely stored in the grave."));
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(5, stored.inventory().getMainStack(0).getCount());
        assertEquals(0, stored.storedExperiencePoints());
        assertTrue(inGraveMenu(owner));
        assertTrue(owner.containerMenu.getSlot(0).getItem().is(Items.DIAMOND));
        assertTrue(graveBlockAt(pos(grave)));
    }

    @Test
    void restoreExperienceOnlyLeavesTheItems() {
        ServerPlayer owner = join("MenuRestoreXp", 0);
        owner.getInventory().setItem(4, new ItemStack(Items.DIAMOND, 5));
        owner.giveExperiencePoints(30);
        GraveRecord grave = die(owner);

        owner.useItemOn(pos(grave), Direction.UP);
        // A click on the experience display restores only the experience.
        owner.containerMenu.clicked(GraveMenuContainer.EXPERIENCE_DISPLAY_SLOT, 0, ClickType.PICKUP, owner);
        assertEquals(30, owner.totalExperience);
        assertTrue(chat(owner).contains("30 XP were restored."));
        assertEquals(0, countOf(owner, Items.DIAMOND));
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(0, stored.storedExperiencePoints());
        assertEquals(5, stored.inventory().countAllItems());

        // A second click finds zero stored points and changes nothing.
        owner.containerMenu.clicked(GraveMenuContainer.EXPERIENCE_DISPLAY_SLOT, 0, ClickType.PICKUP, owner);
        assertTrue(chat(owner).endsWith("No experience is stored in this grave."));
        assertEquals(30, owner.totalExperience);
    }

    @Test
    void inspectorSneakingGetsAReadOnlyViewThatRefusesBothButtonsAndTakes() {
        ServerPlayer owner = join("MenuInspected", 0);
        owner.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 5));
        owner.giveExperiencePoints(30);
        GraveRecord grave = die(owner);
        ServerPlayer inspector = join("MenuInspector", 2);

        // Level 2 alone does not open the grave on a plain click, which takes the stranger's
        // request path.
        inspector.useItemOn(pos(grave), Direction.UP);
        assertFalse(inGraveMenu(inspector), "a plain click takes the denied path");
        assertTrue(chat(inspector).contains("Do you want to request access"));

        // Sneaking opens a read-only view. The five clicks that follow must all be refused:
        // restore by pickup and by shift-click, experience, and taking and shift-taking slot 1.
        inspector.setShiftKeyDown(true);
        inspector.useItemOn(pos(grave), Direction.UP);
        assertTrue(inGraveMenu(inspector));
        var menu = inspector.containerMenu;
        menu.clicked(GraveMenuContainer.RESTORE_BUTTON_SLOT, 0, ClickType.PICKUP, inspector);
        menu.clicked(GraveMenuContainer.RESTORE_BUTTON_SLOT, 0, ClickType.QUICK_MOVE, inspector);
        menu.clicked(GraveMenuContainer.EXPERIENCE_DISPLAY_SLOT, 0, ClickType.PICKUP, inspector);
        menu.clicked(1, 0, ClickType.PICKUP, inspector);
        menu.clicked(1, 0, ClickType.QUICK_MOVE, inspector);

        assertTrue(menu.getCarried().isEmpty());
        assertEquals(0, countOf(inspector, Items.DIAMOND));
        assertEquals(0, inspector.totalExperience);
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(5, stored.inventory().countAllItems());
        assertEquals(30, stored.storedExperiencePoints());

        // A tick passes to show the access check does not close the view.
        tick(1);
        assertSame(menu, inspector.containerMenu, "level 2 also holds access/bypass, so the view stays open");
        inspector.closeContainer();
        assertTrue(GraveSavedData.get(server).contains(grave.graveId()));
    }

    /**
     * Sums the counts in slots 0 to 35, the main inventory and hotbar, so armor and offhand are
     * left out; five diamonds in slot 3 give 5.
     */
    private static int countOf(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }
}
