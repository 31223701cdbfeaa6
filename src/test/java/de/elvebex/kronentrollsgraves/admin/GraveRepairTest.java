package de.elvebex.kronentrollsgraves.admin;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** `/graveadmin repair [graveId]`: stored graves brought back in line with the world. */
class GraveRepairTest extends ModTestBase {

    /** The player dies at (x, 64, z) holding 5 diamonds and respawns. */
    private GraveRecord graveOf(String name, int x, int z) {
        ServerPlayer owner = join(name, 0);
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        owner.teleportTo(server.overworld(), x + 0.5, 64, z + 0.5);
        owner.hurtServer(owner.level(), DamageSource.generic(), 1000f);
        owner.respawn();
        return GraveSavedData.get(server).findByOwner(owner.getUUID()).getLast();
    }

    private static BlockPos pos(GraveRecord grave) {
        return new BlockPos(grave.gravePosition().x(), grave.gravePosition().y(), grave.gravePosition().z());
    }

    private GraveStatus status(GraveRecord grave) {
        return GraveSavedData.get(server).findById(grave.graveId()).orElseThrow().status();
    }

    private boolean wallAt(BlockPos pos) {
        return server.overworld().getBlockState(pos).is(Blocks.POLISHED_BLACKSTONE_WALL);
    }

    private static String last(ServerPlayer player) {
        return player.getSystemMessages().getLast().getString();
    }

    @Test
    void repairOfOneGravePutsBackItsMissingBlock() {
        GraveRecord grave = graveOf("RepairOwner", 10, 70);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("RepairAdmin", 3);
        server.overworld().removeBlock(at, false);

        assertEquals(1, type(admin, "/graveadmin repair " + grave.graveId()));
        assertEquals("Repair of grave " + grave.graveId() + ": grave block restored.", last(admin));
        assertTrue(wallAt(at));
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(grave));

