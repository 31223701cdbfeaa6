/*
 * Drives the read-only `/graveadmin` subcommands from players and the console, and checks each
 * command's integer result and its exact chat or console text. A result of 1 means success and 0
 * means a refusal or error, but `list` returns the number of graves it printed. `take` drains a
 * player's chat after each command, so every assertion sees only the latest reply. Graves are
 * created through base-class helpers. The tests then change the world or the saved records
 * (removing blocks, shrinking the world border, unloading chunks, moving positions) to steer the
 * `diagnose` and `integrity` outcomes. The world border and `GraveConfig` are shared server state,
 * so tests that change them put them back.
 */
package de.elvebex.kronentrollsgraves.command;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.placement.StoredTemporaryPlatform;
import de.elvebex.kronentrollsgraves.placement.TemporaryPlatformSavedData;
import de.elvebex.kronentrollsgraves.storage.GraveSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The read-only `/graveadmin` subcommands, their permission gates and their error replies. */
class GraveAdminCommandsTest extends ModTestBase {

    /** The player's chat lines since the last call, cleared afterwards. */
    private static List<String> take(ServerPlayer player) {
        // The lines are read and then the list is cleared in place, so the next `take` returns
        // only replies to later commands and earlier help or confirmation lines do not leak in.
        List<String> lines = player.getSystemMessages().stream().map(Component::getString).toList();
        player.getSystemMessages().clear();
        return lines;
    }

    /**
     * The Y value is passed explicitly; graves in these tests sit at Y 64, so at(14, 64, 10) gives
     * "minecraft:overworld X 14, Y 64, Z 10".
     */
    private static String at(int x, int y, int z) {
        return "minecraft:overworld X " + x + ", Y " + y + ", Z " + z;
    }

    @Test
    void helpListsTheSubcommandsToInspectorsOnlyInTheirLanguage() {
        ServerPlayer admin = join("HelpAdmin", 4);
        assertEquals(1, type(admin, "/graveadmin"));
        List<String> help = take(admin);
        assertEquals("Grave administration:", help.getFirst());
        // Each line after the header has the form "/graveadmin <name> - text", so split(" ")[1]
        // picks out the subcommand name, and the list also fixes the order.
        assertEquals(List.of("list", "info", "restore", "permissions", "diagnose", "audit", "integrity", "reload"),
                help.stream().skip(1).map(line -> line.split(" ")[1]).toList());

        ServerPlayer inspector = join("HelpInspector", 2);
        assertEquals(1, type(inspector, "/graveadmin"));
        // The level-2 player gets the same help, `reload` included, even though the reload test
        // shows that level 2 cannot run it.
        assertEquals(help, take(inspector));

        ServerPlayer player = join("HelpPlayer", 0);
        assertEquals(0, type(player, "/graveadmin"));
        assertEquals("Not permitted at 'graveadmin' in: graveadmin", chat(player));

        // The console gets the whole help as one text joined with newlines, which is why a prefix
        // check is used here instead of a line list.
        assertEquals(1, console("graveadmin"));
        assertTrue(consoleText().startsWith("Grave administration:\n/graveadmin list - List all graves"), consoleText());

        ServerPlayer german = join("HelpGerman", 3);
        // The language confirmation is drained so that the next `take` holds only the German help.
        type(german, "/grave language deutsch");
        take(german);
        assertEquals(1, type(german, "/graveadmin"));
        List<String> deutsch = take(german);
        assertEquals("Grabverwaltung:", deutsch.getFirst());
        assertEquals("/graveadmin list - Alle Gräber anzeigen", deutsch.get(1));
    }

    @Test
    void listShowsEveryGraveByOwnerNameThenNumberWithACopyableId() {
        ServerPlayer admin = join("ListAdmin", 2);
        assertEquals(1, type(admin, "/graveadmin list"), "an empty store still counts as success");
        assertEquals(List.of("Stored graves: 0"), take(admin));

        GraveRecord beta1 = graveOf("ListBeta", 10, 10);
        GraveRecord alpha = graveOf("listAlpha", 14, 10);
        GraveRecord beta2 = graveOf("ListBeta", 18, 10);

        // The result is the grave count, here 3. "listAlpha" sorts before "ListBeta", so the owner
        // order ignores case: a case-sensitive order would put 'L' (76) before 'l' (108). Within
        // one owner the graves go by grave number, in creation order.
        assertEquals(3, type(admin, "/graveadmin list"));
        // The components are copied before `take` clears them, because the click event of the ID
        // part is inspected afterwards.
        List<Component> messages = List.copyOf(admin.getSystemMessages());
        assertEquals(List.of("Stored graves: 3",
                "listAlpha | Grave #1 | physically_placed | " + at(14, 64, 10) + " | ID: " + alpha.graveId(),
                "ListBeta | Grave #1 | physically_placed | " + at(10, 64, 10) + " | ID: " + beta1.graveId(),
                "ListBeta | Grave #2 | physically_placed | " + at(18, 64, 10) + " | ID: " + beta2.graveId()), take(admin));
        // The ID is the last sibling of the alpha line. It must carry a copy-to-clipboard event
        // whose text is the grave UUID as a string.
        Component id = messages.get(1).getSiblings().getLast();
        assertEquals(new ClickEvent.CopyToClipboard(alpha.graveId().toString()), id.getStyle().getClickEvent());
    }

