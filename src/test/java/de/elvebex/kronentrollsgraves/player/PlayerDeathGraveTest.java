/*
 * Covers what happens when a player dies. dieAt kills the player at a spot, and the tests read the
 * owner's graves from GraveSavedData, the world blocks, dropped item entities and the chat. A
 * normal death moves every item and all experience into a numbered grave at or near the death
 * spot. Keep-inventory, nothing to store, lava and void deaths and the per-player grave limit each
 * take their own path.
 */
package de.elvebex.kronentrollsgraves.player;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveInventory;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.Test;

class PlayerDeathGraveTest extends ModTestBase {

    /**
     * Orders the player's graves by owner grave number, so index 0 is grave #1 whatever the
     * storage order.
     */
    private List<GraveRecord> graves(ServerPlayer player) {
        return GraveSavedData.get(server).findByOwner(player.getUUID()).stream()
                .sorted(Comparator.comparingInt(GraveRecord::ownerGraveNumber)).toList();
    }

    /**
     * Gathers item entities of one item type in the overworld, used to prove that stored items
     * were not also dropped.
     */
    private List<ItemEntity> droppedItems(Item item) {
        return server.overworld().getEntities().stream().filter(e -> e instanceof ItemEntity i && i.getItem().is(item))
                .map(e -> (ItemEntity) e).toList();
    }

