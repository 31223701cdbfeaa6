/*
 * Runs the player `/grave` subcommands (help, list, info, compass, language) and checks their
 * result codes and reply text, plus the console's refusal of every player-only subcommand. Graves
 * come from deaths through base-class helpers. `twoGraves` sets the global per-player grave limit
 * to one, so the second death stays virtual; this gives every test one placed grave and one grave
 * with no physical position. The limit is global config state, so the field captures it and
 * `restoreConfig` writes it back after each test.
 */
package de.elvebex.kronentrollsgraves.command;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;
import de.elvebex.kronentrollsgraves.config.GraveConfig;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.language.GraveLanguage;
import de.elvebex.kronentrollsgraves.language.PlayerLanguageService;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.LodestoneTracker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** `/grave …` as players and the console type it. */
class GraveCommandsTest extends ModTestBase {
    /**
     * JUnit makes a new instance for each test method by default, so this captures the limit
     * before the test changes it.
     */
    private final int maximumGraves = GraveConfig.get().storage.maximumGravesPerPlayer;

    @AfterEach
    void restoreConfig() {
        GraveConfig.get().storage.maximumGravesPerPlayer = maximumGraves;
    }

    /** Grave #1 placed near spawn, grave #2 left virtual at (20, 64, 30) by a limit of one physical grave. */
    private List<GraveRecord> twoGraves(ServerPlayer player) {
        GraveConfig.get().storage.maximumGravesPerPlayer = 1;
        // The order matters: the first death takes the only physical slot, and the second, at (20,
        // 64, 30), stays virtual.
        List<GraveRecord> graves = List.of(die(withKit(player)), dieAt(withKit(player), 20, 64, 30));
        // Death messages are cleared so that `chat` in the tests holds only command replies.
        player.getSystemMessages().clear();
        return graves;
    }

    @Test
    void bareGraveShowsTheHelp() {
        ServerPlayer player = join("CmdHelp", 0);

        assertEquals(1, type(player, "/grave"));

        List<String> lines = chat(player).lines().toList();
        // Only the end of the header is checked, so any text before "Graves commands:" is allowed.
        assertTrue(lines.get(0).endsWith("Graves commands:"), lines.get(0));
        assertEquals(List.of("/grave list - Show your graves", "/grave info <number> - Show details about a grave",
                "/grave language <english|deutsch> - Change your language"), lines.subList(1, lines.size()));
    }

    @Test
    void listShowsOwnGravesWithGraveOrDeathPosition() {
        ServerPlayer player = join("CmdLister", 0);
        assertEquals(1, type(player, "/grave list"));
        assertEquals("You currently have no stored graves.", chat(player));
        List<GraveRecord> graves = twoGraves(player);

        assertEquals(1, type(player, "/grave list"));

        // The virtual grave has no grave position, so the list shows its death position instead.
        assertEquals(List.of("Your stored graves: 2",
                "Grave #1 | physically_placed | " + graves.get(0).gravePosition().toReadableString(),
                "Grave #2 | stored_virtually | minecraft:overworld X 20, Y 64, Z 30"), chat(player).lines().toList());
    }

    @Test
    void infoShowsTheDetailsOfOneGrave() {
        ServerPlayer player = join("CmdInfo", 0);
        List<GraveRecord> graves = twoGraves(player);
        GraveRecord placed = graves.get(0);

        assertEquals(1, type(player, "/grave info 1"));
        assertEquals(List.of("Grave #1", "Status: physically_placed",
                "Death position: " + placed.deathPosition().toReadableString(),
                "Grave position: " + placed.gravePosition().toReadableString(),
                "Stored XP: " + placed.storedExperiencePoints(), "Trusted players: 0"), chat(player).lines().toList());
        // Checked so that the expected XP line cannot pass with a zero value.
        assertTrue(placed.storedExperiencePoints() > 0);

        player.getSystemMessages().clear();
        assertEquals(1, type(player, "/grave info 2"));
        assertTrue(chat(player).contains("Status: stored_virtually\nDeath position: minecraft:overworld X 20, Y 64, Z 30\n"
                + "Grave position: not physically placed yet\n"), chat(player));
    }

