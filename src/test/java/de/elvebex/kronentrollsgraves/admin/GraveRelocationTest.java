package de.elvebex.kronentrollsgraves.admin;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.appearance.GravestoneDisplayService;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class GraveRelocationTest extends ModTestBase {

    /** The run-command of the last chat line's button whose command starts with the prefix. */
    private static String lastButtonCommand(ServerPlayer player, String prefix) {
        List<String> commands = new ArrayList<>();
        player.getSystemMessages().forEach(line -> collectCommands(line, commands));
        return commands.reversed().stream().filter(c -> c.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " button in: " + chat(player)));
    }

    private static void collectCommands(Component component, List<String> commands) {
        if (component.getStyle().getClickEvent() instanceof ClickEvent.RunCommand run) commands.add(run.command());
        component.getSiblings().forEach(sibling -> collectCommands(sibling, commands));
    }

    private List<Entity> modelParts(GraveRecord grave) {
        return server.overworld().getEntities().stream().filter(e -> e.entityTags()
                .contains(GravestoneDisplayService.GRAVE_ID_TAG_PREFIX + grave.graveId())).toList();
    }

    private void relocateTo(ServerPlayer admin, GraveRecord grave, int x, int z) {
        admin.teleportTo(server.overworld(), x + 0.5, 64, z + 0.5);
        assertEquals(1, type(admin, "/graveadmin relocate " + grave.graveId()), chat(admin));
        assertEquals(1, type(admin, lastButtonCommand(admin, "/graveadminrelocate confirm ")), chat(admin));
    }

    private void assertModelOnlyAt(GraveRecord grave, BlockPos at) {
        List<Entity> parts = modelParts(grave);
        assertEquals(4, parts.size(), "base, body, cap and label");
        for (Entity part : parts) {
            assertEquals(at.getX() + 0.5, part.getX(), 1e-9);
            assertEquals(at.getZ() + 0.5, part.getZ(), 1e-9);
        }
    }

    @Test
    void relocationMovesTheGravestoneModelAndLeavesNoneBehind() {
        ServerLevel level = server.overworld();
        ServerPlayer owner = join("RelocOwner", 0);
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        owner.teleportTo(level, 20.5, 64, 20.5);
        owner.hurtServer(level, DamageSource.generic(), 1000f);
        GraveRecord grave = GraveSavedData.get(server).findByOwner(owner.getUUID()).getFirst();
        BlockPos old = new BlockPos(20, 64, 20);
        assertModelOnlyAt(grave, old);

        ServerPlayer admin = join("RelocAdmin", 4);
        relocateTo(admin, grave, 50, 50);

        BlockPos moved = new BlockPos(50, 64, 50);
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(new GravePosition("minecraft:overworld", 50, 64, 50), stored.gravePosition());
        assertTrue(level.getBlockState(moved).is(Blocks.POLISHED_BLACKSTONE_WALL));
        assertTrue(level.getBlockState(old).isAir());
        assertModelOnlyAt(stored, moved);

        // A target two blocks away lies inside the old model's search box: the fresh parts must survive.
        relocateTo(admin, stored, 52, 50);
        assertModelOnlyAt(stored, new BlockPos(52, 64, 50));
        assertTrue(level.getBlockState(moved).isAir());

        // The upkeep pass finds the model complete and adds nothing at either place.
        tick(20);
        assertModelOnlyAt(stored, new BlockPos(52, 64, 50));
    }
}
