/*
 * Checks how the config file in the Fabric config folder is written, read back, corrected,
 * migrated and backed up, driving each reload through the console `graveadmin reload`. `keepFile`
 * saves the file's bytes before each test. `restoreFile` deletes any backups, puts those bytes
 * back (or removes the file if none existed) and re-runs `GraveConfig.load()`, so later tests see
 * the same config as before. `firstStartFile` deletes the file and reloads to get the generated
 * default text, which tests change with `edit` and write back before reloading again.
 */
package de.elvebex.kronentrollsgraves.config;

import static org.junit.jupiter.api.Assertions.*;

import de.elvebex.kronentrollsgraves.ModTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config file under the config folder, re-read as `/graveadmin reload` (and start-up) does. */
class GraveConfigFileTest extends ModTestBase {
    private static final Path DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path FILE = DIR.resolve(GraveConfig.configFileName());
    /**
     * Backups made when a file is corrected or migrated start with this prefix.
     */
    private static final String BACKUP_PREFIX = GraveConfig.configFileName() + ".before-config-v4-";
    private static final String LEGACY_COPY_PREFIX = "kronentrollsgraves.json.";
    /**
     * Null means no config file existed before the test.
     */
    private byte[] original;

    @BeforeEach
    void keepFile() throws IOException {
        original = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
    }

    @AfterEach
    void restoreFile() throws IOException {
        // Backups are deleted before the file is restored, then the config is loaded again so
        // memory matches the restored file.
        for (Path backup : backups()) Files.delete(backup);
        if (original != null) Files.write(FILE, original);
        else Files.deleteIfExists(FILE);
        GraveConfig.load();
    }

    private static List<Path> backups() throws IOException {
        return filesStartingWith(BACKUP_PREFIX);
    }

