/*
 * Checks the audit log, one line per event, made of " | "-separated key=value fields after an ISO
 * timestamp, and the `/graveadmin audit` query. A background thread appends the lines, so
 * `awaitLine` rereads the file every 20 ms for up to 250 tries (about five seconds) until the
 * wanted action and result appear. `linesOf` keeps one grave's lines, and `adminSteps` with
 * `field` turns them into "ACTION RESULT" pairs so a whole run can be compared in file order. The
 * test that changes the audit switches on the live config sets them back in finally, because that
 * config object outlives the test.
 */
package de.elvebex.kronentrollsgraves.audit;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The audit log under the game dir (written by a background thread) and `/graveadmin audit`. */
class GraveAuditLogTest extends ModTestBase {
    /**
     * The same path the writer uses under the game directory; rotated files get a numeric suffix
     * beside it.
     */
    private static final Path LOG = FabricLoader.getInstance().getGameDir().resolve("logs").resolve("kronentrollsgraves-audit.log");

    private static List<String> linesOf(GraveRecord grave) throws IOException {
        // No file yet means no lines written yet, not an error.
        if (!Files.exists(LOG)) return List.of();
        // The separators on both sides tie the match to the whole grave_id field, so the same UUID
        // in another field or a longer value does not count.
        return Files.readAllLines(LOG).stream().filter(l -> l.contains(" | grave_id=" + grave.graveId() + " | ")).toList();
    }

    /** The grave's log lines once one with this action and result has been written (the writer runs behind). */
    private static List<String> awaitLine(GraveRecord grave, String action, String result) throws Exception {
        // 250 tries of 20 ms give the writer about five seconds.
        for (int i = 0; i < 250; i++) {
            List<String> lines = linesOf(grave);
            if (lines.stream().anyMatch(l -> l.contains(" | action=" + action + " | ") && l.contains(" | result=" + result + " | "))) {
                return lines;
            }
            Thread.sleep(20);
        }
        // The failure shows what the file held for this grave at the end.
        throw new AssertionError("no " + action + " " + result + " line in " + linesOf(grave));
    }

    /** "ACTION RESULT" of each ADMIN_ line, in file order. */
    private static List<String> adminSteps(List<String> lines) {
        // Non-admin events such as RESTORE_STARTED are dropped, leaving only the ADMIN_ steps.
        return lines.stream().map(l -> field(l, "action") + " " + field(l, "result"))
                .filter(step -> step.startsWith("ADMIN_")).toList();
    }

