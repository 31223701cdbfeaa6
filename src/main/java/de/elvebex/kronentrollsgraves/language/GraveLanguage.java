/*
 * Defines the two supported message languages, each with a locale-style code, a lowercase command
 * name and a display name, and turns free-form user input into one of them. Parsing checks those
 * three names first, then a fixed set of extra aliases, and returns an empty Optional when nothing
 * matches.
 */
package de.elvebex.kronentrollsgraves.language;

import java.util.Locale;
import java.util.Optional;

public enum GraveLanguage {
    ENGLISH("en_us", "english", "English"),
    GERMAN("de_de", "deutsch", "Deutsch");

    private final String code;
    private final String commandName;
    private final String displayName;

    GraveLanguage(String code, String commandName, String displayName) {
        this.code = code;
        this.commandName = commandName;
        this.displayName = displayName;
    }

    public String code() {
        return code;
    }

    public String commandName() {
        return commandName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Returns empty for null or blank input; for example " Deutsch " is trimmed and lowercased to
     * "deutsch" and matches GERMAN.
     */
    public static Optional<GraveLanguage> fromInput(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }

        String normalizedInput = input.trim().toLowerCase(Locale.ROOT);
        for (GraveLanguage language : values()) {
            // Display names are lowercased before comparing because they are stored capitalized,
            // while codes and command names are already lowercase.
            if (language.code.equals(normalizedInput)
                    || language.commandName.equals(normalizedInput)
                    || language.displayName.toLowerCase(Locale.ROOT).equals(normalizedInput)) {
                return Optional.of(language);
            }
        }

        // Additional aliases accepted besides code, command name and display name
        if (normalizedInput.equals("en")
                || normalizedInput.equals("english_us")
                || normalizedInput.equals("englisch")) {
            return Optional.of(ENGLISH);
        }

        if (normalizedInput.equals("de")
                || normalizedInput.equals("german")
                || normalizedInput.equals("deutschland")) {
            return Optional.of(GERMAN);
        }

        return Optional.empty();
    }
}
