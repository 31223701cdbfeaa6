/*
 * Runs `/graveadmin repair` against graves whose world state has been spoiled in different ways.
 * The block is removed, a foreign block or barrel is placed, the world border is shrunk, or the
 * grave is virtual. Each case then checks the chat report, the block left at the grave's position
 * and the status stored for it. The one-grave form returned 1 for a restored or already-valid
 * grave and 0 for every refusal here. The all-graves form reports totals and returned 2 when it
 * restored two blocks. It also schedules a platform whose grave was removed, which the next pass
 * clears.
 */
package de.elvebex.kronentrollsgraves.admin;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** `/graveadmin repair [graveId]`: stored graves brought back in line with the world. */
class GraveRepairTest extends ModTestBase {

    private GraveStatus status(GraveRecord grave) {
        // The status is read from saved data each time, since the record captured at creation does
        // not change.
        return GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().status();
    }

    @Test
    void repairOfOneGravePutsBackItsMissingBlock() {
        GraveRecord grave = graveOf("RepairOwner", 10, 70);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("RepairAdmin", 3);
        server.overworld().removeBlock(at, false);

        assertEquals(1, type(admin, "/graveadmin repair " + grave.graveId()));
        assertEquals("Repair of grave " + grave.graveId() + ": grave block restored.", last(admin));
        assertTrue(graveBlockAt(at));
        // Restoring the block also sets the status back to PHYSICALLY_PLACED.
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(grave));

        // A second repair finds nothing to do and still returns 1.
        assertEquals(1, type(admin, "/graveadmin repair " + grave.graveId()));
        assertEquals("Repair of grave " + grave.graveId() + ": grave was already valid.", last(admin));
    }

    @Test
    void repairOfOneGraveReportsWhatItCannotMend() {
        ServerPlayer admin = join("RepairOneAdmin", 4);

        GraveRecord blocked = graveOf("RepairBlocked", 14, 70);
        set(pos(blocked), Blocks.COBBLESTONE);
        assertEquals(0, type(admin, "/graveadmin repair " + blocked.graveId()));
        assertEquals("Repair of grave " + blocked.graveId() + ": grave position is blocked.", last(admin));
        assertTrue(is(pos(blocked), Blocks.COBBLESTONE), "a foreign block is never overwritten");
        // A blocked grave is marked RECOVERY_REQUIRED instead of being given a new block.
        assertEquals(GraveStatus.RECOVERY_REQUIRED, status(blocked));

        // A grave still on its old barrel carrier is a grave, not a blocked spot.
        GraveRecord legacy = graveOf("RepairLegacy", 18, 70);
        set(pos(legacy), Blocks.BARREL);
        assertEquals(1, type(admin, "/graveadmin repair " + legacy.graveId()));
        assertEquals("Repair of grave " + legacy.graveId() + ": grave was already valid.", last(admin));
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(legacy));

        // An unloaded chunk may still hold the block: reported, the grave left as it is.
        GraveRecord far = graveOf("RepairFar", 40, 70);
        // With the default border centre at 0, a width of 60 puts X 40 outside the border, so the
        // repair cannot reach the position.
        server.overworld().getWorldBorder().setSize(60);
        assertEquals(0, type(admin, "/graveadmin repair " + far.graveId()));
        assertEquals("Repair of grave " + far.graveId() + ": dimension or chunk unavailable.", last(admin));
        // The status stays as it was because the block might still exist there.
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(far));

        // With a limit of one, the owner's second grave is reported as having no physical
        // position, so there is nothing to repair.
        withGraveLimit(1, () -> {
            graveOf("RepairVirtual", 22, 70);
            GraveRecord virtual = graveOf("RepairVirtual", 26, 70);
            assertEquals(0, type(admin, "/graveadmin repair " + virtual.graveId()));
            assertEquals("Repair of grave " + virtual.graveId() + ": grave has no physical position.", last(admin));
        });

        // Text that is not a UUID and a UUID with no grave get different replies.
        assertEquals(0, type(admin, "/graveadmin repair nonsense"));
        assertEquals("Invalid grave UUID.", last(admin));
        assertEquals(0, type(admin, "/graveadmin repair " + UUID.randomUUID()));
        assertEquals("The selected grave was not found.", last(admin));

        ServerPlayer inspector = join("RepairInspector", 2);
        assertEquals(0, type(inspector, "/graveadmin repair " + blocked.graveId()));
        // Level 2 passes the root command but is refused at the 'repair' node.
        assertEquals("Not permitted at 'repair' in: graveadmin repair " + blocked.graveId(), chat(inspector));
        // The console is refused because the command requires a player.
        assertEquals(0, console("graveadmin repair"));
        assertEquals("This command can only be used by a player.", consoleText());
    }

    @Test
    void repairOfAllGravesMendsEachAndMakesOrphanedPlatformsDue() {
        ServerPlayer admin = join("RepairAllAdmin", 3);
        GraveRecord first = graveOf("RepairAllA", 10, 80);
        GraveRecord second = graveOf("RepairAllB", 14, 80);
        GraveRecord intact = graveOf("RepairAllC", 18, 80);
        GraveRecord blocked = graveOf("RepairAllD", 22, 80);
        // A void grave on a temporary platform, removed by an admin: its platform waits five seconds.
        GraveRecord voidGrave = voidGraveOf("RepairAllFallen", 60, 80);
        type(admin, "/graveadmin remove " + voidGrave.graveId());
        type(admin, button(admin, "/graveadminremove confirm "));
        BlockPos platformCentre = new BlockPos(60, ServerLevel.MIN_Y, 80);
        // A second after the removal the platform's obsidian centre is still there.
        tick(20);
        assertTrue(is(platformCentre, Blocks.OBSIDIAN));
        server.overworld().removeBlock(pos(first), false);
        server.overworld().removeBlock(pos(second), false);
        set(pos(blocked), Blocks.DIRT);

        // The four graves give 2 restored blocks (first, second), 1 already valid (intact) and 1
        // blocked (blocked); the command returns 2.
        assertEquals(2, type(admin, "/graveadmin repair"));
        assertEquals("Grave repair completed. Checked: 4, restored grave blocks: 2, already valid: 1, blocked positions: 1,"
                + " unavailable dimensions: 0, orphaned platforms scheduled: 1, invalid platform records: 0.", last(admin));
        assertTrue(graveBlockAt(pos(first)) && graveBlockAt(pos(second)) && graveBlockAt(pos(intact)));
        assertTrue(is(pos(blocked), Blocks.DIRT));
        // The dirt is kept, and the grave under it is marked RECOVERY_REQUIRED.
        assertEquals(GraveStatus.RECOVERY_REQUIRED, status(blocked));

        // The orphaned platform counted in the report goes on the next pass, together with its
        // saved platform record.
        tick(20);
        assertTrue(isAir(platformCentre), "the orphaned platform went on the next pass");
        assertTrue(TemporaryPlatformSavedData.get(server).findByGraveId(voidGrave.graveId()).isEmpty());
    }
}
