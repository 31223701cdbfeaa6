/*
 * Holds the grave settings as one process-wide object that is read from and written back to a JSON
 * file in the loader's config directory. load parses the file with a lenient Gson reader so that
 * the line comments written by save can be read back. It then repairs missing or out-of-range
 * values through validate and the per-section validate methods. When a value was repaired, the
 * version differs or only the older .json file existed, load takes a timestamped backup and
 * rewrites the file. save pretty-prints the current object, inserts a comment above each known key
 * via commentFor, writes the text to a temporary file and moves it over the real file; other code
 * reads settings through get.
 */
package de.elvebex.kronentrollsgraves.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Root object that Gson maps to the file: each public field becomes a top-level key and each
 * nested static class becomes a section object, so renaming a field changes the key on disk and
 * must be matched by a test in commentFor.
 */
public final class GraveConfig {
    /**
     * Used only by load for parsing; pretty printing and disabled HTML escaping affect only
     * output, and renderCommentedJson5 builds its own Gson with the same settings for that.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    /**
     * Resolved once during class initialization, so every path below is fixed for the life of the
     * process.
     */
    private static final Path CONFIG_DIRECTORY = FabricLoader.getInstance().getConfigDir();
    /**
     * The file load prefers when both files exist, and the only file save replaces.
     */
    private static final Path CONFIG_FILE = CONFIG_DIRECTORY.resolve(configFileName());
    /**
     * Staging file in the same directory as the target; a crash while writing leaves the previous
     * configuration untouched, and sharing the directory keeps both paths on one file system for
     * the atomic move.
     */
    private static final Path TEMPORARY_CONFIG_FILE = CONFIG_DIRECTORY.resolve(configFileName() + ".tmp");
    /**
     * Older plain-JSON file, read only when the current file is absent and archived by load after
     * the rewrite.
     */
    private static final Path LEGACY_CONFIG_FILE = CONFIG_DIRECTORY.resolve("kronentrollsgraves.json");
    /**
     * Starts as defaults so get never returns null, even before load runs; load replaces this
     * object rather than changing it, so a reference taken from get before a reload keeps the old
     * values.
     */
    private static GraveConfig instance = new GraveConfig();

    /**
     * Shared by both the real and the staging path, so the staging name is always this name plus
     * ".tmp".
     */
    public static String configFileName() {
        return "kronentrollsgraves.json5";
    }

    /**
     * Compared with the literal "4" both in load, to detect migration, and in validate, which
     * forces it back to "4"; the initializer and both literals must change together.
     */
    public String configVersion = "4";
    /**
     * Every section is non-null once validate has run, because validate replaces a null section,
     * such as one set to null in the file, with a fresh default instance.
     */
    public GraveAppearance appearance = new GraveAppearance();
    public GraveStorage storage = new GraveStorage();
    public GravePlacement placement = new GravePlacement();
    public GraveProtection protection = new GraveProtection();
    public GraveAccess access = new GraveAccess();
    public GraveExpiration expiration = new GraveExpiration();
    public GraveMessages messages = new GraveMessages();
    public GraveCompass compass = new GraveCompass();
    public NearbyPlacementProtection nearbyPlacementProtection = new NearbyPlacementProtection();
    public GraveAudit audit = new GraveAudit();
    public GraveDebug debug = new GraveDebug();

    /**
     * Private, but Gson still calls it reflectively while parsing, so a key that is missing from
     * the file keeps the initializer value above rather than becoming null or zero.
     */
    private GraveConfig() {
    }

    /**
     * Returns the current object; because load swaps instance, callers see new values only if they
     * call this again after a reload.
     */
    public static GraveConfig get() {
        return instance;
    }

