package de.elvebex.kronentrollsgraves.lifecycle;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.menu.GraveContainerMenu;
import de.elvebex.kronentrollsgraves.navigation.GraveCompassService;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.time.Instant;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class UpkeepAndLifecycleTest extends ModTestBase {

    private GraveRecord dieAt(ServerPlayer player, int x, int y, int z) {
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        player.teleportTo(server.overworld(), x + 0.5, y, z + 0.5);
        player.hurtServer(player.level(), DamageSource.generic(), 1000f);
        player.respawn();
        return GraveSavedData.get(server).findByOwner(player.getUUID()).getLast();
    }

    /** Dies in a lava pool sunk into the ground at (cx, 63, cz): the grave stands at y 65 on a 3x3 obsidian platform. */
    private GraveRecord dieInLava(ServerPlayer player, int cx, int cz) {
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 2; z <= cz + 2; z++) set(new BlockPos(x, 63, z), Blocks.LAVA);
        }
        GraveRecord grave = dieAt(player, cx, 63, cz);
        assertEquals(new BlockPos(cx, 65, cz), pos(grave));
        return grave;
    }

    private static BlockPos pos(GraveRecord grave) {
        GravePosition p = grave.gravePosition();
        return new BlockPos(p.x(), p.y(), p.z());
    }

    private boolean is(BlockPos pos, Block block) {
        return server.overworld().getBlockState(pos).is(block);
    }

    private void set(BlockPos pos, Block block) {
        server.overworld().setBlock(pos, block.defaultBlockState(), 3);
    }

    private List<Entity> model(GraveRecord grave) {
        return server.overworld().getEntities().stream()
                .filter(e -> e.entityTags().contains(GravestoneDisplayService.GRAVE_ID_TAG_PREFIX + grave.graveId())).toList();
    }

    private int platformObsidian(BlockPos grave) {
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) if (is(grave.offset(dx, -1, dz), Blocks.OBSIDIAN)) count++;
        }
        return count;
    }

    @Test
    void upkeepPutsBackGraveModelAndPlatformAndPutsOutFire() {
        GraveRecord grave = dieAt(join("UpkeepOwner", 0), 400, 64, 400);
        BlockPos at = pos(grave);
        server.overworld().removeBlock(at, false);
        model(grave).forEach(Entity::discard);
        set(at.offset(1, 0, 0), Blocks.FIRE);
        set(at.offset(-2, 2, 2), Blocks.SOUL_FIRE);
        set(at.offset(3, 0, 0), Blocks.FIRE);
        set(at.offset(0, 3, 0), Blocks.FIRE);
        BlockPos raised = pos(dieInLava(join("UpkeepLava", 0), 440, 400));
        set(raised.offset(1, -1, 1), Blocks.AIR);
        set(raised.offset(-1, -1, 0), Blocks.LAVA);
        set(raised.offset(0, -1, -1), Blocks.COBBLESTONE);
        set(raised.offset(1, 0, -1), Blocks.FIRE);

        tick(20);

        assertTrue(is(at, Blocks.POLISHED_BLACKSTONE_WALL));
        assertEquals(4, model(grave).size(), "base, body, cap and label are back, once each");
        assertTrue(server.overworld().getBlockState(at.offset(1, 0, 0)).isAir());
        assertTrue(server.overworld().getBlockState(at.offset(-2, 2, 2)).isAir());
        assertTrue(is(at.offset(3, 0, 0), Blocks.FIRE), "outside the 5x4x5 box");
        assertTrue(is(at.offset(0, 3, 0), Blocks.FIRE), "outside the 5x4x5 box");
        assertEquals(8, platformObsidian(raised));
        assertTrue(is(raised.offset(0, -1, -1), Blocks.COBBLESTONE), "a foreign solid block is not overwritten");
        assertTrue(server.overworld().getBlockState(raised.offset(1, 0, -1)).isAir());

        tick(20);
        assertEquals(4, model(grave).size());
    }

    @Test
    void platformIsRemovedOnceDueButNotWhileAPlayerStandsOnIt() {
        ServerPlayer owner = join("PlatformOwner", 0);
        GraveRecord grave = dieInLava(owner, 480, 400);
        BlockPos at = pos(grave);
        TemporaryPlatformSavedData platforms = TemporaryPlatformSavedData.get(server);
        tick(20);
        assertEquals(9, platformObsidian(at));
        assertFalse(platforms.findByGraveId(grave.graveId()).orElseThrow().removalPending());

        owner.setShiftKeyDown(true);
        owner.useItemOn(at, Direction.UP);
        assertFalse(GraveSavedData.get(server).contains(grave.graveId()));
        StoredTemporaryPlatform platform = platforms.findByGraveId(grave.graveId()).orElseThrow();
        assertTrue(platform.removalPending());
        tick(1);
        assertEquals(9, platformObsidian(at), "not due for five seconds");

        ServerPlayer stander = join("PlatformStander", 0);
        stander.teleportTo(server.overworld(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        long now = Instant.now().getEpochSecond();
        platforms.updatePlatform(platform.withRemovalScheduled(now - 1));
        tick(1);
        assertEquals(9, platformObsidian(at), "postponed while someone stands on it");
        platform = platforms.findByGraveId(grave.graveId()).orElseThrow();
        assertTrue(platform.removalPending());
        assertTrue(platform.removalAfterEpochSeconds() >= now);

        stander.setSpectator(true);
        platforms.updatePlatform(platform.withRemovalScheduled(now - 1));
        tick(1);
        assertEquals(0, platformObsidian(at), "a spectator does not hold it up");
        assertTrue(platforms.findByGraveId(grave.graveId()).isEmpty());
        assertTrue(is(at.offset(0, -2, 0), Blocks.LAVA), "only the recorded obsidian is removed");
    }

    @Test
    void graveBecomesPublicAndThenExpiresOnceTheirTimesPass() {
        GraveConfig.GraveExpiration expiration = GraveConfig.get().expiration;
        try {
            expiration.publicAccessEnabled = true;
            expiration.publicAccessAfterSeconds = 600;
            expiration.enabled = true;
            expiration.expirationSeconds = 3600;
            GraveRecord grave = dieAt(join("LifeOwner", 0), 400, 64, 440);
            long now = Instant.now().getEpochSecond();
            assertTrue(Math.abs(grave.publicAccessTimeEpochSeconds() - (now + 600)) <= 2);
            assertTrue(Math.abs(grave.expirationTimeEpochSeconds() - (now + 3600)) <= 2);
            ServerPlayer stranger = join("LifeStranger", 0);

            tick(20);
            assertFalse(grave.publicAccess());
            stranger.useItemOn(pos(grave), Direction.UP);
            assertFalse(stranger.containerMenu instanceof GraveContainerMenu);

            grave.configurePublicAccessTime(now - 1);
            GraveSavedData.get(server).updateGrave(grave);
            tick(20);
            assertTrue(grave.publicAccess());
            assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
            stranger.useItemOn(pos(grave), Direction.UP);
            assertTrue(stranger.containerMenu instanceof GraveContainerMenu);
            stranger.closeContainer();

            grave.configureExpiration(now - 1);
            GraveSavedData.get(server).updateGrave(grave);
            tick(20);
            assertEquals(GraveStatus.EXPIRED, grave.status());
            assertEquals(2, grave.inventory().countAllItems(), "expiry keeps the contents");
            assertTrue(is(pos(grave), Blocks.POLISHED_BLACKSTONE_WALL));
        } finally {
            expiration.publicAccessEnabled = false;
            expiration.publicAccessAfterSeconds = 0;
            expiration.enabled = false;
            expiration.expirationSeconds = 0;
        }
    }

    @Test
    void virtualGravesArePlacedOnLaterPassesOneAtATime() {
        GraveConfig.GraveStorage storage = GraveConfig.get().storage;
        int limit = storage.maximumGravesPerPlayer;
        storage.maximumGravesPerPlayer = 1;
        try {
            ServerPlayer owner = join("LifeVirtual", 0);
            dieAt(owner, 440, 64, 440);
            GraveRecord second = dieAt(owner, 450, 64, 440);
            GraveRecord third = dieAt(owner, 460, 64, 440);
            assertEquals(GraveStatus.STORED_VIRTUALLY, second.status());
            assertEquals(GraveStatus.STORED_VIRTUALLY, third.status());

            tick(20);
            assertEquals(GraveStatus.STORED_VIRTUALLY, second.status(), "still over the limit");
            assertEquals(0, second.placementAttempts());
            assertFalse(hasCompassFor(owner, second));

            storage.maximumGravesPerPlayer = 0;
            tick(20);
            List<GraveRecord> placed = List.of(second, third).stream().filter(GraveRecord::hasPhysicalPosition).toList();
            assertEquals(1, placed.size(), "one placement per pass");
            tick(20);
            for (GraveRecord grave : List.of(second, third)) {
                assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
                assertEquals(new BlockPos(grave.deathPosition().x(), 64, grave.deathPosition().z()), pos(grave));
                assertTrue(is(pos(grave), Blocks.POLISHED_BLACKSTONE_WALL));
                assertEquals(1, grave.placementAttempts());
                assertTrue(hasCompassFor(owner, grave));
            }
        } finally {
            storage.maximumGravesPerPlayer = limit;
        }
    }

    private static boolean hasCompassFor(ServerPlayer player, GraveRecord grave) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (GraveCompassService.readGraveId(player.getInventory().getItem(slot)).filter(grave.graveId()::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
