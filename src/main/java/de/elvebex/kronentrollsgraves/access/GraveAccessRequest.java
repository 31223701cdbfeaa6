package de.elvebex.kronentrollsgraves.access;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Repräsentiert eine temporäre Grabzugriffsanfrage.
 *
 * Eine Anfrage ist Teil des Zugriffssystems:
 * Spieler B möchte Zugriff auf ein Grab von Spieler A.
 *
 * Die Anfrage wird nicht dauerhaft gespeichert.
 * Sie lebt nur im Arbeitsspeicher des Servers und läuft automatisch ab.
 *
 * Mögliche Anfrage-Zustände:
 *
 * - existiert noch:
 *   Der Spieler kann die Anfrage annehmen oder ablehnen.
 *
 * - abgelaufen:
 *   Die Anfrage ist nicht mehr gültig und muss neu gestellt werden.
 *
 * - akzeptiert:
 *   Der Antragsteller wurde zur trustedPlayers-Liste des Grabs hinzugefügt.
 *
 * - abgelehnt:
 *   Die Anfrage wurde entfernt und muss neu gestellt werden.
 *
 * @param requestId eindeutige ID dieser Anfrage
 * @param graveId ID des Grabs, auf das Zugriff angefragt wird
 * @param ownerGraveNumber Grabnummer, nur zur Anzeige in Chatnachrichten
 * @param ownerUuid UUID des Grabbesitzers
 * @param ownerName Anzeigename des Grabbesitzers
 * @param requesterUuid UUID des Spielers, der Zugriff anfragt
 * @param requesterName Anzeigename des anfragenden Spielers
 * @param createdAtEpochSeconds Zeitpunkt der Anfrage in Unix-Sekunden
 * @param expiresAtEpochSeconds Ablaufzeit der Anfrage in Unix-Sekunden
 */
public record GraveAccessRequest(
        UUID requestId,
        UUID graveId,
        int ownerGraveNumber,
        UUID ownerUuid,
        String ownerName,
        UUID requesterUuid,
        String requesterName,
        long createdAtEpochSeconds,
        long expiresAtEpochSeconds
) {

    /**
     * The constructor rejects null IDs, blank names, a grave number below 1, a request to one's
     * own grave, and a lifetime of zero or less, so every instance can be shown and checked for
     * expiry without further tests.
     */
    public GraveAccessRequest {
        Objects.requireNonNull(requestId, "Die Anfrage-ID darf nicht null sein.");
        Objects.requireNonNull(graveId, "Die Grab-ID darf nicht null sein.");
        Objects.requireNonNull(ownerUuid, "Die Eigentümer-UUID darf nicht null sein.");
        Objects.requireNonNull(requesterUuid, "Die Antragsteller-UUID darf nicht null sein.");

        if (ownerName == null || ownerName.isBlank()) {
            throw new IllegalArgumentException("Der Eigentümername darf nicht leer sein.");
        }

        if (requesterName == null || requesterName.isBlank()) {
            throw new IllegalArgumentException("Der Antragstellername darf nicht leer sein.");
        }

        if (ownerGraveNumber < 1) {
            throw new IllegalArgumentException("Die Grabnummer muss mindestens 1 sein.");
        }

        // Owner and requester must differ; otherwise a player could ask for access to their own
        // grave.
        if (ownerUuid.equals(requesterUuid)) {
            throw new IllegalArgumentException("Der Eigentümer kann keine Anfrage an das eigene Grab stellen.");
        }

        // Expiry must lie strictly after creation; equal values would give a request that is
        // already expired when it is built.
        if (expiresAtEpochSeconds <= createdAtEpochSeconds) {
            throw new IllegalArgumentException("Die Ablaufzeit muss nach der Erstellungszeit liegen.");
        }
    }

    /**
     * Prüft, ob die Anfrage gemäß der aktuellen Systemzeit abgelaufen ist.
     */
    public boolean isExpired() {
        // This reads the system clock in whole Unix seconds, so the result changes over time for
        // the same instance.
        return isExpiredAt(Instant.now().getEpochSecond());
    }

    /**
     * Prüft, ob die Anfrage zum übergebenen Zeitpunkt abgelaufen ist.
     */
    public boolean isExpiredAt(long epochSeconds) {
        // The expiry second itself already counts as expired: created at 1000 with expiry 1120,
        // the request is valid up to 1119 and expired at 1120.
        return epochSeconds >= expiresAtEpochSeconds;
    }
}
