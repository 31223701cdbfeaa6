package de.elvebex.kronentrollsgraves.player;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.Test;

class PlayerDeathGraveTest extends ModTestBase {

    private void dieAt(ServerPlayer player, double x, double y, double z) {
        if (!player.isAlive()) player.respawn();
        player.teleportTo(server.overworld(), x, y, z);
        player.hurtServer(player.level(), DamageSource.generic(), 1000f);
    }

    private List<GraveRecord> graves(ServerPlayer player) {
        return GraveSavedData.get(server).findByOwner(player.getUUID()).stream()
                .sorted(Comparator.comparingInt(GraveRecord::ownerGraveNumber)).toList();
    }

    private static BlockPos pos(GravePosition p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }

    private static boolean is(ServerLevel level, BlockPos pos, Block block) {
        return level.getBlockState(pos).is(block);
    }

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
        player.giveExperiencePoints(100);

        dieAt(player, 20.5, 64, 20.5);

        List<GraveRecord> graves = graves(player);
        assertEquals(1, graves.size());
        GraveRecord grave = graves.getFirst();
        GraveInventory stored = grave.inventory();
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 5), stored.getMainStack(0)));
        assertTrue(ItemStack.matches(new ItemStack(Items.GOLDEN_APPLE, 3), stored.getMainStack(17)));
        assertTrue(stored.getArmorStack(3).is(Items.DIAMOND_HELMET));
        assertTrue(stored.getArmorStack(0).is(Items.IRON_BOOTS));
        assertTrue(stored.offhandItem().is(Items.SHIELD));
        assertEquals(11, stored.countAllItems());
        assertEquals(100, grave.storedExperiencePoints());
        assertEquals(1, grave.ownerGraveNumber());
        assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
        assertEquals(new GravePosition("minecraft:overworld", 20, 64, 20), grave.deathPosition());

        // The death spot itself is free and stands on stone, so the grave takes it.
        ServerLevel level = server.overworld();
        BlockPos at = pos(grave.gravePosition());
        assertEquals(new BlockPos(20, 64, 20), at);
        assertTrue(is(level, at, Blocks.POLISHED_BLACKSTONE_WALL));
        assertTrue(is(level, at.below(), Blocks.STONE));
        long parts = level.getEntities().stream().filter(e -> e.entityTags()
                .contains(GravestoneDisplayService.GRAVE_ID_TAG_PREFIX + grave.graveId())).count();
        assertEquals(4, parts, "the gravestone model stands at the grave");

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            assertTrue(player.getInventory().getItem(slot).isEmpty(), "slot " + slot);
        }
        assertEquals(0, player.experienceLevel);
        assertEquals(0.0F, player.experienceProgress);
        assertEquals(0, player.totalExperience);
        for (Item item : List.of(Items.DIAMOND, Items.GOLDEN_APPLE, Items.DIAMOND_HELMET, Items.IRON_BOOTS, Items.SHIELD)) {
            assertTrue(droppedItems(item).isEmpty(), "dropped twice: " + item);
        }
        assertTrue(chat(player).contains("Grave #1 was created in minecraft:overworld at X: 20, Y: 64, Z: 20."), chat(player));

        // A second death elsewhere makes the owner's grave number 2.
        player.respawn();
        player.getInventory().setItem(3, new ItemStack(Items.EMERALD, 2));
        dieAt(player, 30.5, 64, 20.5);
        graves = graves(player);
        assertEquals(2, graves.size());
        GraveRecord second = graves.get(1);
        assertEquals(2, second.ownerGraveNumber());
        assertEquals(new BlockPos(30, 64, 20), pos(second.gravePosition()));
        assertTrue(second.inventory().getMainStack(3).is(Items.EMERALD));
        assertTrue(chat(player).contains("Grave #2 was created in minecraft:overworld at X: 30, Y: 64, Z: 20."), chat(player));
    }

    @Test
    void keepInventoryMakesNoGraveAndTellsThePlayer() {
        server.getGameRules().set(GameRules.KEEP_INVENTORY, true);
        ServerPlayer player = join("DeathKeep", 0);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 4));
        player.giveExperiencePoints(30);

        dieAt(player, 5.5, 64, 5.5);

        assertTrue(graves(player).isEmpty());
        assertTrue(chat(player).contains("Keep Inventory is enabled. No grave was created"), chat(player));
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 4), player.getInventory().getItem(0)));
        assertEquals(30, player.totalExperience);
        assertTrue(is(server.overworld(), new BlockPos(5, 64, 5), Blocks.AIR));
    }

    @Test
    void nothingToStoreMakesNoGraveAndLeavesTheDeathToTheGame() {
        ServerPlayer empty = join("DeathEmpty", 0);
        dieAt(empty, 8.5, 64, 8.5);
        assertTrue(graves(empty).isEmpty());
        assertFalse(chat(empty).contains("Grave #"), chat(empty));
        assertTrue(is(server.overworld(), new BlockPos(8, 64, 8), Blocks.AIR));

        // With item storage off and no XP, items alone are nothing to store: the game drops them as usual.
        GraveConfig.GraveStorage storage = GraveConfig.get().storage;
        boolean storeItems = storage.storeItems;
        storage.storeItems = false;
        try {
            ServerPlayer player = join("DeathNoStore", 0);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 6));
            dieAt(player, 12.5, 64, 12.5);
            assertTrue(graves(player).isEmpty());
            assertEquals(1, droppedItems(Items.DIAMOND).size());
            assertEquals(6, droppedItems(Items.DIAMOND).getFirst().getItem().getCount());
        } finally {
            storage.storeItems = storeItems;
        }
    }

    @Test
    void lavaAndVoidDeathsGetAnObsidianPlatformUnderTheGrave() {
        ServerLevel level = server.overworld();
        // A 5x5 lava pool sunk into the ground; the player dies standing in it.
        for (int x = 38; x <= 42; x++) {
            for (int z = 38; z <= 42; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.LAVA.defaultBlockState(), 3);
        }
        ServerPlayer burnt = join("DeathLava", 0);
        burnt.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
        burnt.teleportTo(level, 40.5, 63, 40.5);
        burnt.hurtServer(level, DamageSource.lava(), 1000f);

        GraveRecord lavaGrave = graves(burnt).getFirst();
        assertEquals(GraveStatus.PHYSICALLY_PLACED, lavaGrave.status());
        BlockPos lavaAt = pos(lavaGrave.gravePosition());
        assertEquals(new BlockPos(40, 65, 40), lavaAt, "on a platform just above the lava surface");
        assertPlatformUnder(level, lavaAt);
        assertTrue(is(level, lavaAt, Blocks.POLISHED_BLACKSTONE_WALL));

        // A 3x3 shaft through the ground and bedrock; the player falls through it into the void.
        for (int x = 59; x <= 61; x++) {
            for (int z = 59; z <= 61; z++) {
                for (int y = ServerLevel.MIN_Y; y <= 63; y++) level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        ServerPlayer fallen = join("DeathVoid", 0);
        fallen.getInventory().setItem(0, new ItemStack(Items.EMERALD, 1));
        fallen.teleportTo(level, 60.5, -100, 60.5);
        fallen.hurtServer(level, DamageSource.outOfWorld(), 1000f);

        GraveRecord voidGrave = graves(fallen).getFirst();
        assertEquals(GraveStatus.PHYSICALLY_PLACED, voidGrave.status());
        BlockPos voidAt = pos(voidGrave.gravePosition());
        assertEquals(new BlockPos(60, ServerLevel.MIN_Y + 1, 60), voidAt, "on a platform at the lowest build height");
        assertPlatformUnder(level, voidAt);
        assertTrue(fallen.getInventory().getItem(0).isEmpty());
        assertTrue(chat(fallen).contains("Grave #1 was created in minecraft:overworld at X: 60, Y: -63, Z: 60."), chat(fallen));
    }

    private static void assertPlatformUnder(ServerLevel level, BlockPos grave) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                assertTrue(is(level, grave.below().offset(dx, 0, dz), Blocks.OBSIDIAN), "platform at " + dx + "," + dz);
            }
        }
    }

    @Test
    void gravesBeyondThePerPlayerLimitStayVirtual() {
        GraveConfig.GraveStorage storage = GraveConfig.get().storage;
        int limit = storage.maximumGravesPerPlayer;
        storage.maximumGravesPerPlayer = 1;
        try {
            ServerPlayer player = join("DeathLimit", 0);
            player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
            dieAt(player, 70.5, 64, 70.5);
            player.respawn();
            player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 7));
            dieAt(player, 75.5, 64, 70.5);

            List<GraveRecord> graves = graves(player);
            assertEquals(2, graves.size());
            assertEquals(GraveStatus.PHYSICALLY_PLACED, graves.get(0).status());
            GraveRecord virtual = graves.get(1);
            assertEquals(GraveStatus.STORED_VIRTUALLY, virtual.status());
            assertNull(virtual.gravePosition());
            assertFalse(virtual.physicalBlockPlaced());
            assertTrue(ItemStack.matches(new ItemStack(Items.EMERALD, 7), virtual.inventory().getMainStack(0)));
            assertTrue(is(server.overworld(), new BlockPos(75, 64, 70), Blocks.AIR));
            assertTrue(player.getInventory().getItem(0).isEmpty());
            assertTrue(droppedItems(Items.EMERALD).isEmpty());
            assertTrue(chat(player).contains("Grave #2 was safely stored virtually. Original death position:"), chat(player));
        } finally {
            storage.maximumGravesPerPlayer = limit;
        }
    }
}
