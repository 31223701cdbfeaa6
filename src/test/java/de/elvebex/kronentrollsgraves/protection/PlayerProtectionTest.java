package de.elvebex.kronentrollsgraves.protection;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PlayerProtectionTest extends ModTestBase {

    /** The player dies at the given spot holding a diamond and respawns; returns the grave's block. */
    private BlockPos dieAt(ServerPlayer player, int x, int y, int z) {
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 1));
        player.teleportTo(server.overworld(), x + 0.5, y, z + 0.5);
        player.hurtServer(player.level(), DamageSource.generic(), 1000f);
        player.respawn();
        GravePosition p = GraveSavedData.get(server).findByOwner(player.getUUID()).getLast().gravePosition();
        return new BlockPos(p.x(), p.y(), p.z());
    }

    /** The player dies in a lava pool sunk into the ground at (cx, 63, cz); the grave stands on a 3x3 obsidian platform. */
    private BlockPos dieInLava(ServerPlayer player, int cx, int cz) {
        ServerLevel level = server.overworld();
        for (int x = cx - 2; x <= cx + 2; x++) {
            for (int z = cz - 2; z <= cz + 2; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.LAVA.defaultBlockState(), 3);
        }
        BlockPos grave = dieAt(player, cx, 63, cz);
        assertEquals(new BlockPos(cx, 65, cz), grave);
        return grave;
    }

    private void assertRefused(ServerPlayer player, BlockPos pos) {
        var before = server.overworld().getBlockState(pos);
        assertFalse(player.attackBlock(pos, Direction.UP), "attack at " + pos);
        assertFalse(player.destroyBlock(pos), "break at " + pos);
        assertSame(before, server.overworld().getBlockState(pos));
    }

    @Test
    void graveItsSupportAndItsPlatformCannotBeAttackedOrBroken() {
        ServerLevel level = server.overworld();
        BlockPos grave = dieAt(join("ProtOwner", 0), 100, 64, 100);
        BlockPos onPlatform = dieInLava(join("ProtLava", 0), 120, 100);
        ServerPlayer stranger = join("ProtStranger", 0);

        assertRefused(stranger, grave);
        assertTrue(level.getBlockState(grave).is(Blocks.POLISHED_BLACKSTONE_WALL));
        assertTrue(chat(stranger).contains("This grave is protected. Right-click it to access it."), chat(stranger));
        assertTrue(chat(stranger).contains("This grave is fully protected from being broken."), chat(stranger));
        assertRefused(stranger, grave.below());
        assertTrue(level.getBlockState(grave.below()).is(Blocks.STONE));
        assertRefused(stranger, onPlatform.below().offset(1, 0, -1));
        assertTrue(level.getBlockState(onPlatform.below().offset(1, 0, -1)).is(Blocks.OBSIDIAN));
        assertTrue(GraveSavedData.get(server).findAt(level, grave).isPresent());

        // Blocks that are neither grave, support nor platform are the game's as usual.
        BlockPos beside = grave.below().offset(1, 0, 0);
        assertTrue(stranger.attackBlock(beside, Direction.UP));
        assertTrue(stranger.destroyBlock(beside));
        assertTrue(level.getBlockState(beside).isAir());
        BlockPos pastEdge = onPlatform.below().offset(2, 0, 0);
        level.setBlock(pastEdge, Blocks.COBBLESTONE.defaultBlockState(), 3);
        assertTrue(stranger.destroyBlock(pastEdge), "one block past the platform edge");
    }

    @Test
    void operatorsBypassOnlyWhenConfiguredAndProtectionCanBeSwitchedOff() {
        ServerLevel level = server.overworld();
        BlockPos grave = dieAt(join("ProtOpOwner", 0), 140, 64, 100);
        ServerPlayer operator = join("ProtOperator", 2);
        ServerPlayer player = join("ProtPlain", 0);
        GraveConfig config = GraveConfig.get();
        try {
            assertRefused(operator, grave);

            config.access.operatorsBypassProtection = true;
            assertRefused(player, grave.below());
            assertTrue(operator.attackBlock(grave, Direction.UP));
            assertTrue(operator.destroyBlock(grave.below()));
            assertTrue(level.getBlockState(grave.below()).isAir());
            assertTrue(operator.destroyBlock(grave));
            assertTrue(level.getBlockState(grave).isAir());
            config.access.operatorsBypassProtection = false;

            BlockPos second = dieAt(join("ProtOffOwner", 0), 160, 64, 100);
            config.protection.protectFromPlayers = false;
            assertTrue(player.destroyBlock(second));
            assertTrue(level.getBlockState(second).isAir());
        } finally {
            config.access.operatorsBypassProtection = false;
            config.protection.protectFromPlayers = true;
        }
    }
}
