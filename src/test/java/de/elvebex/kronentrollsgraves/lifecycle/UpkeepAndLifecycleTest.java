/*
 * Exercises the periodic grave upkeep and lifecycle by damaging or rescheduling state, running
 * server ticks and then checking the world and the stored records. Graves come from graveOf or
 * lavaGraveOf; the lava variant stands on a 3x3 obsidian platform tracked in
 * TemporaryPlatformSavedData. Upkeep rebuilds the block, the four model entities and the platform,
 * and clears fire near the grave. The platform is removed on a schedule, configured times make a
 * grave public and then expired, and graves held virtually over the per-player limit are placed
 * one per pass once allowed.
 */
package de.elvebex.kronentrollsgraves.lifecycle;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.menu.GraveContainerMenu;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.time.Instant;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.junit.jupiter.api.Test;

class UpkeepAndLifecycleTest extends ModTestBase {

    @Test
    void upkeepPutsBackGraveModelAndPlatformAndPutsOutFire() {
        GraveRecord grave = graveOf("UpkeepOwner", 400, 400);
        BlockPos at = pos(grave);
        // Block and model entities are both removed before any tick, so the repair has to rebuild
        // them from the stored record.
        server.overworld().removeBlock(at, false);
        modelParts(grave).forEach(Entity::discard);
        set(at.offset(1, 0, 0), Blocks.FIRE);
        set(at.offset(-2, 2, 2), Blocks.SOUL_FIRE);
        set(at.offset(3, 0, 0), Blocks.FIRE);
        set(at.offset(0, 3, 0), Blocks.FIRE);
        // Of this platform's nine obsidian blocks, one becomes air and one lava, which upkeep
        // fills back. A cobblestone block and a waterlogged chest must be left alone, giving 9 - 2
        // = 7 obsidian after repair.
        BlockPos raised = pos(lavaGraveOf("UpkeepLava", 440, 400));
        set(raised.offset(1, -1, 1), Blocks.AIR);
        set(raised.offset(-1, -1, 0), Blocks.LAVA);
        set(raised.offset(0, -1, -1), Blocks.COBBLESTONE);
        set(raised.offset(1, 0, -1), Blocks.FIRE);
        BlockState waterloggedChest = Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, true);
        server.overworld().setBlock(raised.offset(-1, -1, -1), waterloggedChest, 3);

        tick(20);

        assertTrue(graveBlockAt(at));
        assertEquals(4, modelParts(grave).size(), "base, body, cap and label are back, once each");
        // Offsets of one and two blocks lie inside the box around the grave; three on x or three
        // upward fall outside, so those fires remain.
        assertTrue(isAir(at.offset(1, 0, 0)));
        assertTrue(isAir(at.offset(-2, 2, 2)));
        assertTrue(is(at.offset(3, 0, 0), Blocks.FIRE), "outside the 5x4x5 box");
        assertTrue(is(at.offset(0, 3, 0), Blocks.FIRE), "outside the 5x4x5 box");
        assertEquals(7, platformObsidian(raised));
        assertTrue(is(raised.offset(0, -1, -1), Blocks.COBBLESTONE), "a foreign solid block is not overwritten");
        assertTrue(is(raised.offset(-1, -1, -1), Blocks.CHEST), "nor a waterlogged one");
        assertTrue(isAir(raised.offset(1, 0, -1)));