    private static String field(String line, String name) {
        // The pipe is escaped because split takes a regex. For "... | result=PENDING | ...",
        // field(line, "result") returns "PENDING".
        for (String part : line.split(" \\| ")) {
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        throw new AssertionError("no " + name + " in " + line);
    }

    @Test
    void eachAdminStepWritesOneLineNamingActorGraveAndOutcome() throws Exception {
        GraveRecord grave = graveOf("AuditOwner", 10, 90);
        ServerPlayer admin = join("AuditAdmin", 4);
        ServerPlayer heir = join("AuditHeir", 0);
        String id = grave.graveId().toString();

        // The heir leaves before the confirm, so the restore is logged as prepared, then failed.
        type(admin, "/graveadmin restore " + id + " AuditHeir");
        String restoreConfirm = button(admin, "/graveadmin confirm ");
        server.leavePlayer(heir);
        type(admin, restoreConfirm);
        admin.teleportTo(server.overworld(), 30.5, 64, 90.5);
        type(admin, "/graveadmin relocate " + id);
        type(admin, button(admin, "/graveadminrelocate confirm "));
        // The block is taken from the new place, so the repair that follows logs RESTORED.
        server.overworld().removeBlock(new BlockPos(30, 64, 90), false);
        type(admin, "/graveadmin repair " + id);
        type(admin, "/graveadmin remove " + id);
        type(admin, button(admin, "/graveadminremove confirm "));

        // Waiting for the last step is enough; the earlier steps come before it in the file.
        List<String> lines = awaitLine(grave, "ADMIN_REMOVE", "SUCCESS");
        assertEquals(List.of("ADMIN_RESTORE_PREPARED PENDING", "ADMIN_RESTORE FAILED", "ADMIN_RELOCATE_PREPARED PENDING",
                "ADMIN_RELOCATE SUCCESS", "ADMIN_REPAIR SUCCESS", "ADMIN_REMOVE_PREPARED PENDING", "ADMIN_REMOVE SUCCESS"),
                adminSteps(lines));

        String prepared = lines.stream().filter(l -> l.contains("action=ADMIN_RESTORE_PREPARED")).findFirst().orElseThrow();
        // The timestamp is everything before the first separator and must parse as an Instant no
        // later than now.
        String stamp = prepared.substring(0, prepared.indexOf(" | "));
        assertFalse(Instant.parse(stamp).isAfter(Instant.now()));
        // Fixes the exact field order and wording after the timestamp; the owner and status fields
        // describe the grave, not the actor.
        assertEquals(" | action=ADMIN_RESTORE_PREPARED | actor_name=AuditAdmin | actor_uuid=" + admin.getUUID() + " | grave_id=" + id
                + " | grave_owner_name=AuditOwner | grave_owner_uuid=" + grave.ownerUuid() + " | grave_number=1"
                + " | grave_status=physically_placed | result=PENDING | details=Target player: AuditHeir / Target UUID: "
                + heir.getUUID(), prepared.substring(stamp.length()));
        // The indices follow the order of the seven admin steps: 1 is the failed restore, 4 the
        // repair and 6 the confirmed removal.
        List<String> details = lines.stream().filter(l -> field(l, "action").startsWith("ADMIN_")).map(l -> field(l, "details")).toList();
        assertEquals("Target player was offline at confirmation time", details.get(1));
        assertEquals("Repair outcome: RESTORED", details.get(4));
        assertEquals("Permanently removed items: 6 / Stacks: 2 / XP: 30 / Physical gravestone removed", details.get(6));
    }

    @Test
    void aRestoreLogsTheTransferAndTheSwitchesSilenceTheirCategory() throws Exception {
        GraveRecord grave = graveOf("AuditSwitchOwner", 14, 90);
        ServerPlayer admin = join("AuditSwitchAdmin", 4);
        ServerPlayer heir = join("AuditSwitchHeir", 0);
        GraveConfig.GraveAudit audit = GraveConfig.get().audit;
        try {
            // With audit off entirely, this removal prepare writes no line.
            audit.enabled = false;
            type(admin, "/graveadmin remove " + grave.graveId());
            audit.enabled = true;
            // With only admin actions off, the restore still runs and writes its own non-admin
            // lines.
            audit.logAdministrativeActions = false;
            type(admin, "/graveadmin restore " + grave.graveId() + " AuditSwitchHeir");
            type(admin, button(admin, "/graveadmin confirm "));
            audit.logAdministrativeActions = true;
            assertEquals(5, heir.getInventory().getItem(0).getCount(), "the job itself ran");

            List<String> lines = awaitLine(grave, "RESTORE_COMPLETED", "SUCCESS");
            // Neither the prepare made while audit was off nor the restore steps made while admin
            // logging was off left an ADMIN_ line.
            assertEquals(List.of(), adminSteps(lines));
            String started = lines.stream().filter(l -> l.contains("action=RESTORE_STARTED")).findFirst().orElseThrow();
            assertEquals("AuditSwitchHeir", field(started, "actor_name"));
            // The restore's own lines name the heir as actor and record the contents before the
            // transfer.
            assertEquals("items_before=6 xp_before=30", field(started, "details"));

            // With the switch back on the next step is written again.
            GraveRecord next = graveOf("AuditSwitchOwner", 18, 90);
            type(admin, "/graveadmin remove " + next.graveId());
            assertEquals(List.of("ADMIN_REMOVE_PREPARED PENDING"), adminSteps(awaitLine(next, "ADMIN_REMOVE_PREPARED", "PENDING")));
        } finally {
            audit.enabled = true;
            audit.logAdministrativeActions = true;
        }
    }

    @Test
    void auditCommandShowsTheNewestTwentyMatchingLinesOldestFirst() throws Exception {
        GraveRecord grave = graveOf("AuditQueryOwner", 22, 90);
        ServerPlayer admin = join("AuditQueryAdmin", 3);
        // The ".4" file is checked to be absent so the test never overwrites a real rotated log,
        // and it is deleted in finally.
        Path rotated = LOG.resolveSibling(LOG.getFileName() + ".4");
        assertFalse(Files.exists(rotated), "no real rotation expected in tests");
        try {
            Files.writeString(rotated, "oldest | grave_id=" + grave.graveId() + " | rotated\n");
            admin.getSystemMessages().clear();
            assertEquals(1, type(admin, "/graveadmin audit " + grave.graveId()));
            // Message 0 is the "Matching audit entries" header, so index 1 is the oldest entry,
            // taken from the rotated file.
            assertEquals("oldest | grave_id=" + grave.graveId() + " | rotated", admin.getSystemMessages().get(1).getString(),
                    "the oldest rotated file is read first");

            // 22 prepares give more lines than the 20 the query shows.
            for (int i = 0; i < 22; i++) type(admin, "/graveadmin remove " + grave.graveId());
            List<String> lines = awaitLine(grave, "ADMIN_REMOVE_PREPARED", "PENDING");
            // The loop goes on until all 22 lines have been written, so the newest 20 can be
            // compared.
            for (int i = 0; i < 250 && adminSteps(lines).size() < 22; i++) {
                Thread.sleep(20);
                lines = linesOf(grave);
            }
            admin.getSystemMessages().clear();
            assertEquals(1, type(admin, "/graveadmin audit " + grave.graveId()));
            List<String> shown = admin.getSystemMessages().stream().map(Component::getString).toList();
            assertEquals("Matching audit entries: 20", shown.getFirst());
            // The query shows the last 20 of this grave's lines in file order; older ones drop
            // out, among them the rotated file's line.
            assertEquals(lines.subList(lines.size() - 20, lines.size()), shown.subList(1, 21));
        } finally {
            Files.deleteIfExists(rotated);
        }

        admin.getSystemMessages().clear();
        // The upper-case UUID matches nothing, and the command returns 0.
        assertEquals(0, type(admin, "/graveadmin audit " + grave.graveId().toString().toUpperCase()), "the match is case-sensitive");
        assertEquals(List.of("Matching audit entries: 0", "No matching audit entries were found."),
                admin.getSystemMessages().stream().map(Component::getString).toList());

        ServerPlayer player = join("AuditQueryPlayer", 0);
        assertEquals(0, type(player, "/graveadmin audit " + grave.graveId()));
        // Level 0 is refused at the root node 'graveadmin', while level 2 elsewhere got through to
        // the subcommand.
        assertEquals("Not permitted at 'graveadmin' in: graveadmin audit " + grave.graveId(), chat(player));
        assertTrue(graveBlockAt(pos(grave)));
    }
}
