/*
 * Checks through ordinary game calls (using an item on a block, fluid spreading, piston pushes and
 * explosions) that a protected grave keeps solid blocks and lava out of the box around it, while
 * the same actions just outside that box still work. Each test builds its grave with graveOf at
 * its own x/z coordinates and uses its own player names, so the graves of different tests do not
 * share ground. The shared server from ModTestBase runs every action, and the assertions read the
 * world state afterwards.
 */
package de.elvebex.kronentrollsgraves.protection;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class MixinProtectionTest extends ModTestBase {

    @Test
    void solidBlockNextToAGraveIsRefusedAndAllowedElsewhere() {
        BlockPos grave = pos(graveOf("MixPlaceOwner", 200, 200));
        ServerPlayer builder = join("MixBuilder", 0);
        builder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 4));

        // useItemOn clicks the top face of the block under the target, so the dirt would land at
        // grave.offset(1, 0, 0), directly east of the grave; FAIL together with the unchanged
        // count of 4 shows that the refused placement used up no item.
        assertEquals(InteractionResult.FAIL, builder.useItemOn(grave.offset(1, -1, 0), Direction.UP));
        assertTrue(isAir(grave.offset(1, 0, 0)));
        assertEquals(4, builder.getMainHandItem().getCount());
        assertTrue(chat(builder).contains("Solid blocks cannot be placed directly next to a protected grave."), chat(builder));
        // The refused spot must also appear in a ClientboundBlockUpdatePacket among the packets
        // sent to the builder.
        assertTrue(builder.connection.getSentPackets().stream().anyMatch(packet ->
                packet instanceof ClientboundBlockUpdatePacket update && update.getPos().equals(grave.offset(1, 0, 0))),
                "the client is told the spot stayed empty");
        // Above the grave, too: the box reaches one block up.
        assertEquals(InteractionResult.FAIL, builder.useItemOn(grave.above(), Direction.UP));
        assertTrue(isAir(grave.above()));

        // Two blocks east is outside the box, so this placement succeeds. It is the first one that
        // uses up dirt, which is why the count drops from 4 to 3.
        assertEquals(InteractionResult.SUCCESS, builder.useItemOn(grave.offset(2, -1, 0), Direction.UP));
        assertTrue(is(grave.offset(2, 0, 0), Blocks.DIRT));
        assertEquals(3, builder.getMainHandItem().getCount());
    }

    @Test
    void lavaBucketAndFlowingLavaStayOutOfTheGraveArea() {
        BlockPos grave = pos(graveOf("MixLavaOwner", 240, 200));
        ServerPlayer griefer = join("MixGriefer", 0);
        griefer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LAVA_BUCKET));

        // One block west of the grave is refused and the lava bucket stays full. Three blocks west
        // is allowed, and only that success turns the item into an empty bucket.
        assertEquals(InteractionResult.FAIL, griefer.useItemOn(grave.offset(-1, -1, 0), Direction.UP));
        assertTrue(isAir(grave.offset(-1, 0, 0)));
        assertTrue(griefer.getMainHandItem().is(Items.LAVA_BUCKET));
        assertTrue(chat(griefer).contains("Lava cannot be placed directly next to a protected grave."), chat(griefer));
        assertEquals(InteractionResult.SUCCESS, griefer.useItemOn(grave.offset(-3, -1, 0), Direction.UP));
        assertTrue(is(grave.offset(-3, 0, 0), Blocks.LAVA));
        assertTrue(griefer.getMainHandItem().is(Items.BUCKET));

        // Water is allowed next to graves by default.
        griefer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        // The water lands at grave.offset(0, 0, 1), one block south of the grave and inside the
        // box, yet it is accepted.
        assertEquals(InteractionResult.SUCCESS, griefer.useItemOn(grave.offset(0, -1, 1), Direction.UP));
        assertTrue(is(grave.offset(0, 0, 1), Blocks.WATER));

        // Lava two blocks away may not flow into the box around the grave, but flows on elsewhere.
        ServerLevel level = server.overworld();
        set(grave.offset(2, 0, 0), Blocks.LAVA);
        // Spreading west from the lava two blocks east would fill grave.offset(1, 0, 0), the block
        // beside the grave. Spreading east fills grave.offset(3, 0, 0), which lies outside the
        // box.
        Fluids.LAVA.spreadFrom(level, grave.offset(2, 0, 0), Direction.WEST);
        assertTrue(isAir(grave.offset(1, 0, 0)));
        Fluids.LAVA.spreadFrom(level, grave.offset(2, 0, 0), Direction.EAST);
        assertTrue(is(grave.offset(3, 0, 0), Blocks.LAVA));
        assertTrue(graveBlockAt(grave));
    }

    @Test
    void pistonCannotPushAGraveButPushesOtherBlocks() {
        ServerLevel level = server.overworld();
        BlockPos grave = pos(graveOf("MixPistonOwner", 280, 200));
        set(grave.offset(-1, 0, 0), Blocks.COBBLESTONE);

        // The grave is the second block of the line, so the whole push fails.
        assertFalse(PistonBaseBlock.push(level, grave.offset(-2, 0, 0), Direction.EAST));
        // After the failed push, the cobblestone has not moved, nothing has been shoved past the
        // grave into grave.offset(1, 0, 0), and the grave's record can still be found at its
        // position.
        assertTrue(is(grave.offset(-1, 0, 0), Blocks.COBBLESTONE));
        assertTrue(graveBlockAt(grave));
        assertTrue(isAir(grave.offset(1, 0, 0)));
        assertTrue(GraveSavedData.get(server).findAt(level, grave).isPresent());

        // This is the control case, six blocks south of the grave and away from it. Pushing east
        // from free.offset(-1, 0, 0) moves the cobblestone one block east and leaves its old spot
        // empty.
        BlockPos free = grave.offset(0, 0, 6);
        set(free, Blocks.COBBLESTONE);
        assertTrue(PistonBaseBlock.push(level, free.offset(-1, 0, 0), Direction.EAST));
        assertTrue(isAir(free));
        assertTrue(is(free.offset(1, 0, 0), Blocks.COBBLESTONE));
    }

    @Test
    void explosionSparesGraveAndPlatformButNotTheGroundAround() {
        ServerLevel level = server.overworld();
        BlockPos grave = pos(graveOf("MixBoomOwner", 320, 200));
        // The explosion has no source entity, power 1.5, and its centre at the grave. Only the
        // grave block is spared: the support below it and the ground one block east are destroyed,
        // while the stone two blocks down is untouched.
        new ServerExplosion(level, null, Vec3.atCenterOf(grave), 1.5f).explode();
        assertTrue(graveBlockAt(grave));
        assertTrue(isAir(grave.below()), "the support block is not shielded from explosions");
        assertTrue(isAir(grave.offset(1, -1, 0)));
        assertTrue(is(grave.below(2), Blocks.STONE));

        // The lost support may be put back; its neighbours in the box may not be filled.
        ServerPlayer builder = join("MixBoomBuilder", 0);
        builder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT, 2));
        // Clicking the top of grave.offset(1, -2, 0) would fill grave.offset(1, -1, 0), beside the
        // lost support, and that is refused. Clicking grave.below(2) puts dirt back into the
        // support spot, and that is allowed.
        assertEquals(InteractionResult.FAIL, builder.useItemOn(grave.offset(1, -2, 0), Direction.UP));
        assertTrue(isAir(grave.offset(1, -1, 0)));
        assertEquals(InteractionResult.SUCCESS, builder.useItemOn(grave.below(2), Direction.UP));
        assertTrue(is(grave.below(), Blocks.DIRT));

        // A grave on an emergency platform over lava: the obsidian stays, a block beside it goes.
        BlockPos raised = pos(lavaGraveOf("MixBoomLava", 360, 200));
        set(raised.offset(2, -1, 0), Blocks.COBBLESTONE);
        // This blast, with power 2.5, is centred at platform level under the raised grave. All 9
        // obsidian blocks counted by platformObsidian must remain, while the cobblestone two
        // blocks east at the same level is destroyed.
        new ServerExplosion(level, null, Vec3.atCenterOf(raised.below()), 2.5f).explode();
        assertTrue(graveBlockAt(raised));
        assertEquals(9, platformObsidian(raised));
        assertTrue(isAir(raised.offset(2, -1, 0)), "a block just past the platform edge");
    }
}