    @Test
    void infoShowsTheStoredGraveAndItsPlatformAndRejectsBadIds() {
        ServerPlayer admin = join("InfoAdmin", 2);
        GraveRecord grave = graveOf("InfoOwner", 24, 10);

        // The death position and the physical position match because the grave was placed where
        // the owner died. The stack, item and XP counts are the contents `graveOf` stores.
        assertEquals(1, type(admin, "/graveadmin info " + grave.graveId()));
        assertEquals(List.of("Grave details", "ID: " + grave.graveId(),
                "Owner: InfoOwner | UUID: " + grave.ownerUuid(), "Owner grave number: 1", "Status: physically_placed",
                "Death position: " + at(24, 64, 10), "Physical grave position: " + at(24, 64, 10),
                "Stored stacks: 2 | Items: 6 | XP: 30", "Trusted players: 0 | Public access: false",
                "Temporary platform: none"), take(admin));

        // A void death leaves the grave on a temporary platform, which info reports.
        GraveRecord voidGrave = voidGraveOf("InfoFallen", 60, 60);
        // The platform is looked up by grave ID so that the expected line can include its
        // generated platform ID.
        StoredTemporaryPlatform platform = TemporaryPlatformSavedData.get(server).findByGraveId(voidGrave.graveId()).orElseThrow();
        assertEquals(1, type(admin, "/graveadmin info " + voidGrave.graveId()));
        // The platform line is the last line of the info reply, so only that line is compared.
        assertEquals("Temporary platform: " + platform.platformId() + " | minecraft:overworld | center X 60, Y -64, Z 60"
                + " | blocks: 9 | removal pending: false", take(admin).getLast());

        // A malformed UUID gets "Invalid UUID." A well-formed but unknown UUID gets the not-found
        // reply. Both return 0.
        assertEquals(0, type(admin, "/graveadmin info not-a-uuid"));
        assertEquals(List.of("Invalid UUID."), take(admin));
        assertEquals(0, type(admin, "/graveadmin info " + UUID.randomUUID()));
        assertEquals(List.of("The requested grave was not found."), take(admin));
    }

    @Test
    void permissionsShowWhatTheOperatorLevelGrants() {
        ServerPlayer admin = join("PermAdmin", 3);
        assertEquals(1, type(admin, "/graveadmin permissions"));
        // subList(1, 8) skips the header and takes the seven permission lines. Level 3 grants
        // every permission except owner; level 2 grants only inspect and access.bypass.
        assertEquals(List.of("owner: not granted", "admin: granted", "inspect: granted", "restore: granted",
                "remove: granted", "relocate: granted", "access.bypass: granted"), take(admin).subList(1, 8));

        ServerPlayer inspector = join("PermInspector", 2);
        assertEquals(1, type(inspector, "/graveadmin permissions"));
        assertEquals(List.of("owner: not granted", "admin: not granted", "inspect: granted", "restore: not granted",
                "remove: not granted", "relocate: not granted", "access.bypass: granted"), take(inspector).subList(1, 8));
    }

