/*
 * Drives the restore, relocate and remove commands through chat. A prepare command posts a prompt
 * with buttons, `button` pulls the confirm or cancel command for one id out of chat, and `type`
 * runs it as a chosen player. The assertions compare the result to 1 or 0 and read the reply text.
 * `assertIdRules` checks the same id rules for all three jobs, and `assertUntouched` rereads the
 * saved grave to show that a refusal changed nothing. The expiry case fetches each service's
 * static pending map by reflection and puts an aged copy under the same id. The confirm path then
 * meets an expired record without any waiting. Order matters: each confirm id is read from the
 * newest prompt, and for restore a newer prompt makes the older id invalid.
 */
package de.elvebex.kronentrollsgraves.admin;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The two-step admin jobs: restore, relocate and remove, each prepared, then confirmed or cancelled by id. */
class GraveAdminConfirmationTest extends ModTestBase {
    /**
     * Replies for an id that is unknown, cancelled, used, replaced, expired or owned by someone
     * else; restore words it differently from the other two, so each job keeps its own text.
     */
    private static final String RESTORE_INVALID = "This confirmation does not exist or no longer belongs to you.";
    private static final String RELOCATE_INVALID = "This relocation confirmation does not exist or does not belong to you.";
    private static final String REMOVE_INVALID = "This removal confirmation does not exist or does not belong to you.";

    /** The grave as stored now is unchanged: its block, its place and all its contents. */
    private void assertUntouched(GraveRecord grave, BlockPos at) {
        // The record is read again from saved data instead of trusting the object passed in, which
        // was captured before the commands ran; orElseThrow fails if the grave was deleted.
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(new GravePosition("minecraft:overworld", at.getX(), at.getY(), at.getZ()), stored.gravePosition());
        assertTrue(graveBlockAt(at));
        // Six items and 30 XP are the contents the prompts report for a fresh grave from graveOf,
        // so any partial transfer or deletion shows here.
        assertEquals(6, stored.inventory().countAllItems());
        assertEquals(30, stored.storedExperiencePoints());
    }

    /**
     * The id rules restore, relocate and remove share: an inspector may not prepare; a foreign cancel is refused; a
     * cancelled id is dead; a foreign confirm is refused and uses the id up; unknown and malformed ids are refused.
     */
    private void assertIdRules(ServerPlayer admin, ServerPlayer other, String prepare, String command, String prompt,
            String invalid, String cancelled) {
        // The inspector's name is built from the admin's name so each call joins a distinct
        // player; level 2 is expected to allow inspection but not preparing.
        ServerPlayer inspector = join(admin.getGameProfile().name() + "Inspector", 2);
        assertEquals(0, type(inspector, prepare), "inspect alone may not prepare");
        // For "/graveadmin restore <id> Heir", split(" ")[1] is "restore" and substring(1) drops
        // the slash, giving "Not permitted at 'restore' in: graveadmin restore <id> Heir";
        // comparing the whole chat proves this was the inspector's only message.
        assertEquals("Not permitted at '" + prepare.split(" ")[1] + "' in: " + prepare.substring(1), chat(inspector));

        assertEquals(1, type(admin, prepare));
        String cancel = button(admin, command + " cancel ");
        String confirm = button(admin, command + " confirm ");
        // A foreign cancel still returns 1 and only prints the refusal; the admin's own cancel
        // right after succeeds, so a foreign cancel does not use the id up.
        assertEquals(1, type(other, cancel));
        assertEquals(invalid, last(other));
        assertEquals(1, type(admin, cancel));
        assertEquals(cancelled, last(admin));
        assertEquals(0, type(admin, confirm));
        assertEquals(invalid, last(admin));

        // The cancelled id stays dead, so a fresh prepare is needed and its new confirm id is read
        // again from chat.
        type(admin, prepare);
        confirm = button(admin, command + " confirm ");
        // Unlike a foreign cancel, a foreign confirm returns 0, and the next step shows it also
        // spent the id for the admin.
        assertEquals(0, type(other, confirm));
        assertEquals(invalid, last(other));
        assertEquals(0, type(admin, confirm), "used up by the foreign attempt");
        assertEquals(invalid, last(admin));
        // A well-formed UUID that was never issued gets the same reply as a cancelled or used id.
        assertEquals(0, type(admin, command + " confirm " + UUID.randomUUID()));
        assertEquals(invalid, last(admin));
        // Text that is not a UUID fails parsing before any lookup, hence the separate "Invalid
        // UUID." reply.
        assertEquals(0, type(admin, command + " confirm nonsense"));
        assertEquals("Invalid UUID.", last(admin));
    }