    /**
     * Every path ends with instance holding a validated object: fresh defaults when no file
     * exists, the parsed file, or in-memory defaults after a failure. Read and parse errors are
     * logged rather than thrown.
     */
    public static void load() {
        try {
            // Created before any file access, so both the first save and the reads below find an
            // existing directory.
            Files.createDirectories(CONFIG_DIRECTORY);
            // Removes any file with the example name on every load; deleteIfExists makes this a
            // no-op when it is absent.
            Files.deleteIfExists(CONFIG_DIRECTORY.resolve("kronentrollsgraves.example.json5"));

            // First run, when neither file exists: defaults pass through the same validate call as
            // loaded data and are written out at once, so a commented file exists to edit.
            if (Files.notExists(CONFIG_FILE) && Files.notExists(LEGACY_CONFIG_FILE)) {
                instance = new GraveConfig();
                instance.validate();
                save();
                KronentrollsGraves.LOGGER.info("Created commented JSON5 configuration: {}", CONFIG_FILE);
                return;
            }

            // The current file wins when both exist; the older file is then left where it is,
            // because archiving only runs when it was the source.
            Path sourceFile = Files.exists(CONFIG_FILE) ? CONFIG_FILE : LEGACY_CONFIG_FILE;
            String loadedVersion;

            try (Reader reader = Files.newBufferedReader(sourceFile, StandardCharsets.UTF_8)) {
                JsonReader jsonReader = new JsonReader(reader);
                // Lenient mode is what lets Gson accept the "// " comment lines that
                // renderCommentedJson5 writes; a strict reader would reject the first comment
                // line.
                jsonReader.setLenient(true);
                GraveConfig loaded = GSON.fromJson(jsonReader, GraveConfig.class);

                // A null result is treated like a syntax error, so the catch path supplies
                // defaults and saves nothing.
                if (loaded == null) {
                    throw new JsonParseException("The configuration does not contain a JSON5 object.");
                }

                // Read before validate, because validate rewrites configVersion to "4"; reading it
                // afterwards would hide every migration.
                loadedVersion = loaded.configVersion;
                instance = loaded;
            }

            // Repairs happen in memory first; the file on disk is touched below only if one of the
            // three flags is set.
            boolean corrected = instance.validate();
            // Example: "configVersion": "3" makes this true, and validate has already reported a
            // correction for the same field; a file without the key keeps the initializer "4" and
            // counts as current.
            boolean migration = !"4".equals(loadedVersion);
            boolean legacy = sourceFile.equals(LEGACY_CONFIG_FILE);

            // Order matters: the backup copies the source before save overwrites the current file,
            // and the older file is archived only after save has run.
            if (migration || corrected || legacy) {
                Path backup = createConfigBackup(sourceFile);
                save();

                if (legacy) {
                    archiveLegacyConfig();
                }

                // Logged whenever a rewrite happened, including when a range repair alone
                // triggered it.
                KronentrollsGraves.LOGGER.info(
                        "Migrated configuration to schema 4. Backup: {}",
                        backup
                );
            }

            KronentrollsGraves.LOGGER.info("Loaded configuration: {}", CONFIG_FILE);
        } catch (IOException | JsonParseException exception) {
            KronentrollsGraves.LOGGER.error(
                    "Failed to load {}. The existing file was not modified. "
                            + "Safe in-memory defaults are used for this session.",
                    CONFIG_FILE,
                    exception
            );
            // Defaults are kept in memory only, and nothing is saved on this path.
            instance = new GraveConfig();
            instance.validate();
        }
    }

    /**
     * Writes whatever instance holds without calling validate, so code that changes fields must
     * keep them in range itself. Failures are logged, not thrown, so a caller cannot tell success
     * from failure.
     */
    public static void save() {
        try {
            Files.createDirectories(CONFIG_DIRECTORY);
            // The whole text goes to the staging file first, and the default options of
            // writeString truncate any leftover staging file; only a write that completes reaches
            // the move.
            Files.writeString(
                    TEMPORARY_CONFIG_FILE,
                    renderCommentedJson5(instance),
                    StandardCharsets.UTF_8
            );
            moveTemporaryFileIntoPlace();
            KronentrollsGraves.LOGGER.debug("Saved commented JSON5 configuration: {}", CONFIG_FILE);
        } catch (IOException exception) {
            KronentrollsGraves.LOGGER.error(
                    "Failed to save configuration: {}",
                    CONFIG_FILE,
                    exception
            );

            // Removes a partial or unmoved staging file after a failed write or move; a failure
            // here is only logged because the save has already failed.
            try {
                Files.deleteIfExists(TEMPORARY_CONFIG_FILE);
            } catch (IOException cleanupException) {
                KronentrollsGraves.LOGGER.warn(
                        "Failed to remove temporary configuration file: {}",
                        TEMPORARY_CONFIG_FILE,
                        cleanupException
                );
            }
        }
    }

    private static Path createConfigBackup(Path sourceFile) throws IOException {
        String timestamp = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
        );
        Path backup = sourceFile.resolveSibling(
                sourceFile.getFileName() + ".before-config-v4-" + timestamp
        );
        Files.copy(sourceFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }

    /**
     * A missing older file is skipped instead of failing the move; REPLACE_EXISTING lets a clash
     * with an archive of the same timestamp overwrite that archive.
     */
    private static void archiveLegacyConfig() throws IOException {
        if (Files.notExists(LEGACY_CONFIG_FILE)) {
            return;
        }

        String timestamp = LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
        );
        Path archive = LEGACY_CONFIG_FILE.resolveSibling(
                "kronentrollsgraves.json.migrated-" + timestamp + ".backup"
        );
        Files.move(
                LEGACY_CONFIG_FILE,
                archive,
                StandardCopyOption.REPLACE_EXISTING
        );
        KronentrollsGraves.LOGGER.info("Archived legacy JSON configuration: {}", archive);
    }

    /**
     * Gson emits plain JSON only, so comments are spliced in between its output lines, and the
     * result is read back by load's lenient reader. Example: the line '  "storage": {' matches a
     * key test, so '  // STORAGE: ...' is written directly above it with the same two-space
     * indentation.
     */
    private static String renderCommentedJson5(GraveConfig config) {
        String json = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(config);
        StringBuilder output = new StringBuilder();

        // "\\R" matches any line break, and the -1 limit keeps trailing empty strings; each piece
        // is rejoined with '\n', so the output always uses '\n' and ends with one.
        for (String line : json.split("\\R", -1)) {
            String comment = commentFor(line.trim());

            if (comment != null) {
                // Counts the leading whitespace characters and reproduces them as spaces, so the
                // comment lines up with the key it describes.
                int indentation = line.length() - line.stripLeading().length();
                output.append(" ".repeat(indentation))
                        .append("// ")
                        .append(comment)
                        .append('\n');
            }

            // The original line is always kept; a null comment only means that no extra line is
            // added.
            output.append(line).append('\n');
        }

        return output.toString();
    }

    /**
     * Maps a trimmed output line to its comment text, or null, and the first matching test wins.
     * Keys are matched together with their closing quote, so the test for "operatorsBypass" does
     * not match the "operatorsBypassProtection" line. The defaults quoted in these texts are plain
     * strings that do not follow changes to the field initializers.
     */
    private static String commentFor(String line) {
        // Only the root brace trims to exactly "{", because pretty printing puts a nested object's
        // brace on the same line as its key, so this header appears once.
        if (line.equals("{")) {
            return "Elvebex's Graves configuration; restart the server after changes.";
        }

        if (line.startsWith("\"configVersion\"")) {
            return "Internal schema version; default: 4; do not change manually.";
        }

        if (line.startsWith("\"appearance\"")) {
            return "APPEARANCE: carrier block, player head and empty-grave cleanup settings.";
        }

        if (line.startsWith("\"graveBlock\"")) {
            return "Carrier block used by the multipart gravestone; default: "
                    + "minecraft:polished_blackstone_wall.";
        }

        if (line.startsWith("\"dropPlayerHead\"")) {
            return "Drop the player's head after physical grave placement; default: true.";
        }

        if (line.startsWith("\"headCanDespawn\"")) {
            return "Allow dropped player heads to despawn normally; default: true.";
        }

        if (line.startsWith("\"removeGraveWhenEmpty\"")) {
            return "Remove an empty grave after recovery; default: true.";
        }

        if (line.startsWith("\"storage\"")) {
            return "STORAGE: inventory, experience, overflow and grave-limit settings.";
        }

        if (line.startsWith("\"storeItems\"")) {
            return "Store inventory, armor and offhand contents; default: true.";
        }

        if (line.startsWith("\"storeExactExperience\"")) {
            return "Store exact experience points; default: true.";
        }

        if (line.startsWith("\"keepOverflowInsideGrave\"")) {
            return "Keep contents that do not fit safely inside the grave; default: true.";
        }

        if (line.startsWith("\"useEmergencyVirtualGraves\"")) {
            return "Use virtual graves when no safe physical position exists; default: true.";
        }

        if (line.startsWith("\"suppressNormalDropsAfterSaving\"")) {
            return "Prevent stored items from also becoming normal death drops; default: true.";
        }

        if (line.startsWith("\"saveBeforeRemovingPlayerItems\"")) {
            return "Save the grave before removing captured player contents; default: true.";
        }

        // The "0 means unlimited" wording matches GraveStorage.validate, which raises negative
        // values to 0.
        if (line.startsWith("\"maximumGravesPerPlayer\"")) {
            return "Maximum physical non-empty graves per player; 0 means unlimited; default: 0.";
        }

        if (line.startsWith("\"placement\"")) {
            return "PLACEMENT: safe-position search, retry and emergency-platform settings.";
        }

        if (line.startsWith("\"initialHorizontalSearchRadius\"")) {
            return "Initial horizontal search radius in blocks; minimum: 1; default: 16.";
        }

        if (line.startsWith("\"initialVerticalSearchRadius\"")) {
            return "Initial vertical search radius in blocks; minimum: 1; default: 16.";
        }

        if (line.startsWith("\"expandedHorizontalSearchRadius\"")) {
            return "Later horizontal retry radius in blocks; default: 128.";
        }

        if (line.startsWith("\"expandedVerticalSearchRadius\"")) {
            return "Later vertical retry radius in blocks; default: 128.";
        }

        if (line.startsWith("\"maximumPlacementAttemptsPerTick\"")) {
            return "Maximum candidate positions checked per attempt; minimum: 1; default: 512.";
        }

        if (line.startsWith("\"retryIntervalTicks\"")) {
            return "Delay between virtual-grave retries; 20 ticks are about one second; "
                    + "default: 20.";
        }

        if (line.startsWith("\"searchUntilSafePositionFound\"")) {
            return "Retry eligible virtual-grave placement; default: true.";
        }

        if (line.startsWith("\"allowCrossChunkSearch\"")) {
            return "Allow placement searches across chunk boundaries; default: true.";
        }

        if (line.startsWith("\"loadRequiredChunks\"")) {
            return "Allow required chunks to be made available; large radii may increase "
                    + "server load; default: true.";
        }

        if (line.startsWith("\"rescueFromLava\"")) {
            return "Enable special placement behavior for lava deaths; default: true.";
        }

        if (line.startsWith("\"rescueFromFire\"")) {
            return "Enable special placement behavior for fire hazards; default: true.";
        }

        if (line.startsWith("\"rescueFromVoid\"")) {
            return "Enable special placement behavior for void deaths; default: true.";
        }

        if (line.startsWith("\"createVoidPlatform\"")) {
            return "Create a tracked temporary emergency platform when required; default: true.";
        }

        if (line.startsWith("\"voidPlatformBlock\"")) {
            return "Block used for emergency platforms; default: minecraft:obsidian.";
        }

        // The "odd, 1 to 15" wording matches the clamping and parity steps in
        // GravePlacement.validate.
        if (line.startsWith("\"voidPlatformSize\"")) {
            return "Odd platform width and length from 1 to 15; default: 3.";
        }

        if (line.startsWith("\"protection\"")) {
            return "PROTECTION: grave and platform protection settings.";
        }

        if (line.startsWith("\"protectWhileNotEmpty\"")) {
            return "Protect graves while recoverable contents remain; default: true.";
        }

        if (line.startsWith("\"protectFromPlayers\"")) {
            return "Prevent normal player attacks and breaking; default: true.";
        }

        if (line.startsWith("\"protectFromExplosions\"")) {
            return "Protect recorded grave and platform positions from explosions; "
                    + "default: true.";
        }

        if (line.startsWith("\"protectFromFire\"")) {
            return "Remove supported nearby fire hazards; default: true.";
        }

        if (line.startsWith("\"protectFromLava\"")) {
            return "Enable lava-related grave protection; default: true.";
        }

        if (line.startsWith("\"protectFromPistons\"")) {
            return "Prevent piston movement or destruction; default: true.";
        }

        if (line.startsWith("\"protectFromWither\"")) {
            return "Reserved preference for supported Wither integrations; default: true.";
        }

        if (line.startsWith("\"protectFromEndermen\"")) {
            return "Reserved preference for supported Enderman integrations; default: true.";
        }

        if (line.startsWith("\"protectFromFluids\"")) {
            return "Preference for implemented fluid placement and flow protection; "
                    + "default: true.";
        }

        if (line.startsWith("\"protectFromOtherMods\"")) {
            return "Preference for explicit external-mod integrations; default: true.";
        }

        if (line.startsWith("\"preventBlockReplacement\"")) {
            return "Prevent supported replacement of recorded grave positions; default: true.";
        }

        if (line.startsWith("\"access\"")) {
            return "ACCESS: owner, trusted-player, operator and permission settings.";
        }

        if (line.startsWith("\"ownerCanOpen\"")) {
            return "Allow owners to open their graves; default: true.";
        }

        if (line.startsWith("\"ownerCanBreak\"")) {
            return "Reserved owner-breaking preference; non-empty graves remain protected; "
                    + "default: true.";
        }

        if (line.startsWith("\"trustedPlayersCanOpen\"")) {
            return "Allow trusted players to open shared graves; default: true.";
        }

        if (line.startsWith("\"trustedPlayersCanBreak\"")) {
            return "Reserved trusted-player breaking preference; default: true.";
        }

        if (line.startsWith("\"operatorsBypassProtection\"")) {
            return "Allow configured operators to bypass grave protection; default: false.";
        }

        if (line.startsWith("\"useLuckPerms\"")) {
            return "Enable compatible LuckPerms integration; default: true.";
        }

        if (line.startsWith("\"administratorPermission\"")) {
            return "Base administrative permission node; default: kronentrollsgraves.admin.";
        }

        if (line.startsWith("\"allowIndividualGraveSharing\"")) {
            return "Allow sharing access to individual graves; default: true.";
        }

        if (line.startsWith("\"allowPermanentSharing\"")) {
            return "Allow permanent grave-sharing behavior; default: false.";
        }

        if (line.startsWith("\"expiration\"")) {
            return "EXPIRATION: optional expiry and delayed public-access settings.";
        }

        if (line.startsWith("\"expirationSeconds\"")) {
            return "Seconds before optional expiration; 0 disables the timer; default: 0.";
        }

        if (line.startsWith("\"publicAccessEnabled\"")) {
            return "Enable delayed public access; default: false.";
        }

        if (line.startsWith("\"publicAccessAfterSeconds\"")) {
            return "Seconds before public access begins; default: 0.";
        }

        if (line.startsWith("\"messages\"")) {
            return "MESSAGES: player-facing coordinates, clickable actions and warnings.";
        }

        if (line.startsWith("\"sendDeathCoordinates\"")) {
            return "Show grave coordinates after death; default: true.";
        }

        if (line.startsWith("\"useClickableMessages\"")) {
            return "Enable clickable commands and coordinate copying; default: true.";
        }

        if (line.startsWith("\"showDimension\"")) {
            return "Include dimension information in grave messages; default: true.";
        }

        if (line.startsWith("\"showGraveNumber\"")) {
            return "Include the owner-specific grave number; default: true.";
        }

        if (line.startsWith("\"showRecoveryWarnings\"")) {
            return "Show important recovery and Keep Inventory warnings; default: true.";
        }

        if (line.startsWith("\"compass\"")) {
            return "COMPASSES: automatic delivery, updating and cleanup settings.";
        }

        if (line.startsWith("\"giveAutomatically\"")) {
            return "Give a compass after a physical grave is created; default: true.";
        }

        if (line.startsWith("\"giveAfterVirtualPlacement\"")) {
            return "Give a compass after a virtual grave is later placed; default: true.";
        }

        if (line.startsWith("\"updateExisting\"")) {
            return "Update an existing compass for the same grave; default: true.";
        }

        if (line.startsWith("\"removeInvalidCompasses\"")) {
            return "Remove compasses whose graves no longer exist; default: true.";
        }

        if (line.startsWith("\"removeDuplicateCompasses\"")) {
            return "Keep at most one compass for each grave; default: true.";
        }

        if (line.startsWith("\"notifyWhenInventoryIsFull\"")) {
            return "Notify when automatic delivery cannot find a free slot; default: true.";
        }

        if (line.startsWith("\"nearbyPlacementProtection\"")) {
            return "NEARBY PLACEMENT: solid-block and fluid placement near physical graves.";
        }

        if (line.startsWith("\"horizontalRadius\"")) {
            return "Horizontal protection radius; 1 protects a 3 by 3 area; default: 1.";
        }

        if (line.startsWith("\"verticalRadius\"")) {
            return "Protected blocks above and below the grave; default: 1.";
        }

        if (line.startsWith("\"allowWater\"")) {
            return "Allow water buckets, water flow and waterlogging near graves; default: true.";
        }

        if (line.startsWith("\"allowLava\"")) {
            return "Allow lava placement and lava flow near graves; default: false.";
        }

        if (line.startsWith("\"operatorsBypass\"")) {
            return "Allow authorized administrators to bypass nearby placement protection; "
                    + "default: false.";
        }

        if (line.startsWith("\"audit\"")) {
            return "AUDIT: privacy-conscious grave audit logging settings.";
        }

        if (line.startsWith("\"logAdministrativeActions\"")) {
            return "Log administrative actions such as restore, relocation, removal and bypass access; "
                    + "default: true.";
        }

        if (line.startsWith("\"logGraveLifecycle\"")) {
            return "Log grave creation, placement and removal; default: true.";
        }

        if (line.startsWith("\"logItemTransfers\"")) {
            return "Log item identifiers and amounts without complete private contents; "
                    + "default: true.";
        }

        if (line.startsWith("\"logExperienceTransfers\"")) {
            return "Log experience amounts taken from graves; default: true.";
        }

        if (line.startsWith("\"logRecoveryResults\"")) {
            return "Log the results of grave restorations; default: true.";
        }

        if (line.startsWith("\"logCompassActions\"")) {
            return "Log grave compass actions; default: true.";
        }

        if (line.startsWith("\"logAccessDecisions\"")) {
            return "Log grave access decisions and access requests; default: true.";
        }

        if (line.startsWith("\"logExpiration\"")) {
            return "Log grave expiration and public access changes; default: true.";
        }

        if (line.startsWith("\"debug\"")) {
            return "DEBUGGING: diagnostic logging settings; leave disabled during normal use.";
        }

        if (line.startsWith("\"logPlacementSearch\"")) {
            return "Log detailed placement-search diagnostics; default: false.";
        }

        if (line.startsWith("\"logProtectionDecisions\"")) {
            return "Log detailed protection decisions; default: false.";
        }

        if (line.startsWith("\"logStorageOperations\"")) {
            return "Log detailed grave-storage operations; default: false.";
        }

        // "enabled" occurs in five sections (protection, expiration, nearby placement, audit and
        // debug), so this single text is written above each of them.
        if (line.startsWith("\"enabled\"")) {
            return "Master switch for this section; protection and audit default to true, "
                    + "expiration and debug default to false.";
        }

        // Closing braces, lines that hold only a value, and any key without a test get no comment;
        // a newly added field stays uncommented until a test is added above.
        return null;
    }

    /**
     * ATOMIC_MOVE replaces the target in one step, so a reader sees either the old file or the new
     * one; the fallback still replaces the file but without that guarantee. Any other IOException
     * from the first move is not caught here and reaches save's handler.
     */
    private static void moveTemporaryFileIntoPlace() throws IOException {
        try {
            Files.move(
                    TEMPORARY_CONFIG_FILE,
                    CONFIG_FILE,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException exception) {
            KronentrollsGraves.LOGGER.warn(
                    "The file system does not support an atomic configuration move; "
                            + "using a normal replacement."
            );
            Files.move(
                    TEMPORARY_CONFIG_FILE,
                    CONFIG_FILE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * Repairs the object in place and returns true if anything changed; load uses the result to
     * decide on a rewrite. Null sections are replaced first so the nested validate calls below can
     * dereference them safely.
     */
    private boolean validate() {
        boolean corrected = false;

        // Any value other than exactly "4", including "4 " with a trailing space, is reset and
        // reported as a correction.
        if (configVersion == null || configVersion.isBlank() || !"4".equals(configVersion)) {
            configVersion = "4";
            corrected = true;
        }

        if (appearance == null) {
            appearance = new GraveAppearance();
            corrected = true;
        }

        if (storage == null) {
            storage = new GraveStorage();
            corrected = true;
        }

        if (placement == null) {
            placement = new GravePlacement();
            corrected = true;
        }

        if (protection == null) {
            protection = new GraveProtection();
            corrected = true;
        }

        if (access == null) {
            access = new GraveAccess();
            corrected = true;
        }

        if (expiration == null) {
            expiration = new GraveExpiration();
            corrected = true;
        }

        if (messages == null) {
            messages = new GraveMessages();
            corrected = true;
        }

        if (compass == null) {
            compass = new GraveCompass();
            corrected = true;
        }

        if (nearbyPlacementProtection == null) {
            nearbyPlacementProtection = new NearbyPlacementProtection();
            corrected = true;
        }

        if (audit == null) {
            audit = new GraveAudit();
            corrected = true;
        }

        if (debug == null) {
            debug = new GraveDebug();
            corrected = true;
        }

        // |= evaluates every call, so all six sections are repaired even after an earlier one has
        // reported a change; protection, messages, compass, audit and debug hold only booleans and
        // have no validate.
        corrected |= appearance.validate();
        corrected |= storage.validate();
        corrected |= placement.validate();
        corrected |= access.validate();
        corrected |= expiration.validate();
        corrected |= nearbyPlacementProtection.validate();

        return corrected;
    }

    public static final class GraveAppearance {
        public String graveBlock = "minecraft:polished_blackstone_wall";
        public boolean dropPlayerHead = true;
        public boolean headCanDespawn = true;
        public boolean removeGraveWhenEmpty = true;

        /**
         * Resets a null or blank block id, and the barrel id, to the blackstone wall default; any
         * other string is kept as written, so an unknown id passes here.
         */
        private boolean validate() {
            if (graveBlock == null || graveBlock.isBlank()
                    || graveBlock.equals("minecraft:barrel")) {
                graveBlock = "minecraft:polished_blackstone_wall";
                return true;
            }

            return false;
        }
    }

    public static final class GraveStorage {
        public boolean storeItems = true;
        public boolean storeExactExperience = true;
        public boolean keepOverflowInsideGrave = true;
        public boolean useEmergencyVirtualGraves = true;
        public boolean suppressNormalDropsAfterSaving = true;
        public boolean saveBeforeRemovingPlayerItems = true;
        public int maximumGravesPerPlayer = 0;

        /**
         * Negative limits are raised to 0, which the rendered comment describes as unlimited.
         */
        private boolean validate() {
            if (maximumGravesPerPlayer < 0) {
                maximumGravesPerPlayer = 0;
                return true;
            }

            return false;
        }
    }

    public static final class GravePlacement {
        public int initialHorizontalSearchRadius = 16;
        public int initialVerticalSearchRadius = 16;
        public int expandedHorizontalSearchRadius = 128;
        public int expandedVerticalSearchRadius = 128;
        public int maximumPlacementAttemptsPerTick = 512;
        public int retryIntervalTicks = 20;
        public boolean searchUntilSafePositionFound = true;
        public boolean allowCrossChunkSearch = true;
        public boolean loadRequiredChunks = true;
        public boolean rescueFromLava = true;
        public boolean rescueFromFire = true;
        public boolean rescueFromVoid = true;
        public boolean createVoidPlatform = true;
        public String voidPlatformBlock = "minecraft:obsidian";
        public int voidPlatformSize = 3;

        /**
         * Order matters: the initial radii are repaired before the expanded ones are compared with
         * them. Example: an initial horizontal radius of 200 with an expanded one of 128 gives
         * max(128, 200) = 200, so the expanded radius never ends up smaller. No radius has an
         * upper bound.
         */
        private boolean validate() {
            boolean corrected = false;

            if (initialHorizontalSearchRadius < 1) {
                initialHorizontalSearchRadius = 16;
                corrected = true;
            }

            if (initialVerticalSearchRadius < 1) {
                initialVerticalSearchRadius = 16;
                corrected = true;
            }

            if (expandedHorizontalSearchRadius < initialHorizontalSearchRadius) {
                expandedHorizontalSearchRadius = Math.max(128, initialHorizontalSearchRadius);
                corrected = true;
            }

            if (expandedVerticalSearchRadius < initialVerticalSearchRadius) {
                expandedVerticalSearchRadius = Math.max(128, initialVerticalSearchRadius);
                corrected = true;
            }

            if (maximumPlacementAttemptsPerTick < 1) {
                maximumPlacementAttemptsPerTick = 512;
                corrected = true;
            }

            if (retryIntervalTicks < 1) {
                retryIntervalTicks = 20;
                corrected = true;
            }

            if (voidPlatformBlock == null || voidPlatformBlock.isBlank()) {
                voidPlatformBlock = "minecraft:obsidian";
                corrected = true;
            }

            // Worked cases for the three steps: 0 becomes 3; 20 is clamped to 15 and stays; 8 is
            // even and becomes 9; 14 becomes 15. The result is always odd and within 1 to 15.
            if (voidPlatformSize < 1) {
                voidPlatformSize = 3;
                corrected = true;
            }

            if (voidPlatformSize > 15) {
                voidPlatformSize = 15;
                corrected = true;
            }

            if (voidPlatformSize % 2 == 0) {
                voidPlatformSize = Math.min(15, voidPlatformSize + 1);
                corrected = true;
            }

            return corrected;
        }
    }

    /**
     * Only booleans, so validate has nothing to repair in this section, and every value from the
     * file is used as written.
     */
    public static final class GraveProtection {
        public boolean enabled = true;
        public boolean protectWhileNotEmpty = true;
        public boolean protectFromPlayers = true;
        public boolean protectFromExplosions = true;
        public boolean protectFromFire = true;
        public boolean protectFromLava = true;
        public boolean protectFromPistons = true;
        public boolean protectFromWither = true;
        public boolean protectFromEndermen = true;
        public boolean protectFromFluids = true;
        public boolean protectFromOtherMods = true;
        public boolean preventBlockReplacement = true;
    }

    public static final class GraveAccess {
        public boolean ownerCanOpen = true;
        public boolean ownerCanBreak = true;
        public boolean trustedPlayersCanOpen = true;
        public boolean trustedPlayersCanBreak = true;
        public boolean operatorsBypassProtection = false;
        public boolean useLuckPerms = true;
        public String administratorPermission = "kronentrollsgraves.admin";
        public boolean allowIndividualGraveSharing = true;
        public boolean allowPermanentSharing = false;

        /**
         * Only a null or blank node is reset; any other string is kept as written.
         */
        private boolean validate() {
            if (administratorPermission == null || administratorPermission.isBlank()) {
                administratorPermission = "kronentrollsgraves.admin";
                return true;
            }

            return false;
        }
    }

    public static final class GraveExpiration {
        public boolean enabled = false;
        public long expirationSeconds = 0L;
        public boolean publicAccessEnabled = false;
        public long publicAccessAfterSeconds = 0L;

        /**
         * Negative durations are raised to 0, which the rendered comment for expirationSeconds
         * describes as disabling the timer.
         */
        private boolean validate() {
            boolean corrected = false;

            if (expirationSeconds < 0L) {
                expirationSeconds = 0L;
                corrected = true;
            }

            if (publicAccessAfterSeconds < 0L) {
                publicAccessAfterSeconds = 0L;
                corrected = true;
            }

            return corrected;
        }
    }

    public static final class GraveMessages {
        public boolean sendDeathCoordinates = true;
        public boolean useClickableMessages = true;
        public boolean showDimension = true;
        public boolean showGraveNumber = true;
        public boolean showRecoveryWarnings = true;
    }

    public static final class GraveCompass {
        public boolean giveAutomatically = true;
        public boolean giveAfterVirtualPlacement = true;
        public boolean updateExisting = true;
        public boolean removeInvalidCompasses = true;
        public boolean removeDuplicateCompasses = true;
        public boolean notifyWhenInventoryIsFull = true;
    }

    public static final class NearbyPlacementProtection {
        public boolean enabled = true;
        public int horizontalRadius = 1;
        public int verticalRadius = 1;
        public boolean allowWater = true;
        public boolean allowLava = false;
        public boolean operatorsBypass = false;

        /**
         * Negative radii are reset to the default 1, not to 0; a radius of 0 is accepted as
         * written.
         */
        private boolean validate() {
            boolean corrected = false;

            if (horizontalRadius < 0) {
                horizontalRadius = 1;
                corrected = true;
            }

            if (verticalRadius < 0) {
                verticalRadius = 1;
                corrected = true;
            }

            return corrected;
        }
    }

    public static final class GraveAudit {
        public boolean enabled = true;
        public boolean logAdministrativeActions = true;
        public boolean logGraveLifecycle = true;
        public boolean logItemTransfers = true;
        public boolean logExperienceTransfers = true;
        public boolean logRecoveryResults = true;
        public boolean logCompassActions = true;
        public boolean logAccessDecisions = true;
        public boolean logExpiration = true;
    }

    /**
     * Every flag defaults to false, and the section has no validate, so booleans from the file are
     * used directly.
     */
    public static final class GraveDebug {
        public boolean enabled = false;
        public boolean logPlacementSearch = false;
        public boolean logProtectionDecisions = false;
        public boolean logStorageOperations = false;
    }
}
