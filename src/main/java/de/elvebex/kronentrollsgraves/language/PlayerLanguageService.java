/*
 * Keeps each player's chosen grave language in a static in-memory map keyed by UUID. The map is
 * persisted as a JSON object of UUID strings to language codes in the Fabric config directory.
 * load replaces the map from disk, or writes an empty file when none exists, and each setLanguage
 * call writes the whole map back. message and text translate keys with the stored language,
 * falling back to English for null or unknown players.
 */
package de.elvebex.kronentrollsgraves.language;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLanguageService {

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    private static final Path LANGUAGE_FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("kronentrollsgraves-player-languages.json");

    /**
     * save writes here first and then moves the file over the real one, so a failed write leaves
     * the previous file in place.
     */
    private static final Path TEMPORARY_LANGUAGE_FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("kronentrollsgraves-player-languages.json.tmp");

    private static final Map<UUID, GraveLanguage> PLAYER_LANGUAGES = new HashMap<>();

    private PlayerLanguageService() {
    }

    /**
     * Clearing first means a reload drops entries no longer on disk. A read or parse failure
     * leaves the map empty, so every player falls back to English.
     */
    public static void load() {
        PLAYER_LANGUAGES.clear();

        if (Files.notExists(LANGUAGE_FILE)) {
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(LANGUAGE_FILE, StandardCharsets.UTF_8)) {
            StoredLanguages storedLanguages = GSON.fromJson(reader, StoredLanguages.class);

            // An empty file parses to null, and the languages field can be null in the JSON; both
            // leave the map empty without an error.
            if (storedLanguages == null || storedLanguages.languages == null) {
                return;
            }

            for (Map.Entry<String, String> entry : storedLanguages.languages.entrySet()) {
                try {
                    // A malformed UUID key throws IllegalArgumentException, which is logged and
                    // skipped. A value fromInput does not recognise yields an empty Optional and
                    // is dropped without a log.
                    UUID playerUuid = UUID.fromString(entry.getKey());
                    GraveLanguage.fromInput(entry.getValue())
                            .ifPresent(language -> PLAYER_LANGUAGES.put(playerUuid, language));
                } catch (IllegalArgumentException exception) {
                    KronentrollsGraves.LOGGER.warn(
                            "An invalid language mapping was ignored: {}",
                            entry.getKey()
                    );
                }
            }

            KronentrollsGraves.LOGGER.info(
                    "Loaded {} saved language selections.",
                    PLAYER_LANGUAGES.size()
            );
        } catch (IOException | JsonParseException exception) {
            KronentrollsGraves.LOGGER.error(
                    "Saved language selections could not be loaded.",
                    exception
            );
        }
    }

    /**
     * Players with no stored choice, and a null UUID, both get English.
     */
    public static GraveLanguage getLanguage(UUID playerUuid) {
        if (playerUuid == null) {
            return GraveLanguage.ENGLISH;
        }

        return PLAYER_LANGUAGES.getOrDefault(playerUuid, GraveLanguage.ENGLISH);
    }

    public static GraveLanguage getLanguage(ServerPlayer player) {
        if (player == null) {
            return GraveLanguage.ENGLISH;
        }

        return getLanguage(player.getUUID());
    }

    /**
     * Both arguments are checked before the map changes, so a null never reaches the stored data
     * or the file.
     */
    public static void setLanguage(UUID playerUuid, GraveLanguage language) {
        Objects.requireNonNull(playerUuid, "Die Spieler-UUID darf nicht null sein.");
        Objects.requireNonNull(language, "Die Sprache darf nicht null sein.");

        PLAYER_LANGUAGES.put(playerUuid, language);
        save();
    }

    public static void setLanguage(ServerPlayer player, GraveLanguage language) {
        Objects.requireNonNull(player, "Der Spieler darf nicht null sein.");
        setLanguage(player.getUUID(), language);
    }

    /**
     * Translation happens here on the server, and the client receives literal text rather than a
     * translatable key.
     */
    public static Component message(ServerPlayer player, String key, Object... arguments) {
        GraveLanguage language = getLanguage(player);
        return Component.literal(GraveTranslations.translate(language, key, arguments));
    }

    public static String text(ServerPlayer player, String key, Object... arguments) {
        return GraveTranslations.translate(getLanguage(player), key, arguments);
    }

    /**
     * Builds a fresh string-keyed snapshot of the map, writes it to the temporary file, then
     * replaces the real file. On any IOException the temporary file is deleted so a half-written
     * copy is not left behind.
     */
    public static void save() {
        try {
            Files.createDirectories(LANGUAGE_FILE.getParent());

            StoredLanguages storedLanguages = new StoredLanguages();

            for (Map.Entry<UUID, GraveLanguage> entry : PLAYER_LANGUAGES.entrySet()) {
                storedLanguages.languages.put(entry.getKey().toString(), entry.getValue().code());
            }

            try (Writer writer = Files.newBufferedWriter(
                    TEMPORARY_LANGUAGE_FILE,
                    StandardCharsets.UTF_8
            )) {
                GSON.toJson(storedLanguages, writer);
            }

            Files.move(
                    TEMPORARY_LANGUAGE_FILE,
                    LANGUAGE_FILE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException exception) {
            KronentrollsGraves.LOGGER.error(
                    "Language selections could not be saved.",
                    exception
            );

            try {
                Files.deleteIfExists(TEMPORARY_LANGUAGE_FILE);
            } catch (IOException cleanupException) {
                KronentrollsGraves.LOGGER.warn(
                        "The temporary language file could not be deleted.",
                        cleanupException
                );
            }
        }
    }

    /**
     * Gson shape of the file: one object with a languages field mapping UUID strings to language
     * codes.
     */
    private static final class StoredLanguages {
        private Map<String, String> languages = new HashMap<>();
    }
}
