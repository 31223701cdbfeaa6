/*
 * Checks the sneak-click restore on a grave block: the owner dies with items and experience,
 * sneaks and uses the grave block from above, and the assertions read back the inventory, the open
 * menu, the stored record and the chat. In one case everything fits, so the emptied grave is
 * removed. In the other, the inventory is filled after death, so nothing fits and the grave stays
 * as stored.
 */
package de.elvebex.kronentrollsgraves.interaction;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class QuickRestoreTest extends ModTestBase {
    /**
     * Twelve diamonds plus one pair of boots make the 13 items the chat reports, next to the 20
     * experience points given before death.
     */
    @Test
    void sneakClickRestoresEverythingAndRemovesTheGrave() {
        ServerPlayer owner = join("QuickOwner", 0);
        owner.getInventory().setItem(7, new ItemStack(Items.DIAMOND, 12));
        owner.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        owner.giveExperiencePoints(20);
        GraveRecord grave = die(owner);

        owner.setShiftKeyDown(true);
        owner.useItemOn(pos(grave), Direction.UP);

        assertSame(owner.inventoryMenu, owner.containerMenu, "no menu is opened");
        assertEquals(12, owner.getInventory().getItem(7).getCount());
        assertTrue(owner.getItemBySlot(EquipmentSlot.FEET).is(Items.IRON_BOOTS));
        assertEquals(20, owner.totalExperience);
        assertGraveGone(grave);
        String chat = chat(owner);
        assertTrue(chat.contains("Restoration complete: 13 items and 20 XP restored."));
        assertTrue(chat.endsWith("All contents were restored. The empty grave was removed."));
    }

    @Test
    void aFullInventoryLeavesTheGraveAsItWas() {
        ServerPlayer owner = join("QuickFull", 0);
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        GraveRecord grave = die(owner);
        // The filling happens after die, so the grave already holds the five diamonds while all 36
        // main slots carry full stacks of stone.
        for (int slot = 0; slot < 36; slot++) owner.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));

        owner.setShiftKeyDown(true);
        owner.useItemOn(pos(grave), Direction.UP);

        assertTrue(chat(owner).endsWith("Not enough inventory space. 5 items remain safely stored in the grave."));
        assertTrue(graveBlockAt(pos(grave)));
        assertEquals(5, GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().inventory().countAllItems());
    }
}