    @Test
    void confirmedRestoreGivesEverythingToTheTargetAndRemovesTheGrave() {
        GraveRecord grave = graveOf("RestOwner", 10, 30);
        ServerPlayer admin = join("RestAdmin", 3);
        ServerPlayer heir = join("RestHeir", 0);

        // Level 3 is enough to prepare a restore; the heir at level 0 is only the receiver.
        assertEquals(1, type(admin, "/graveadmin restore " + grave.graveId() + " RestHeir"));
        assertTrue(chat(admin).contains("Administratively restore grave " + grave.graveId()
                + " owned by RestOwner to RestHeir? Items: 6, stacks: 2, XP: 30."), chat(admin));
        // The prompt text comes before the button line, so it is searched in the whole chat while
        // the last line holds only the two buttons.
        assertEquals("[Confirm]  [Cancel]", last(admin));

        assertEquals(1, type(admin, button(admin, "/graveadmin confirm ")));

        // Five diamonds in slot 0 and one emerald in slot 5 add up to the prompt's "Items: 6,
        // stacks: 2".
        assertTrue(ItemStack.matches(new ItemStack(Items.DIAMOND, 5), heir.getInventory().getItem(0)));
        assertTrue(ItemStack.matches(new ItemStack(Items.EMERALD, 1), heir.getInventory().getItem(5)));
        assertEquals(30, heir.totalExperience);
        assertEquals("Administrative restoration for RestHeir completed. Transferred: 6 items, remaining: 0 items, XP: 30.", last(admin));
        // The heir is told the grave's number (#1), not its UUID.
        assertTrue(chat(heir).contains("An administrator restored contents from grave #1 to you."), chat(heir));
        assertGraveGone(grave);
    }

    @Test
    void restoreRefusesCancelledForeignReplacedUnknownIdsAndAnOfflineTarget() {
        GraveRecord grave = graveOf("RestKeep", 14, 30);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("RestKeepAdmin", 4);
        ServerPlayer other = join("RestKeepOther", 4);
        ServerPlayer heir = join("RestKeepHeir", 0);
        String prepare = "/graveadmin restore " + grave.graveId() + " RestKeepHeir";

        // An unknown or offline name is refused at prepare time, before any confirmation exists.
        assertEquals(0, type(admin, "/graveadmin restore " + grave.graveId() + " Nobody"));
        assertEquals("The selected target player is not online.", last(admin));
        assertIdRules(admin, other, prepare, "/graveadmin", "Administratively restore", RESTORE_INVALID,
                "The administrative restoration was cancelled.");

        // A newer preparation replaces the older one of the same admin.
        type(admin, prepare);
        String older = button(admin, "/graveadmin confirm ");
        type(admin, prepare);
        assertEquals(0, type(admin, older));
        assertEquals(RESTORE_INVALID, last(admin));

        // The target is checked again at confirm: the heir leaves between prompt and confirm, and
        // the reply differs from the prepare-time one ("no longer online").
        type(admin, prepare);
        String late = button(admin, "/graveadmin confirm ");
        server.leavePlayer(heir);
        assertEquals(0, type(admin, late));
        assertEquals("The selected target player is no longer online.", last(admin));
        // None of the refused confirms in this case moved, emptied or removed the grave.
        assertUntouched(grave, at);
    }

    @Test
    void relocationRefusesCancelledForeignUnknownIdsAndATargetBlockedSinceThePrompt() {
        GraveRecord grave = graveOf("MoveOwner", 10, 40);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("MoveAdmin", 4);
        ServerPlayer other = join("MoveOther", 3);
        // The relocation target is taken from where the admin stands: 60.5, 64, 40.5 becomes block
        // X 60, Y 64, Z 40 in the prompt.
        admin.teleportTo(server.overworld(), 60.5, 64, 40.5);
        String prepare = "/graveadmin relocate " + grave.graveId();

        assertIdRules(admin, other, prepare, "/graveadminrelocate", "Relocate grave", RELOCATE_INVALID,
                "The administrative relocation was cancelled.");
        // `assertIdRules` left no usable id behind, so a new prepare is needed before the prompt
        // text and the confirm can be checked.
        type(admin, prepare);
        assertTrue(chat(admin).contains("Relocate grave " + grave.graveId() + " owned by MoveOwner? Old: "), chat(admin));
        assertTrue(chat(admin).contains(". New: minecraft:overworld at X 60, Y 64, Z 40."), chat(admin));

        // The target is checked again on confirm: a block placed there meanwhile stops the move.
        String confirm = button(admin, "/graveadminrelocate confirm ");
        BlockPos target = new BlockPos(60, 64, 40);
        set(target, Blocks.COBBLESTONE);
        assertEquals(0, type(admin, confirm));
        // The refusal asks for a new prepare, and the cobblestone that blocked the target is left
        // in place.
        assertEquals("The target position is no longer safe or free. Prepare the relocation again.", last(admin));
        assertTrue(is(target, Blocks.COBBLESTONE));
        assertUntouched(grave, at);
    }

