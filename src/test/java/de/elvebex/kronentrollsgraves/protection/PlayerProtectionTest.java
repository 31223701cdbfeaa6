/*
 * Checks that players can neither attack nor break a grave, the block it stands on, or the
 * obsidian of its lava platform, while blocks one step further out stay breakable. The second test
 * toggles two fields of the shared GraveConfig: operatorsBypassProtection lets only operators
 * through, and protectFromPlayers switched off lets anyone break a grave. A finally block restores
 * both fields for later tests.
 */
package de.elvebex.kronentrollsgraves.protection;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class PlayerProtectionTest extends ModTestBase {

    /**
     * Refusal means that attackBlock and destroyBlock both return false and that the state at pos
     * is still the very same BlockState object, which holds because block states are shared
     * instances in Minecraft.
     */
    private void assertRefused(ServerPlayer player, BlockPos pos) {
        var before = server.overworld().getBlockState(pos);
        assertFalse(player.attackBlock(pos, Direction.UP), "attack at " + pos);
        assertFalse(player.destroyBlock(pos), "break at " + pos);
        assertSame(before, server.overworld().getBlockState(pos));
    }

    @Test
    void graveItsSupportAndItsPlatformCannotBeAttackedOrBroken() {
        BlockPos grave = pos(graveOf("ProtOwner", 100, 100));
        BlockPos onPlatform = pos(lavaGraveOf("ProtLava", 120, 100));
        ServerPlayer stranger = join("ProtStranger", 0);

        assertRefused(stranger, grave);
        assertTrue(graveBlockAt(grave));
        assertTrue(chat(stranger).contains("This grave is protected. Right-click it to access it."), chat(stranger));
        assertTrue(chat(stranger).contains("This grave is fully protected from being broken."), chat(stranger));
        // The support under a plain grave is stone. The obsidian at onPlatform.below().offset(1,
        // 0, -1) sits diagonally beside the platform's centre block.
        assertRefused(stranger, grave.below());
        assertTrue(is(grave.below(), Blocks.STONE));
        assertRefused(stranger, onPlatform.below().offset(1, 0, -1));
        assertTrue(is(onPlatform.below().offset(1, 0, -1), Blocks.OBSIDIAN));
        assertTrue(GraveSavedData.get(server).findAt(server.overworld(), grave).isPresent());

        // Blocks that are neither grave, support nor platform are the game's as usual.
        BlockPos beside = grave.below().offset(1, 0, 0);
        // beside is the block one east of the support, outside the protected set, so attacking and
        // breaking it both succeed. pastEdge, two east at platform level, is likewise breakable
        // once it is filled with cobblestone.
        assertTrue(stranger.attackBlock(beside, Direction.UP));
        assertTrue(stranger.destroyBlock(beside));
        assertTrue(isAir(beside));
        BlockPos pastEdge = onPlatform.below().offset(2, 0, 0);
        set(pastEdge, Blocks.COBBLESTONE);
        assertTrue(stranger.destroyBlock(pastEdge), "one block past the platform edge");
    }

    @Test
    void operatorsBypassOnlyWhenConfiguredAndProtectionCanBeSwitchedOff() {
        BlockPos grave = pos(graveOf("ProtOpOwner", 140, 100));
        ServerPlayer operator = join("ProtOperator", 2);
        ServerPlayer player = join("ProtPlain", 0);
        GraveConfig config = GraveConfig.get();
        try {
            // The operator joined with 2 where the plain player uses 0, yet with the bypass flag
            // still false the operator is refused like anyone else.
            assertRefused(operator, grave);

            config.access.operatorsBypassProtection = true;
            // With the bypass on, the plain player is still refused, whereas the operator can
            // attack the grave and break first its support and then the grave itself.
            assertRefused(player, grave.below());
            assertTrue(operator.attackBlock(grave, Direction.UP));
            assertTrue(operator.destroyBlock(grave.below()));
            assertTrue(isAir(grave.below()));
            assertTrue(operator.destroyBlock(grave));
            assertTrue(isAir(grave));
            config.access.operatorsBypassProtection = false;

            // The second grave is created while protection is still on. After protectFromPlayers
            // is set to false, the plain player breaks it directly.
            BlockPos second = pos(graveOf("ProtOffOwner", 160, 100));
            config.protection.protectFromPlayers = false;
            assertTrue(player.destroyBlock(second));
            assertTrue(isAir(second));
        } finally {
            // The first test's assertions rely on these values, so they are reset here even when
            // an assertion fails.
            config.access.operatorsBypassProtection = false;
            config.protection.protectFromPlayers = true;
        }
    }
}