    @Test
    void deathStoresEverythingInAGraveNearTheDeathAndEmptiesThePlayer() {
        ServerPlayer player = join("DeathFull", 0);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        player.getInventory().setItem(17, new ItemStack(Items.GOLDEN_APPLE, 3));
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        // The grave should count 5 diamonds + 3 apples + helmet + boots + shield = 11 items, with
        // 100 experience points.
        player.giveExperiencePoints(100);

        dieAt(player, 20, 64, 20);

        List<GraveRecord> graves = graves(player);
        assertEquals(1, graves.size());
        GraveRecord grave = graves.getFirst();
        GraveInventory stored = grave.inventory();
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 5), stored.getMainStack(0)));
        assertTrue(ItemStack.matches(new ItemStack(Items.GOLDEN_APPLE, 3), stored.getMainStack(17)));
        // Armor index 3 is the head slot and index 0 the feet, following the game's armor order.
        assertTrue(stored.getArmorStack(3).is(Items.DIAMOND_HELMET));
        assertTrue(stored.getArmorStack(0).is(Items.IRON_BOOTS));
        assertTrue(stored.offhandItem().is(Items.SHIELD));
        assertEquals(11, stored.countAllItems());
        assertEquals(100, grave.storedExperiencePoints());
        assertEquals(1, grave.ownerGraveNumber());
        assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
        assertEquals(new GravePosition("minecraft:overworld", 20, 64, 20), grave.deathPosition());

        // The death spot itself is free and stands on stone, so the grave takes it.
        BlockPos at = pos(grave);
        assertEquals(new BlockPos(20, 64, 20), at);
        assertTrue(graveBlockAt(at));
        assertTrue(is(at.below(), Blocks.STONE));
        assertEquals(4, modelParts(grave).size(), "the gravestone model stands at the grave");

        // Every slot, armor and offhand included, must be empty after death, and experience is
        // zeroed in level, progress and total.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            assertTrue(player.getInventory().getItem(slot).isEmpty(), "slot " + slot);
        }
        assertEquals(0, player.experienceLevel);
        assertEquals(0.0F, player.experienceProgress);
        assertEquals(0, player.totalExperience);
        // Nothing the grave stored may also lie on the ground.
        for (Item item : List.of(Items.DIAMOND, Items.GOLDEN_APPLE, Items.DIAMOND_HELMET, Items.IRON_BOOTS, Items.SHIELD)) {
            assertTrue(droppedItems(item).isEmpty(), "dropped twice: " + item);
        }
        assertTrue(chat(player).contains("Grave #1 was created in minecraft:overworld at X: 20, Y: 64, Z: 20."), chat(player));

        // A second death elsewhere makes the owner's grave number 2.
        player.getInventory().setItem(3, new ItemStack(Items.EMERALD, 2));
        // The second grave keeps the emeralds in the same main slot 3 they occupied.
        dieAt(player, 30, 64, 20);
        graves = graves(player);
        assertEquals(2, graves.size());
        GraveRecord second = graves.get(1);
        assertEquals(2, second.ownerGraveNumber());
        assertEquals(new BlockPos(30, 64, 20), pos(second));
        assertTrue(second.inventory().getMainStack(3).is(Items.EMERALD));
        assertTrue(chat(player).contains("Grave #2 was created in minecraft:overworld at X: 30, Y: 64, Z: 20."), chat(player));
    }

    @Test
    void keepInventoryMakesNoGraveAndTellsThePlayer() {
        // With the rule on, the death keeps the diamonds and 30 points with the player and places
        // no block.
        server.getGameRules().set(GameRules.KEEP_INVENTORY, true);
        ServerPlayer player = join("DeathKeep", 0);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 4));
        player.giveExperiencePoints(30);

        dieAt(player, 5, 64, 5);

        assertTrue(graves(player).isEmpty());
        assertTrue(chat(player).contains("Keep Inventory is enabled. No grave was created"), chat(player));
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 4), player.getInventory().getItem(0)));
        assertEquals(30, player.totalExperience);
        assertTrue(isAir(new BlockPos(5, 64, 5)));
    }

    @Test
    void nothingToStoreMakesNoGraveAndLeavesTheDeathToTheGame() {
        // A player with no items and no experience gets no grave and no grave message.
        ServerPlayer empty = join("DeathEmpty", 0);
        dieAt(empty, 8, 64, 8);
        assertTrue(graves(empty).isEmpty());
        assertFalse(chat(empty).contains("Grave #"), chat(empty));
        assertTrue(isAir(new BlockPos(8, 64, 8)));

        // With item storage off and no XP, items alone are nothing to store: the game drops them as usual.
        GraveConfig.GraveStorage storage = GraveConfig.get().storage;
        boolean storeItems = storage.storeItems;
        // The flag is saved and restored in finally because the config object is changed in place.
        storage.storeItems = false;
        try {
            ServerPlayer player = join("DeathNoStore", 0);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 6));
            dieAt(player, 12, 64, 12);
            assertTrue(graves(player).isEmpty());
            // The game drops the six diamonds as one item entity.
            assertEquals(1, droppedItems(Items.DIAMOND).size());
            assertEquals(6, droppedItems(Items.DIAMOND).getFirst().getItem().getCount());
        } finally {
            storage.storeItems = storeItems;
        }
    }

    @Test
    void lavaAndVoidDeathsGetAnObsidianPlatformUnderTheGrave() {
        GraveRecord lavaGrave = lavaGraveOf("DeathLava", 40, 40);
        assertEquals(GraveStatus.PHYSICALLY_PLACED, lavaGrave.status());
        // The lava grave stands one block above the lava at y 65, on a 3x3 platform of nine
        // obsidian blocks.
        assertEquals(new BlockPos(40, 65, 40), pos(lavaGrave), "on a platform just above the lava surface");
        assertEquals(9, platformObsidian(pos(lavaGrave)));
        assertTrue(graveBlockAt(pos(lavaGrave)));

        GraveRecord voidGrave = voidGraveOf("DeathVoid", 60, 60);
        // Joining by the same name finds the player with an empty slot 0 and the creation notice
        // in chat.
        ServerPlayer fallen = join("DeathVoid", 0);
        assertEquals(GraveStatus.PHYSICALLY_PLACED, voidGrave.status());
        // The void grave sits at the lowest build height plus one; the chat shows Y -63, one above
        // the bottom at -64.
        assertEquals(new BlockPos(60, ServerLevel.MIN_Y + 1, 60), pos(voidGrave), "on a platform at the lowest build height");
        assertEquals(9, platformObsidian(pos(voidGrave)));
        assertTrue(fallen.getInventory().getItem(0).isEmpty());
        assertTrue(chat(fallen).contains("Grave #1 was created in minecraft:overworld at X: 60, Y: -63, Z: 60."), chat(fallen));
    }

    @Test
    void gravesBeyondThePerPlayerLimitStayVirtual() {
        // With a limit of one, the diamond grave is placed and the emerald grave is kept only in
        // storage.
        withGraveLimit(1, () -> {
            ServerPlayer player = join("DeathLimit", 0);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
            dieAt(player, 70, 64, 70);
            player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
            dieAt(player, 75, 64, 70);

            List<GraveRecord> graves = graves(player);
            assertEquals(2, graves.size());
            assertEquals(GraveStatus.PHYSICALLY_PLACED, graves.get(0).status());
            GraveRecord virtual = graves.get(1);
            assertEquals(GraveStatus.STORED_VIRTUALLY, virtual.status());
            // The virtual grave has no position, no placed block and nothing at its death spot,
            // yet it holds the seven emeralds, none of which were dropped.
            assertNull(virtual.gravePosition());
            assertFalse(virtual.physicalBlockPlaced());
            assertTrue(ItemStack.matches(new ItemStack(Items.EMERALD, 7), virtual.inventory().getMainStack(0)));
            assertTrue(isAir(new BlockPos(75, 64, 70)));
            assertTrue(player.getInventory().getItem(0).isEmpty());
            assertTrue(droppedItems(Items.EMERALD).isEmpty());
            assertTrue(chat(player).contains("Grave #2 was safely stored virtually. Original death position:"), chat(player));
        });
    }
}