    @Test
    void diagnoseReportsRecordAndWorldState() {
        ServerPlayer admin = join("DiagAdmin", 2);
        GraveRecord grave = graveOf("DiagOwner", 28, 10);
        String command = "/graveadmin diagnose " + grave.graveId();

        assertEquals(1, type(admin, command));
        // The attempt, expiration and public-access values are read back from the record, so the
        // expected text does not depend on the clock.
        assertEquals(List.of("Diagnostic state for " + grave.graveId(),
                "Status: physically_placed | recoverable_items=6 | recoverable_xp=30",
                "Placement attempts: " + grave.placementAttempts() + " | last attempt epoch: " + grave.lastPlacementAttemptEpochSeconds(),
                "Expiration epoch: " + grave.expirationTimeEpochSeconds() + " | public access epoch: " + grave.publicAccessTimeEpochSeconds(),
                "Physical position: " + at(28, 64, 10), "Chunk loaded: true | carrier present: true"), take(admin));

        // Only the block goes; the record stays. The chunk is still loaded but the carrier check
        // now fails.
        server.overworld().removeBlock(pos(grave), false);
        type(admin, command);
        assertEquals("Chunk loaded: true | carrier present: false", take(admin).getLast());

        // The original border size is saved first and restored after the check, because the border
        // is shared by every later test. With a 40-block border the grave position reports as not
        // loaded.
        double border = server.overworld().getWorldBorder().getSize();
        server.overworld().getWorldBorder().setSize(40);
        type(admin, command);
        assertEquals("Chunk loaded: false | carrier present: false", take(admin).getLast());
        server.overworld().getWorldBorder().setSize(border);

        // A chunk the server has unloaded is reported as unloaded in either language, and stays unloaded.
        ServerPlayer germanAdmin = join("DiagAdminDe", 2);
        type(germanAdmin, "/grave language deutsch");
        take(germanAdmin);
        // After the chunk is unloaded, `diagnose` reports it unloaded in German too. The following
        // `assertFalse` checks that running the command did not load the chunk back.
        server.overworld().unloadChunk(pos(grave));
        type(germanAdmin, command);
        assertEquals("Chunk geladen: false | Grabblock vorhanden: false", take(germanAdmin).getLast());
        assertFalse(server.overworld().hasChunkAt(pos(grave)));

        // A grave whose dimension is gone (e.g. a removed datapack dimension).
        grave.markPhysicallyPlaced(new GravePosition("minecraft:the_end", 28, 64, 10));
        GraveSavedData.get(server).updateGrave(grave);
        assertEquals(1, type(admin, command));
        assertEquals("Dimension is unavailable.", take(admin).getLast());

        // Over the per-player limit the second grave stays virtual.
        withGraveLimit(1, () -> {
            graveOf("DiagVirtual", 32, 10);
            GraveRecord virtual = graveOf("DiagVirtual", 36, 10);
            assertEquals(1, type(admin, "/graveadmin diagnose " + virtual.graveId()));
            List<String> lines = take(admin);
            assertEquals("Status: stored_virtually | recoverable_items=6 | recoverable_xp=30", lines.get(1));
            assertEquals("Physical state: virtual/no position", lines.getLast());
        });

        assertEquals(0, type(admin, "/graveadmin diagnose " + UUID.randomUUID()));
        assertEquals(List.of("The requested grave was not found."), take(admin));
    }

    @Test
    void integrityFailsOnDuplicatesAndMissingCarriersButOnlyReportsLostDimensions() {
        ServerPlayer admin = join("IntegAdmin", 2);
        // Four graves, each of which is later turned into a different integrity problem.
        GraveRecord missing = graveOf("IntegA", 10, 20);
        GraveRecord duplicate = graveOf("IntegB", 14, 20);
        GraveRecord original = graveOf("IntegC", 18, 20);
        GraveRecord lost = graveOf("IntegD", 22, 20);
        GraveSavedData saved = GraveSavedData.get(server);

        assertEquals(1, type(admin, "/graveadmin integrity"));
        // With nothing wrong, every counter is zero and the result is 1.
        assertEquals(List.of("Integrity: graves=4 duplicate_positions=0 missing_loaded_carriers=0 unavailable_dimensions=0"), take(admin));

        // An unavailable dimension is counted, but the result stays 1.
        lost.markPhysicallyPlaced(new GravePosition("minecraft:the_end", 22, 64, 20));
        saved.updateGrave(lost);
        assertEquals(1, type(admin, "/graveadmin integrity"));
        assertEquals(List.of("Integrity: graves=4 duplicate_positions=0 missing_loaded_carriers=0 unavailable_dimensions=1"), take(admin));

        // Removing one carrier and moving a second grave onto another's position gives
        // duplicate_positions=1 and missing_loaded_carriers=1, and only these turn the result into
        // 0.
        server.overworld().removeBlock(pos(missing), false);
        duplicate.markPhysicallyPlaced(original.gravePosition());
        saved.updateGrave(duplicate);
        assertEquals(0, type(admin, "/graveadmin integrity"));
        assertEquals(List.of("Integrity: graves=4 duplicate_positions=1 missing_loaded_carriers=1 unavailable_dimensions=1"), take(admin));
    }

    @Test
    void reloadNeedsAdminAndReplacesUnsavedChangesWithTheFile() {
        ServerPlayer inspector = join("ReloadInspector", 2);
        ServerPlayer admin = join("ReloadAdmin", 3);
        GraveConfig before = GraveConfig.get();
        int limit = before.storage.maximumGravesPerPlayer;
        // The in-memory limit is raised by 7 so that a reload back to the file value can be seen.
        before.storage.maximumGravesPerPlayer = limit + 7;
        try {
            assertEquals(0, type(inspector, "/graveadmin reload"));
            assertEquals("Not permitted at 'reload' in: graveadmin reload", chat(inspector));
            // The refused reload must leave the very same config object in place.
            assertSame(before, GraveConfig.get());

            assertEquals(1, type(admin, "/graveadmin reload"));
            assertEquals(List.of("Configuration reloaded and validated."), take(admin));
            // After the admin reload the limit is back to the file's value, not the edited +7.
            assertEquals(limit, GraveConfig.get().storage.maximumGravesPerPlayer);
        } finally {
            // The field is restored on the object taken before the reload, whatever
            // `GraveConfig.get()` now returns.
            before.storage.maximumGravesPerPlayer = limit;
        }
    }
}