    private static List<Path> filesStartingWith(String prefix) throws IOException {
        // `Files.list` holds the directory open, so the stream is closed by try-with-resources.
        try (Stream<Path> files = Files.list(DIR)) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList();
        }
    }

    private void reload() {
        assertEquals(1, console("graveadmin reload"));
        // Reload succeeds and its reply is the last console text.
        assertTrue(consoleText().endsWith("Configuration reloaded and validated."), consoleText());
    }

    /** The file a first start writes (no file present). */
    private String firstStartFile() throws IOException {
        Files.deleteIfExists(FILE);
        reload();
        return Files.readString(FILE);
    }

    private static String edit(String text, String from, String to) {
        // Asserting the search text exists makes a changed default fail loudly, instead of leaving
        // the file silently unedited.
        assertTrue(text.contains(from), from);
        return text.replace(from, to);
    }

    @Test
    void firstStartWritesDefaultsWithAHintAboveEveryKey() throws IOException {
        List<String> lines = firstStartFile().lines().toList();

        // The file opens with a // header comment and then "{", so it is JSON with comment lines.
        assertTrue(lines.get(0).startsWith("// ") && lines.get(0).endsWith("configuration; restart the server after changes."));
        assertEquals("{", lines.get(1));
        // Every line that starts with a quoted key must have a // hint directly above it.
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("\"")) {
                assertTrue(lines.get(i - 1).trim().startsWith("// "), "no hint above " + lines.get(i));
            }
        }
        assertTrue(lines.contains("    \"voidPlatformSize\": 3"));
        assertTrue(lines.contains("    // Log grave compass actions; default: true."));
        GraveConfig config = GraveConfig.get();
        assertEquals("4", config.configVersion);
        assertEquals(3, config.placement.voidPlatformSize);
        assertFalse(config.nearbyPlacementProtection.allowLava);
        // A first write creates no backup.
        assertTrue(backups().isEmpty());
    }

    @Test
    void editedValuesAreReadBackAndTheFileIsLeftAsWritten() throws IOException {
        String text = firstStartFile();
        text = edit(text, "\"maximumGravesPerPlayer\": 0", "\"maximumGravesPerPlayer\": 4");
        text = edit(text, "\"allowLava\": false", "\"allowLava\": true");
        text = edit(text, "\"voidPlatformBlock\": \"minecraft:obsidian\"", "\"voidPlatformBlock\": \"minecraft:stone\"");
        text = edit(text, "\"expirationSeconds\": 0", "\"expirationSeconds\": 86400");
        Files.writeString(FILE, text);

        reload();

        GraveConfig config = GraveConfig.get();
        assertEquals(4, config.storage.maximumGravesPerPlayer);
        assertTrue(config.nearbyPlacementProtection.allowLava);
        assertEquals("minecraft:stone", config.placement.voidPlatformBlock);
        assertEquals(86400L, config.expiration.expirationSeconds);
        // Valid edits are read back, and the file stays byte-for-byte as written: no rewrite and
        // no backup.
        assertEquals(text, Files.readString(FILE));
        assertTrue(backups().isEmpty());
    }

    @Test
    void wrongValuesAreCorrectedAndTheOriginalIsBackedUp() throws IOException {
        String wrong = firstStartFile();
        // voidPlatformSize 4 comes back as 5, not the default 3. The negative radius, the search
        // radius of 8 and the barrel block come back as their defaults. The valid limit of 2 is
        // kept, showing that correction does not reset good values.
        wrong = edit(wrong, "\"voidPlatformSize\": 3", "\"voidPlatformSize\": 4");
        wrong = edit(wrong, "\"horizontalRadius\": 1", "\"horizontalRadius\": -2");
        wrong = edit(wrong, "\"expandedHorizontalSearchRadius\": 128", "\"expandedHorizontalSearchRadius\": 8");
        wrong = edit(wrong, "\"graveBlock\": \"minecraft:polished_blackstone_wall\"", "\"graveBlock\": \"minecraft:barrel\"");
        wrong = edit(wrong, "\"maximumGravesPerPlayer\": 0", "\"maximumGravesPerPlayer\": 2");
        Files.writeString(FILE, wrong);

        reload();

        GraveConfig config = GraveConfig.get();
        assertEquals(5, config.placement.voidPlatformSize);
        assertEquals(1, config.nearbyPlacementProtection.horizontalRadius);
        assertEquals(128, config.placement.expandedHorizontalSearchRadius);
        assertEquals("minecraft:polished_blackstone_wall", config.appearance.graveBlock);
        assertEquals(2, config.storage.maximumGravesPerPlayer);
        // Exactly one backup, holding the wrong text unchanged.
        List<Path> backups = backups();
        assertEquals(1, backups.size());
        assertEquals(wrong, Files.readString(backups.get(0)));
        String saved = Files.readString(FILE);
        // The rewritten file is the commented form again, with section headings.
        assertTrue(saved.startsWith("// ") && saved.contains("\n  // APPEARANCE: "));
        for (String expected : List.of("\"voidPlatformSize\": 5", "\"horizontalRadius\": 1",
                "\"expandedHorizontalSearchRadius\": 128", "\"maximumGravesPerPlayer\": 2")) {
            assertTrue(saved.contains(expected), expected);
        }
        assertFalse(saved.contains("minecraft:barrel"));
    }

    @Test
    void anOldPartialFileIsMigratedToTheFullCommentedSchema() throws IOException {
        // A version-3 file with only one section set.
        String old = "{\n  \"configVersion\": \"3\",\n  \"storage\": { \"maximumGravesPerPlayer\": 6 }\n}\n";
        Files.writeString(FILE, old);

        reload();

        GraveConfig config = GraveConfig.get();
        // The version is raised to 4, the one set value (6) survives, and missing keys take their
        // defaults.
        assertEquals("4", config.configVersion);
        assertEquals(6, config.storage.maximumGravesPerPlayer);
        assertTrue(config.storage.storeItems);
        assertEquals(16, config.placement.initialHorizontalSearchRadius);
        assertTrue(config.audit.logCompassActions);
        assertEquals(old, Files.readString(backups().get(0)));
        String saved = Files.readString(FILE);
        assertTrue(saved.contains("\"configVersion\": \"4\""));
        assertTrue(saved.contains("\"maximumGravesPerPlayer\": 6"));
        assertTrue(saved.contains("// DEBUGGING: diagnostic logging settings"));
    }

    @Test
    void aLegacyJsonFileIsMigratedBackedUpAndArchived() throws IOException {
        Path legacy = DIR.resolve("kronentrollsgraves.json");
        String old = "{\n  \"configVersion\": \"3\",\n  \"storage\": { \"maximumGravesPerPlayer\": 6 },\n"
                + "  \"placement\": { \"voidPlatformSize\": 4 }\n}\n";
        Files.deleteIfExists(FILE);
        Files.writeString(legacy, old);
        try {
            reload();

            assertEquals(6, GraveConfig.get().storage.maximumGravesPerPlayer);
            // The legacy voidPlatformSize of 4 is corrected to 5, as in the corrected-values test.
            assertEquals(5, GraveConfig.get().placement.voidPlatformSize);
            String saved = Files.readString(FILE);
            assertTrue(saved.contains("\"maximumGravesPerPlayer\": 6") && saved.contains("\"voidPlatformSize\": 5"), saved);
            assertFalse(Files.exists(legacy));
            // Sorted, the "before-config" backup comes ahead of the "migrated-" archive, so index
            // 0 and index 1 can be checked by name.
            List<String> names = filesStartingWith(LEGACY_COPY_PREFIX).stream().map(copy -> copy.getFileName().toString()).sorted().toList();
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.get(0).startsWith("kronentrollsgraves.json.before-config-v4-"), names.get(0));
            assertTrue(names.get(1).startsWith("kronentrollsgraves.json.migrated-") && names.get(1).endsWith(".backup"), names.get(1));
            // Both copies hold the legacy text unchanged.
            for (Path copy : filesStartingWith(LEGACY_COPY_PREFIX)) assertEquals(old, Files.readString(copy));
        } finally {
            // These copies do not start with BACKUP_PREFIX, so `restoreFile` would not remove
            // them; they are deleted here.
            for (Path copy : filesStartingWith(LEGACY_COPY_PREFIX)) Files.delete(copy);
        }
    }

    @Test
    void anEmptyFileLeavesTheDefaultsAndIsNotTouched() throws IOException {
        // A valid limit of 4 is loaded first, so that the empty file's fallback to 0 can be seen.
        Files.writeString(FILE, edit(firstStartFile(), "\"maximumGravesPerPlayer\": 0", "\"maximumGravesPerPlayer\": 4"));
        reload();
        assertEquals(4, GraveConfig.get().storage.maximumGravesPerPlayer);

        Files.writeString(FILE, "");
        reload();

        // An empty file falls back to the defaults, and the following checks show it is neither
        // rewritten nor backed up.
        assertEquals(0, GraveConfig.get().storage.maximumGravesPerPlayer);
        assertEquals(3, GraveConfig.get().placement.voidPlatformSize);
        assertEquals("", Files.readString(FILE));
        assertTrue(backups().isEmpty());
    }
}