    @Test
    void infoAndCompassRefuseNumbersThePlayerDoesNotOwn() {
        ServerPlayer owner = join("CmdOwner", 0);
        ServerPlayer stranger = join("CmdStranger", 0);
        die(withKit(owner));

        // "x1" gets the same not-owned reply as a real number instead of a parse error. The owner
        // asking for #7 is refused even though #1 exists.
        assertEquals(0, type(stranger, "/grave info 1"));
        assertEquals(0, type(stranger, "/grave info x1"));
        assertEquals(0, type(owner, "/grave info 7"));
        assertEquals(0, type(stranger, "/grave compass 1"));

        assertEquals("You do not own a grave with number 1.\nYou do not own a grave with number x1.\n"
                + "You do not own a grave with number 1.", chat(stranger));
        assertTrue(chat(owner).endsWith("You do not own a grave with number 7."));
        // An empty inventory shows that the refused compass command gave the stranger nothing.
        assertTrue(stranger.getInventory().isEmpty());
    }

    @Test
    void languageWithoutArgumentShowsTheCurrentOne() {
        ServerPlayer player = join("CmdLangShow", 0);

        assertEquals(1, type(player, "/grave language"));

        assertEquals("Your current language is English.\nUse /grave language english or /grave language deutsch.", chat(player));
    }

    @Test
    void languageDeutschSwitchesTheRepliesToGerman() {
        ServerPlayer player = join("CmdLangDe", 0);

        assertEquals(1, type(player, "/grave language deutsch"));
        assertEquals(1, type(player, "/grave list"));

        assertEquals("Deine Sprache wurde auf Deutsch geändert.\nDu besitzt derzeit keine gespeicherten Gräber.", chat(player));
        // The change is stored per player, not just applied to the reply text.
        assertEquals(GraveLanguage.GERMAN, PlayerLanguageService.getLanguage(player));
    }

    @Test
    void anUnknownLanguageIsRefusedAndChangesNothing() {
        ServerPlayer player = join("CmdLangBad", 0);

        assertEquals(0, type(player, "/grave language klingon"));

        assertEquals("Unknown language. Available languages: english, deutsch.", chat(player));
        // The refused language leaves the player on English.
        assertEquals(GraveLanguage.ENGLISH, PlayerLanguageService.getLanguage(player));
    }

    @Test
    void compassPointsToThePlacedGraveAndGivesDirections() {
        ServerPlayer player = join("CmdCompass", 0);
        GraveRecord placed = twoGraves(player).get(0);
        BlockPos gravePos = pos(placed);

        assertEquals(1, type(player, "/grave compass 1"));

        // Only hotbar slots 0 to 8 are searched for the compass.
        ItemStack compass = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8).stream().map(player.getInventory()::getItem)
                .filter(stack -> stack.is(Items.COMPASS)).findFirst().orElseThrow();
        LodestoneTracker tracker = compass.get(DataComponents.LODESTONE_TRACKER);
        // The lodestone target must be the grave block itself.
        assertEquals(gravePos, tracker.target().orElseThrow().pos());
        String chat = chat(player);
        assertTrue(chat.startsWith("You received a compass for grave #1."), chat);
        assertTrue(chat.contains("\nGrave #1\nDimension: minecraft:overworld\n"), chat);
        // The expected distance runs from the player to the block's centre in X and Z (+0.5) at
        // the block's Y, rounded. This mirrors the number the reply prints.
        long distance = Math.round(Math.sqrt(player.distanceToSqr(gravePos.getX() + 0.5, gravePos.getY(), gravePos.getZ() + 0.5)));
        assertTrue(chat.contains("\nDistance: approximately " + distance + " blocks\n"), chat);
        assertTrue(chat.contains("\nDirection: "), chat);

        player.getSystemMessages().clear();
        // A virtual grave has no target, so the result is 0, and the reply still continues with
        // the grave's details.
        assertEquals(0, type(player, "/grave compass 2"));
        assertTrue(chat(player).startsWith("This grave does not currently have a physical position.\nGrave #2\n"), chat(player));
    }

    @Test
    void theConsoleGetsTheHelpButNoPlayerCommand() {
        // `grave` with no argument works from the console, but every player subcommand returns 0.
        assertEquals(1, console("grave"));
        assertEquals(0, console("grave list"));
        assertEquals(0, console("grave info 1"));
        assertEquals(0, console("grave language deutsch"));
        assertEquals(0, console("grave compass 1"));

        List<String> lines = consoleText().lines().toList();
        assertEquals("/grave list - Show your graves", lines.get(1));
        assertEquals(List.of("This command can only be used by a player."), lines.subList(4, 8).stream().distinct().toList());
    }
}