        // A second pass must not add another set of model parts beside the restored ones.
        tick(20);
        assertEquals(4, modelParts(grave).size());
    }

    @Test
    void platformIsRemovedOnceDueButNotWhileAPlayerStandsOnIt() {
        GraveRecord grave = lavaGraveOf("PlatformOwner", 480, 400);
        ServerPlayer owner = join("PlatformOwner", 0);
        BlockPos at = pos(grave);
        TemporaryPlatformSavedData platforms = TemporaryPlatformSavedData.get(server);
        // While the grave exists the platform is complete with nine blocks and no removal is
        // scheduled.
        tick(20);
        assertEquals(9, platformObsidian(at));
        assertFalse(platforms.findByGraveId(grave.graveId()).orElseThrow().removalPending());

        // The owner's sneak-restore empties and removes the grave, which only schedules the
        // platform's removal.
        owner.setShiftKeyDown(true);
        owner.useItemOn(at, Direction.UP);
        StoredTemporaryPlatform platform = platforms.findByGraveId(grave.graveId()).orElseThrow();
        assertTrue(platform.removalPending());
        tick(1);
        assertEquals(9, platformObsidian(at), "not due for five seconds");

        ServerPlayer stander = join("PlatformStander", 0);
        stander.teleportTo(server.overworld(), at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        // Rescheduling to one second in the past makes removal due on the next tick without a real
        // five-second wait.
        long now = Instant.now().getEpochSecond();
        platforms.updatePlatform(platform.withRemovalScheduled(now - 1));
        tick(1);
        assertEquals(9, platformObsidian(at), "postponed while someone stands on it");
        platform = platforms.findByGraveId(grave.graveId()).orElseThrow();
        assertTrue(platform.removalPending());
        // A postponed removal stays pending with its due time moved to now or later.
        assertTrue(platform.removalAfterEpochSeconds() >= now);

        stander.setSpectator(true);
        platforms.updatePlatform(platform.withRemovalScheduled(now - 1));
        tick(1);
        assertEquals(0, platformObsidian(at), "a spectator does not hold it up");
        assertTrue(platforms.findByGraveId(grave.graveId()).isEmpty());
        // The lava two blocks below the grave is untouched, so removal affects only blocks the
        // platform record lists.
        assertTrue(is(at.offset(0, -2, 0), Blocks.LAVA), "only the recorded obsidian is removed");
    }

    @Test
    void graveBecomesPublicAndThenExpiresOnceTheirTimesPass() {
        // The config object is changed in place, so the finally block switches both features off
        // again for the other tests.
        GraveConfig.GraveExpiration expiration = GraveConfig.get().expiration;
        try {
            expiration.publicAccessEnabled = true;
            expiration.publicAccessAfterSeconds = 600;
            expiration.enabled = true;
            expiration.expirationSeconds = 3600;
            GraveRecord grave = graveOf("LifeOwner", 400, 440);
            long now = Instant.now().getEpochSecond();
            // The two-second tolerance covers the clock moving between grave creation and this
            // reading of Instant.now.
            assertTrue(Math.abs(grave.publicAccessTimeEpochSeconds() - (now + 600)) <= 2);
            assertTrue(Math.abs(grave.expirationTimeEpochSeconds() - (now + 3600)) <= 2);
            ServerPlayer stranger = join("LifeStranger", 0);

            // With the public time still ten minutes ahead, a pass leaves the grave private and
            // the stranger's click opens no grave menu.
            tick(20);
            assertFalse(grave.publicAccess());
            stranger.useItemOn(pos(grave), Direction.UP);
            assertFalse(stranger.containerMenu instanceof GraveContainerMenu);

            // Moving the time one second into the past and saving the record lets the next pass
            // turn public access on while the status stays PHYSICALLY_PLACED.
            grave.configurePublicAccessTime(now - 1);
            GraveSavedData.get(server).updateGrave(grave);
            tick(20);
            assertTrue(grave.publicAccess());
            assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
            stranger.useItemOn(pos(grave), Direction.UP);
            assertTrue(stranger.containerMenu instanceof GraveContainerMenu);
            stranger.closeContainer();

            // Expiry is forced the same way; the expired grave keeps its six items and its block.
            grave.configureExpiration(now - 1);
            GraveSavedData.get(server).updateGrave(grave);
            tick(20);
            assertEquals(GraveStatus.EXPIRED, grave.status());
            assertEquals(6, grave.inventory().countAllItems(), "expiry keeps the contents");
            assertTrue(graveBlockAt(pos(grave)));
        } finally {
            expiration.publicAccessEnabled = false;
            expiration.publicAccessAfterSeconds = 0;
            expiration.enabled = false;
            expiration.expirationSeconds = 0;
        }
    }

    @Test
    void virtualGravesArePlacedOnLaterPassesOneAtATime() {
        // With a limit of one, the first graveOf grave is placed and the second and third stay
        // virtual.
        withGraveLimit(1, () -> {
            ServerPlayer owner = join("LifeVirtual", 0);
            graveOf("LifeVirtual", 440, 440);
            GraveRecord second = graveOf("LifeVirtual", 450, 440);
            GraveRecord third = graveOf("LifeVirtual", 460, 440);

            tick(20);
            assertEquals(GraveStatus.STORED_VIRTUALLY, second.status(), "still over the limit");
            assertEquals(0, second.placementAttempts());
            assertTrue(compassSlots(owner, second.graveId()).isEmpty());

            // A maximum of 0 lets upkeep place the waiting graves one per 20-tick pass. After two
            // passes both stand at their death x and z at height 64, each after one attempt and
            // with one compass.
            GraveConfig.get().storage.maximumGravesPerPlayer = 0;
            tick(20);
            List<GraveRecord> placed = List.of(second, third).stream().filter(GraveRecord::hasPhysicalPosition).toList();
            assertEquals(1, placed.size(), "one placement per pass");
            tick(20);
            for (GraveRecord grave : List.of(second, third)) {
                assertEquals(GraveStatus.PHYSICALLY_PLACED, grave.status());
                assertEquals(new BlockPos(grave.deathPosition().x(), 64, grave.deathPosition().z()), pos(grave));
                assertTrue(graveBlockAt(pos(grave)));
                assertEquals(1, grave.placementAttempts());
                assertEquals(1, compassSlots(owner, grave.graveId()).size());
            }
        });
    }
}
