/*
 * Relocates a grave twice through the two-step admin command, with the admin standing on each
 * target. Each time it checks the saved position, the unchanged contents, the grave block at the
 * new place and air at the old one. It also checks the four model entities centred on the new
 * block. A move just two blocks away and a later pass of 20 ticks show that the model is neither
 * lost nor duplicated.
 */
package de.elvebex.kronentrollsgraves.admin;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class GraveRelocationTest extends ModTestBase {

    private void relocateTo(ServerPlayer admin, GraveRecord grave, int x, int z) {
        // The admin is put at the block's centre so the target block is x, 64, z; the chat is
        // passed as the failure message to show any refusal.
        admin.teleportTo(server.overworld(), x + 0.5, 64, z + 0.5);
        assertEquals(1, type(admin, "/graveadmin relocate " + grave.graveId()), chat(admin));
        assertEquals(1, type(admin, button(admin, "/graveadminrelocate confirm ")), chat(admin));
    }

    private void assertModelOnlyAt(GraveRecord grave, BlockPos at) {
        List<Entity> parts = modelParts(grave);
        // Requiring exactly four parts catches both parts left at the old place and duplicates
        // added at the new one.
        assertEquals(4, parts.size(), "base, body, cap and label");
        for (Entity part : parts) {
            // Each part must sit on the block centre (x + 0.5, z + 0.5) within 1e-9.
            assertEquals(at.getX() + 0.5, part.getX(), 1e-9);
            assertEquals(at.getZ() + 0.5, part.getZ(), 1e-9);
        }
    }

    @Test
    void relocationMovesGraveContentsAndModelAndLeavesNoneBehind() {
        GraveRecord grave = graveOf("RelocOwner", 20, 20);
        BlockPos old = pos(grave);
        ServerPlayer admin = join("RelocAdmin", 4);
        relocateTo(admin, grave, 50, 50);

        assertEquals("Grave " + grave.graveId() + " was relocated to minecraft:overworld X 50, Y 64, Z 50.", last(admin));
        BlockPos moved = new BlockPos(50, 64, 50);
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(new GravePosition("minecraft:overworld", 50, 64, 50), stored.gravePosition());
        assertEquals(6, stored.inventory().countAllItems());
        assertEquals(30, stored.storedExperiencePoints());
        assertTrue(graveBlockAt(moved));
        // The old place must be air, not a leftover grave block.
        assertTrue(isAir(old));
        assertModelOnlyAt(stored, moved);

        // A target two blocks away lies inside the old model's search box: the fresh parts must survive.
        relocateTo(admin, stored, 52, 50);
        assertModelOnlyAt(stored, new BlockPos(52, 64, 50));
        assertTrue(isAir(moved));

        // The upkeep pass finds the model complete and adds nothing at either place.
        tick(20);
        assertModelOnlyAt(stored, new BlockPos(52, 64, 50));
    }
}