    @Test
    void confirmedRemovalDeletesTheGraveWithItsContents() {
        GraveRecord grave = graveOf("RemOwner", 10, 50);
        ServerPlayer admin = join("RemAdmin", 3);

        assertEquals(1, type(admin, "/graveadmin remove " + grave.graveId()));
        // The warning gives the counts the confirm will delete, the same six items, two stacks and
        // 30 XP a restore would move.
        assertTrue(chat(admin).contains("WARNING: This grave still contains 6 items in 2 stacks and 30 XP. These contents will be"
                + " permanently deleted. Permanently remove grave " + grave.graveId() + " owned by RemOwner?"), chat(admin));
        // The confirm button is labelled differently from restore's "[Confirm]", though its
        // command still has the form "/graveadminremove confirm <id>".
        assertEquals("[Permanently delete]  [Cancel]", last(admin));

        assertEquals(1, type(admin, button(admin, "/graveadminremove confirm ")));
        assertEquals("Grave " + grave.graveId() + " owned by RemOwner was permanently removed. Deleted contents: 6 items,"
                + " 2 stacks and 30 XP.", last(admin));
        assertGraveGone(grave);
    }

    @Test
    void removalRefusesCancelledForeignUnknownIdsAndARevokedPermission() {
        GraveRecord grave = graveOf("RemKeep", 14, 50);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("RemKeepAdmin", 4);
        ServerPlayer other = join("RemKeepOther", 3);
        String prepare = "/graveadmin remove " + grave.graveId();

        assertIdRules(admin, other, prepare, "/graveadminremove", "WARNING", REMOVE_INVALID,
                "The administrative grave removal was cancelled.");

        // Confirm sits outside the permission-checked tree; the service checks the permission again.
        type(admin, prepare);
        String confirm = button(admin, "/graveadminremove confirm ");
        // The permission is dropped between prepare and confirm, so the refusal can only come from
        // a check made at confirm time.
        admin.setPermissionLevel(0);
        assertEquals(0, type(admin, confirm));
        assertEquals("You no longer have permission to remove graves.", last(admin));
        assertUntouched(grave, at);
    }

    @Test
    void removalIsRefusedWhenTheContentsChangedAfterThePrompt() {
        // The owner joins before the grave exists and opens it later with a level of 0, unlike the
        // admins.
        ServerPlayer owner = join("RemChangedOwner", 0);
        GraveRecord grave = graveOf("RemChangedOwner", 18, 50);
        ServerPlayer admin = join("RemChangedAdmin", 3);
        type(admin, "/graveadmin remove " + grave.graveId());
        String confirm = button(admin, "/graveadminremove confirm ");

        owner.useItemOn(pos(grave), Direction.UP);
        // Shift-clicking menu slot 5 takes the one-item stack out, so the grave goes from 6 items
        // in 2 stacks to 5 items in 1.
        owner.containerMenu.clicked(5, 0, ClickType.QUICK_MOVE, owner);
        owner.closeContainer();

        // The confirm compares the counts saved in the prompt (6 items, 2 stacks) with the grave's
        // counts now and refuses on a mismatch.
        assertEquals(0, type(admin, confirm));
        assertEquals("The grave contents changed after the confirmation was prepared. Prepare the removal again.", last(admin));
        // The refused removal deleted nothing: the five remaining items and the grave block stay.
        GraveRecord stored = GraveSavedData.get(server).findById(grave.graveId()).orElseThrow();
        assertEquals(5, stored.inventory().countAllItems());
        assertTrue(graveBlockAt(pos(grave)));

        // A fresh prepare records the new counts (5 items, 1 stack), and its confirm goes through.
        type(admin, "/graveadmin remove " + grave.graveId());
        assertTrue(chat(admin).contains("WARNING: This grave still contains 5 items in 1 stacks and 30 XP."), chat(admin));
        assertEquals(1, type(admin, button(admin, "/graveadminremove confirm ")));
        assertFalse(GraveSavedData.get(server).contains(grave.graveId()));
    }

    /**
     * Takes the text after the last space of a button command, for example the UUID in
     * "/graveadmin confirm <uuid>"; UUID.fromString throws if that text is not a UUID.
     */
    private static UUID idOf(String buttonCommand) {
        return UUID.fromString(buttonCommand.substring(buttonCommand.lastIndexOf(' ') + 1));
    }

