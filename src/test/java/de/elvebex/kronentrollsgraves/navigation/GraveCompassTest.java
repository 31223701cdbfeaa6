/*
 * Tests the grave compass upkeep. After ticks, each living owner of a placed grave gets one
 * lodestone compass tracking it, and duplicates are cut back to one. Compasses of removed graves
 * vanish from inventories and from the ground. A full inventory gets a single notice until a main
 * slot frees up. compassSlots finds the slots holding a compass for a grave id, and chat reads a
 * player's messages.
 */
package de.elvebex.kronentrollsgraves.navigation;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class GraveCompassTest extends ModTestBase {

    /**
     * Splits on the quoted text with limit -1, which keeps trailing empty pieces so a match at the
     * very end still counts: "aXbX" split on "X" gives three pieces, so 2.
     */
    private static int occurrences(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void aCompassIsHandedOutOnceForAPlacedGraveAfterRespawn() {
        ServerPlayer owner = withKit(join("CompassOwner", 0));
        owner.teleportTo(server.overworld(), 500.5, 64, 500.5);
        // Damage of 1000 kills the player at the teleport spot, where the grave is made.
        owner.hurtServer(owner.level(), DamageSource.generic(), 1000f);
        GraveRecord grave = newestGrave(owner);
        tick(20);
        // A dead player gets no compass; the first pass after respawn hands one out.
        assertTrue(compassSlots(owner, grave.graveId()).isEmpty(), "not while dead");

        owner.respawn();
        tick(20);
        List<Integer> slots = compassSlots(owner, grave.graveId());
        assertEquals(1, slots.size());
        ItemStack compass = owner.getInventory().getItem(slots.getFirst());
        // The target sits in the lodestone tracker component and must name the grave block in the
        // overworld.
        GlobalPos target = compass.get(DataComponents.LODESTONE_TRACKER).target().orElseThrow();
        assertEquals(pos(grave), target.pos());
        assertEquals("minecraft:overworld", target.dimension().identifier().toString());
        assertEquals("Grave #1 - CompassOwner", compass.getHoverName().getString());
        assertTrue(chat(owner).contains("You received a compass for grave #1. It will disappear when the grave is removed."), chat(owner));

        tick(40);
        assertEquals(1, compassSlots(owner, grave.graveId()).size(), "no second compass");

        // The grave's dimension is gone (e.g. a removed datapack dimension): the check leaves the compass as it is.
        grave.markPhysicallyPlaced(new GravePosition("minecraft:the_end", 500, 64, 500));
        GraveSavedData.get(server).updateGrave(grave);
        // The check must neither throw nor rewrite the compass target.
        assertDoesNotThrow(() -> tick(20));
        assertEquals(target, owner.getInventory().getItem(slots.getFirst()).get(DataComponents.LODESTONE_TRACKER).target().orElseThrow());
    }

    @Test
    void duplicatesAndCompassesOfDeletedGravesAreRemoved() {
        ServerPlayer owner = join("CompassDup", 0);
        GraveRecord grave = graveOf("CompassDup", 540, 500);
        tick(20);
        ItemStack compass = owner.getInventory().getItem(compassSlots(owner, grave.graveId()).getFirst());
        // A copy of the owner's compass in slot 30 is a duplicate; one pass removes it and reports
        // the count.
        owner.getInventory().setItem(30, compass.copy());
        tick(20);
        assertEquals(1, compassSlots(owner, grave.graveId()).size());
        assertTrue(chat(owner).contains("1 duplicate grave compasses were removed. Exactly one compass per grave was retained."), chat(owner));

        // A friend keeps a copy in the inventory and one lies on the ground next to him.
        ServerPlayer friend = join("CompassFriend", 0);
        friend.getInventory().setItem(4, compass.copy());
        ItemEntity dropped = new ItemEntity(friend.level(), friend.getX() + 3, friend.getY(), friend.getZ(), compass.copy());
        friend.level().addFreshEntity(dropped);
        tick(20);
        // While the grave exists, copies held by other players or lying on the ground are kept.
        assertEquals(1, compassSlots(friend, grave.graveId()).size(), "a compass of a living grave stays");
        assertFalse(dropped.isRemoved());

        // The owner's sneak-click restores and removes the grave, so the next pass treats every
        // compass for it as invalid.
        owner.setShiftKeyDown(true);
        owner.useItemOn(pos(grave), Direction.UP);
        tick(20);
        assertTrue(compassSlots(friend, grave.graveId()).isEmpty());
        assertTrue(chat(friend).contains("1 invalid grave compasses were removed because their graves no longer exist."), chat(friend));
        assertTrue(dropped.isRemoved());
        assertTrue(compassSlots(owner, grave.graveId()).isEmpty());
    }

    @Test
    void aFullInventoryGetsOneNoticeAndTheCompassOnceASlotIsFree() {
        ServerPlayer owner = join("CompassFull", 0);
        GraveRecord grave = graveOf("CompassFull", 580, 500);
        // Armor and offhand slots stay empty: a compass only goes into the main inventory.
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            owner.getInventory().setItem(slot, new ItemStack(Items.COBBLESTONE, 64));
        }
        // Two 20-tick passes with a full inventory still send the notice only once.
        tick(40);
        String notice = "1 grave compass is waiting, but your inventory is full. Free a slot or use /grave compass <number>.";
        assertEquals(1, occurrences(chat(owner), notice), chat(owner));
        assertTrue(compassSlots(owner, grave.graveId()).isEmpty());

        // Freeing slot 12 lets the next pass put the compass exactly there.
        owner.getInventory().setItem(12, ItemStack.EMPTY);
        tick(20);
        assertEquals(List.of(12), compassSlots(owner, grave.graveId()));
    }
}
