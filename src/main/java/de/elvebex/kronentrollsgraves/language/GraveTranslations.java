/*
 * Holds fixed English and German message tables and renders a message for a language, a key and
 * optional format arguments. Both tables are built once in a static initializer and stored in an
 * enum-keyed map. translate picks the table for the requested language, falls back to English for
 * a null language or for a key missing from that table, and finally falls back to the key text
 * itself. Templates use positional %s placeholders, so callers pass arguments in the order each
 * template expects, and that order is the same in both languages.
 */
package de.elvebex.kronentrollsgraves.language;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class GraveTranslations {
    /**
     * Each GraveLanguage constant needs an entry here, because translate reads the selected table
     * without a null check.
     */
    private static final Map<GraveLanguage, Map<String, String>> TRANSLATIONS =
            new EnumMap<>(GraveLanguage.class);

    static {
        // The static block runs once when the class is first used, so both tables are filled
        // before translate can run.
        TRANSLATIONS.put(GraveLanguage.ENGLISH, createEnglishTranslations());
        TRANSLATIONS.put(GraveLanguage.GERMAN, createGermanTranslations());
    }

    private GraveTranslations() {
    }

    /**
     * Resolves a template in three steps and formats it only when arguments are given. For
     * example, GERMAN with "grave.info.title" and argument 3 yields "Grab #3", while an unknown
     * key such as "foo.bar" comes back unchanged as "foo.bar".
     */
    public static String translate(
            GraveLanguage language,
            String key,
            Object... arguments
    ) {
        // A null language is treated as English rather than causing a failure.
        GraveLanguage effectiveLanguage = language == null ? GraveLanguage.ENGLISH : language;
        Map<String, String> selectedTranslations = TRANSLATIONS.get(effectiveLanguage);
        String template = selectedTranslations.get(key);

        // Second step: a key absent from the chosen table is looked up in the English table. The
        // German table defines the same keys, so this only applies to keys present in English
        // alone.
        if (template == null) {
            template = TRANSLATIONS.get(GraveLanguage.ENGLISH).get(key);
        }

        // Last step: returning the key itself means a missing entry shows up as its key text
        // instead of causing an exception.
        if (template == null) {
            return key;
        }

        // With no arguments the template is returned as stored, without passing through the
        // formatter.
        if (arguments == null || arguments.length == 0) {
            return template;
        }

        try {
            // String.formatted follows String.format rules: each %s takes the next argument and %%
            // becomes a single percent sign. So "menu.experience.level" with 5 and 40 renders as
            // "Equivalent to level 5 + 40%". Surplus arguments are ignored.
            return template.formatted(arguments);
        } catch (RuntimeException exception) {
            return template;
        }
    }

    /**
     * Builds the English table, which also serves as the fallback for null and for keys missing
     * from another language, so a key defined here always resolves to text.
     */
    private static Map<String, String> createEnglishTranslations() {
        Map<String, String> messages = new HashMap<>();

        // Keys are dotted strings grouped by feature, and values are format templates for
        // translate.
        messages.put("language.changed", "Your language has been changed to %s.");
        messages.put("language.current", "Your current language is %s.");
        messages.put("language.invalid", "Unknown language. Available languages: english, deutsch.");
        messages.put("language.player_only", "This command can only be used by a player.");
        messages.put("language.help", "Use /grave language english or /grave language deutsch.");

        messages.put("grave.help.title", "Grimwald'sGraves commands:");
        messages.put("grave.help.list", "/grave list - Show your graves");
        messages.put("grave.help.info", "/grave info <number> - Show details about a grave");
        messages.put("grave.help.language", "/grave language <english|deutsch> - Change your language");

        messages.put("grave.list.empty", "You currently have no stored graves.");
        messages.put("grave.list.count", "Your stored graves: %s");
        messages.put("grave.info.not_found", "You do not own a grave with number %s.");
        messages.put("grave.info.title", "Grave #%s");
        messages.put("grave.info.status", "Status: %s");
        messages.put("grave.info.death_position", "Death position: %s");
        messages.put("grave.info.grave_position", "Grave position: %s");
        // Takes no arguments, unlike grave.info.grave_position.
        messages.put("grave.info.not_placed", "Grave position: not physically placed yet");
        messages.put("grave.info.experience", "Stored XP: %s");
        messages.put("grave.info.trusted", "Trusted players: %s");

        messages.put("access.denied", "You are not allowed to open this grave.");
        messages.put("access.request.sent", "Your access request for grave #%s was sent to %s.");
        // Placeholders are positional. This message takes the requester name first and the grave
        // number second, while access.request.sent takes the grave number first and the owner
        // second.
        messages.put("access.request.received", "%s requests access to your grave #%s.");
        messages.put("access.request.accept", "[Allow]");
        messages.put("access.request.deny", "[Deny]");
        messages.put("access.request.accepted.owner", "You allowed %s to access grave #%s.");
        messages.put("access.request.accepted.requester", "%s allowed access to grave #%s.");
        messages.put("access.request.denied.owner", "You denied %s access to grave #%s.");
        messages.put("access.request.denied.requester", "%s denied access to grave #%s.");
        messages.put("access.request.expired", "This access request has expired.");
        messages.put("access.request.invalid", "This access request does not exist or can no longer be used.");
        messages.put("access.request.owner_offline", "The grave owner is currently offline.");
        messages.put("access.request.already_trusted", "You already have access to this grave.");
        messages.put("access.request.duplicate", "You already have a pending request for this grave.");
        messages.put("access.trust.removed", "Access for %s was removed from grave #%s.");

        messages.put("menu.experience.name", "Stored experience");
        messages.put("menu.experience.points", "%s XP");
        // The literal percent sign is written as %% so the formatter does not read it as a
        // conversion.
        messages.put("menu.experience.level", "Equivalent to level %s + %s%%");
        messages.put("menu.experience.progress", "%s of %s XP toward the next level");
        messages.put("menu.experience.click", "Click to restore only the stored experience");
        messages.put("menu.experience.restored", "%s XP were restored.");
        messages.put("menu.experience.none", "No experience is stored in this grave.");
        messages.put("menu.restore.name", "Restore everything");
        messages.put("menu.restore.description", "Restore all possible items and experience");
        messages.put("menu.restore.complete", "Restoration complete: %s items and %s XP restored.");
        // Takes three arguments in order: the restored item count, the restored XP, and the number
        // of items still left in the grave.
        messages.put("menu.restore.partial", "Partially restored: %s items and %s XP. %s items remain safely stored in the grave.");
        messages.put("menu.restore.no_space", "Not enough inventory space. %s items remain safely stored in the grave.");
        messages.put("menu.restore.nothing", "There are currently no transferable contents.");
        // Menu titles take the grave number first and the owner name second.
        messages.put("menu.title", "Grave #%s owned by %s");
        messages.put("menu.title.read_only", "Read-only: Grave #%s owned by %s");
        // Longer messages are split across lines only for layout; each is still one plain string
        // without placeholders.
        messages.put(
                "menu.read_only",
                "This grave is open in administrative read-only mode. Items and XP cannot be removed."
        );
        messages.put(
                "menu.remove.block_failure",
                "All contents were restored, but the grave block could not be removed."
        );
        messages.put(
                "menu.remove.data_failure",
                "The grave block was removed, but the data record requires administrative review."
        );
        messages.put("menu.remove.complete", "All contents were restored. The empty grave was removed.");

        // Protection messages take no arguments, so translate returns them through its no-argument
        // branch.
        messages.put("protection.attack_blocked", "This grave is protected. Right-click it to access it.");
        messages.put("protection.break_blocked", "This grave is fully protected from being broken.");
        messages.put(
                "protection.solid_placement_blocked",
                "Solid blocks cannot be placed directly next to a protected grave. Water remains allowed."
        );
        messages.put(
                "protection.lava_placement_blocked",
                "Lava cannot be placed directly next to a protected grave."
        );

        return messages;
    }

    /**
     * Builds the German table with the same keys and the same placeholder order as the English
     * one, so callers can pass one argument list whichever language is chosen.
     */
    private static Map<String, String> createGermanTranslations() {
        Map<String, String> messages = new HashMap<>();

        messages.put("language.changed", "Deine Sprache wurde auf %s geändert.");
        messages.put("language.current", "Deine aktuelle Sprache ist %s.");
        messages.put("language.invalid", "Unbekannte Sprache. Verfügbare Sprachen: english, deutsch.");
        messages.put("language.player_only", "Dieser Befehl kann nur von einem Spieler verwendet werden.");
        messages.put("language.help", "Verwende /grave language english oder /grave language deutsch.");

        messages.put("grave.help.title", "Grimwald'sGraves Befehle:");
        messages.put("grave.help.list", "/grave list - Eigene Gräber anzeigen");
        messages.put("grave.help.info", "/grave info <Nummer> - Informationen zu einem Grab anzeigen");
        messages.put("grave.help.language", "/grave language <english|deutsch> - Sprache ändern");

        messages.put("grave.list.empty", "Du besitzt derzeit keine gespeicherten Gräber.");
        messages.put("grave.list.count", "Deine gespeicherten Gräber: %s");
        messages.put("grave.info.not_found", "Du besitzt kein Grab mit der Nummer %s.");
        messages.put("grave.info.title", "Grab #%s");
        messages.put("grave.info.status", "Status: %s");
        messages.put("grave.info.death_position", "Todesort: %s");
        messages.put("grave.info.grave_position", "Grabposition: %s");
        messages.put("grave.info.not_placed", "Grabposition: noch nicht physisch platziert");
        messages.put("grave.info.experience", "Gespeicherte XP: %s");
        messages.put("grave.info.trusted", "Freigegebene Spieler: %s");

        messages.put("access.denied", "Du darfst dieses Grab nicht öffnen.");
        messages.put("access.request.sent", "Deine Zugriffsanfrage für Grab #%s wurde an %s gesendet.");
        messages.put("access.request.received", "%s möchte auf dein Grab #%s zugreifen.");
        messages.put("access.request.accept", "[Erlauben]");
        messages.put("access.request.deny", "[Ablehnen]");
        messages.put("access.request.accepted.owner", "Du hast %s Zugriff auf Grab #%s erlaubt.");
        messages.put("access.request.accepted.requester", "%s hat dir Zugriff auf Grab #%s erlaubt.");
        messages.put("access.request.denied.owner", "Du hast die Anfrage von %s für Grab #%s abgelehnt.");
        messages.put("access.request.denied.requester", "%s hat deine Anfrage für Grab #%s abgelehnt.");
        messages.put("access.request.expired", "Diese Zugriffsanfrage ist abgelaufen.");
        messages.put("access.request.invalid", "Diese Zugriffsanfrage existiert nicht oder kann nicht mehr verwendet werden.");
        messages.put("access.request.owner_offline", "Der Eigentümer des Grabs ist derzeit offline.");
        messages.put("access.request.already_trusted", "Du hast bereits Zugriff auf dieses Grab.");
        messages.put("access.request.duplicate", "Du hast bereits eine offene Anfrage für dieses Grab.");
        messages.put("access.trust.removed", "Der Zugriff von %s auf Grab #%s wurde entfernt.");

        messages.put("menu.experience.name", "Gespeicherte Erfahrung");
        messages.put("menu.experience.points", "%s XP");
        // Unlike the English template, a space comes before the percent sign here: 5 and 40 give
        // "Entspricht Level 5 + 40 %".
        messages.put("menu.experience.level", "Entspricht Level %s + %s %%");
        messages.put("menu.experience.progress", "%s von %s XP bis zum nächsten Level");
        messages.put("menu.experience.click", "Klicken, um nur die gespeicherte Erfahrung wiederherzustellen");
        messages.put("menu.experience.restored", "%s XP wurden wiederhergestellt.");
        messages.put("menu.experience.none", "In diesem Grab ist keine Erfahrung gespeichert.");
        messages.put("menu.restore.name", "Alles wiederherstellen");
        messages.put("menu.restore.description", "Alle möglichen Items und XP wiederherstellen");
        messages.put("menu.restore.complete", "Wiederherstellung abgeschlossen: %s Items und %s XP wiederhergestellt.");
        messages.put("menu.restore.partial", "Teilweise wiederhergestellt: %s Items und %s XP. %s Items bleiben sicher im Grab.");
        messages.put("menu.restore.no_space", "Im Inventar ist nicht genügend Platz. %s Items bleiben sicher im Grab.");
        messages.put("menu.restore.nothing", "Es sind derzeit keine übertragbaren Inhalte vorhanden.");
        messages.put("menu.title", "Grab #%s von %s");
        messages.put("menu.title.read_only", "Nur-Lese: Grab #%s von %s");
        messages.put(
                "menu.read_only",
                "Dieses Grab ist im administrativen Nur-Lese-Modus geöffnet. Items und XP können nicht entnommen werden."
        );
        messages.put(
                "menu.remove.block_failure",
                "Alle Inhalte wurden wiederhergestellt, aber der Grabblock konnte nicht entfernt werden."
        );
        messages.put(
                "menu.remove.data_failure",
                "Der Grabblock wurde entfernt, aber der Datensatz benötigt eine administrative Prüfung."
        );
        messages.put("menu.remove.complete", "Alle Inhalte wurden wiederhergestellt. Das leere Grab wurde entfernt.");

        messages.put("protection.attack_blocked", "Dieses Grab ist geschützt. Benutze Rechtsklick, um darauf zuzugreifen.");
        messages.put("protection.break_blocked", "Dieses Grab ist vollständig gegen Abbau geschützt.");
        messages.put(
                "protection.solid_placement_blocked",
                "Direkt neben einem geschützten Grab können keine festen Blöcke platziert werden. Wasser bleibt erlaubt."
        );
        messages.put(
                "protection.lava_placement_blocked",
                "Lava kann nicht direkt neben einem geschützten Grab platziert werden."
        );

        return messages;
    }
}