    /** No test waits a minute: each pending record is aged by its 60 s lifetime, then confirmed. */
    @Test
    void confirmationsLiveSixtySecondsAndAreRefusedOnceExpired() throws ReflectiveOperationException {
        GraveRecord grave = graveOf("ExpiryOwner", 10, 60);
        BlockPos at = pos(grave);
        ServerPlayer admin = join("ExpiryAdmin", 4);
        join("ExpiryHeir", 0);
        // The relocation prepared later takes its target from this position, so the admin is moved
        // to open ground first.
        admin.teleportTo(server.overworld(), 40.5, 64, 60.5);

        type(admin, "/graveadmin restore " + grave.graveId() + " ExpiryHeir");
        String restoreConfirm = button(admin, "/graveadmin confirm ");
        // `staticField` returns the service's own map, so a put into it changes what the next
        // confirm looks up.
        Map<UUID, PendingAdminRestore> restores = staticField(GraveAdminRestoreService.class, "PENDING_RESTORES");
        PendingAdminRestore restore = restores.get(idOf(restoreConfirm));
        // Every pending record lives exactly 60 seconds from its creation time.
        assertEquals(60, restore.expiresAtEpochSeconds() - restore.createdAtEpochSeconds());
        assertFalse(restore.isExpired());
        // Both times move back 60 s, so the window stays 60 s long but now ends at the original
        // creation time. For example, 1000 to 1060 becomes 940 to 1000, which is at or before now.
        PendingAdminRestore agedRestore = new PendingAdminRestore(restore.confirmationId(), restore.administratorUuid(),
                restore.graveId(), restore.targetPlayerUuid(), restore.targetPlayerName(),
                restore.createdAtEpochSeconds() - 60, restore.expiresAtEpochSeconds() - 60);
        assertTrue(agedRestore.isExpired());
        // The aged copy goes under the same confirmation id, so the confirm button from chat now
        // reaches it.
        restores.put(restore.confirmationId(), agedRestore);
        assertEquals(0, type(admin, restoreConfirm));
        // An expired id gets the same reply as an unknown one.
        assertEquals(RESTORE_INVALID, last(admin));

        type(admin, "/graveadmin relocate " + grave.graveId());
        String relocateConfirm = button(admin, "/graveadminrelocate confirm ");
        Map<UUID, PendingAdminRelocation> relocations = staticField(GraveAdminRelocationService.class, "PENDING_RELOCATIONS");
        PendingAdminRelocation relocation = relocations.get(idOf(relocateConfirm));
        assertEquals(60, relocation.expiresAtEpochSeconds() - relocation.createdAtEpochSeconds());
        assertFalse(relocation.isExpired());
        relocations.put(relocation.confirmationId(), new PendingAdminRelocation(relocation.confirmationId(),
                relocation.administratorUuid(), relocation.graveId(), relocation.targetDimension(), relocation.targetX(),
                relocation.targetY(), relocation.targetZ(), relocation.createdAtEpochSeconds() - 60,
                relocation.expiresAtEpochSeconds() - 60));
        assertEquals(0, type(admin, relocateConfirm));
        assertEquals(RELOCATE_INVALID, last(admin));

        type(admin, "/graveadmin remove " + grave.graveId());
        String removeConfirm = button(admin, "/graveadminremove confirm ");
        Map<UUID, PendingAdminRemoval> removals = staticField(GraveAdminRemovalService.class, "PENDING_REMOVALS");
        PendingAdminRemoval removal = removals.get(idOf(removeConfirm));
        assertEquals(60, removal.expiresAtEpochSeconds() - removal.createdAtEpochSeconds());
        assertFalse(removal.isExpired());
        // The stored counts 6, 2 and 30 match the grave, so only the age of the record can cause
        // the refusal.
        removals.put(removal.confirmationId(), new PendingAdminRemoval(removal.confirmationId(), removal.administratorUuid(),
                removal.graveId(), 6, 2, 30, removal.createdAtEpochSeconds() - 60, removal.expiresAtEpochSeconds() - 60));
        assertEquals(0, type(admin, removeConfirm));
        assertEquals(REMOVE_INVALID, last(admin));

        // None of the three expired confirms touched the grave.
        assertUntouched(grave, at);
        // The window is strict: a record may not expire when it is made.
        assertThrows(IllegalArgumentException.class, () -> new PendingAdminRemoval(UUID.randomUUID(), admin.getUUID(),
                grave.graveId(), 0, 0, 0, 100, 100));
    }
}