        assertEquals(1, type(admin, "/graveadmin repair " + grave.graveId()));
        assertEquals("Repair of grave " + grave.graveId() + ": grave was already valid.", last(admin));
    }

    @Test
    void repairOfOneGraveReportsWhatItCannotMend() {
        ServerLevel level = server.overworld();
        ServerPlayer admin = join("RepairOneAdmin", 4);

        GraveRecord blocked = graveOf("RepairBlocked", 14, 70);
        level.setBlock(pos(blocked), Blocks.COBBLESTONE.defaultBlockState(), 3);
        assertEquals(0, type(admin, "/graveadmin repair " + blocked.graveId()));
        assertEquals("Repair of grave " + blocked.graveId() + ": grave position is blocked.", last(admin));
        assertTrue(level.getBlockState(pos(blocked)).is(Blocks.COBBLESTONE), "a foreign block is never overwritten");
        assertEquals(GraveStatus.RECOVERY_REQUIRED, status(blocked));

        // A grave still on its old barrel carrier is a grave, not a blocked spot.
        GraveRecord legacy = graveOf("RepairLegacy", 18, 70);
        level.setBlock(pos(legacy), Blocks.BARREL.defaultBlockState(), 3);
        assertEquals(1, type(admin, "/graveadmin repair " + legacy.graveId()));
        assertEquals("Repair of grave " + legacy.graveId() + ": grave was already valid.", last(admin));
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(legacy));

        // An unloaded chunk may still hold the block: reported, the grave left as it is.
        GraveRecord far = graveOf("RepairFar", 40, 70);
        level.getWorldBorder().setSize(60);
        assertEquals(0, type(admin, "/graveadmin repair " + far.graveId()));
        assertEquals("Repair of grave " + far.graveId() + ": dimension or chunk unavailable.", last(admin));
        assertEquals(GraveStatus.PHYSICALLY_PLACED, status(far));

        GraveConfig.GraveStorage storage = GraveConfig.get().storage;
        int limit = storage.maximumGravesPerPlayer;
        storage.maximumGravesPerPlayer = 1;
        try {
            graveOf("RepairVirtual", 22, 70);
            GraveRecord virtual = graveOf("RepairVirtual", 26, 70);
            assertEquals(0, type(admin, "/graveadmin repair " + virtual.graveId()));
            assertEquals("Repair of grave " + virtual.graveId() + ": grave has no physical position.", last(admin));
        } finally {
            storage.maximumGravesPerPlayer = limit;
        }

        assertEquals(0, type(admin, "/graveadmin repair nonsense"));
        assertEquals("Invalid grave UUID.", last(admin));
        assertEquals(0, type(admin, "/graveadmin repair " + UUID.randomUUID()));
        assertEquals("The selected grave was not found.", last(admin));

        ServerPlayer inspector = join("RepairInspector", 2);
        assertEquals(0, type(inspector, "/graveadmin repair " + blocked.graveId()));
        assertFalse(chat(inspector).contains("Repair of grave"), chat(inspector));
        assertEquals(0, console("graveadmin repair"));
        assertEquals("This command can only be used by a player.", consoleText());
    }

    @Test
    void repairOfAllGravesMendsEachAndMakesOrphanedPlatformsDue() {
        ServerLevel level = server.overworld();
        ServerPlayer admin = join("RepairAllAdmin", 3);
        GraveRecord first = graveOf("RepairAllA", 10, 80);
        GraveRecord second = graveOf("RepairAllB", 14, 80);
        GraveRecord intact = graveOf("RepairAllC", 18, 80);
        GraveRecord blocked = graveOf("RepairAllD", 22, 80);
        // A void grave on a temporary platform, removed by an admin: its platform waits five seconds.
        for (int x = 59; x <= 61; x++) {
            for (int z = 79; z <= 81; z++) {
                for (int y = ServerLevel.MIN_Y; y <= 63; y++) level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        ServerPlayer fallen = join("RepairAllFallen", 0);
        fallen.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
        fallen.teleportTo(level, 60.5, -100, 80.5);
        fallen.hurtServer(level, DamageSource.outOfWorld(), 1000f);
        fallen.respawn();
        GraveRecord voidGrave = GraveSavedData.get(server).findByOwner(fallen.getUUID()).getFirst();
        type(admin, "/graveadmin remove " + voidGrave.graveId());
        type(admin, removeButton(admin));
        BlockPos platformCentre = new BlockPos(60, ServerLevel.MIN_Y, 80);
        tick(20);
        assertTrue(level.getBlockState(platformCentre).is(Blocks.OBSIDIAN));
        level.removeBlock(pos(first), false);
        level.removeBlock(pos(second), false);
        level.setBlock(pos(blocked), Blocks.DIRT.defaultBlockState(), 3);

        assertEquals(2, type(admin, "/graveadmin repair"));
        assertEquals("Grave repair completed. Checked: 4, restored grave blocks: 2, already valid: 1, blocked positions: 1,"
                + " unavailable dimensions: 0, orphaned platforms scheduled: 1, invalid platform records: 0.", last(admin));
        assertTrue(wallAt(pos(first)) && wallAt(pos(second)) && wallAt(pos(intact)));
        assertTrue(level.getBlockState(pos(blocked)).is(Blocks.DIRT));
        assertEquals(GraveStatus.RECOVERY_REQUIRED, status(blocked));

        tick(20);
        assertTrue(level.getBlockState(platformCentre).isAir(), "the orphaned platform went on the next pass");
        assertTrue(TemporaryPlatformSavedData.get(server).findByGraveId(voidGrave.graveId()).isEmpty());
    }

    private static String removeButton(ServerPlayer player) {
        for (Component line : player.getSystemMessages().reversed()) {
            for (Component part : line.getSiblings()) {
                if (part.getStyle().getClickEvent() instanceof ClickEvent.RunCommand run
                        && run.command().startsWith("/graveadminremove confirm ")) return run.command();
            }
        }
        throw new AssertionError("no remove button in: " + chat(player));
    }
}
