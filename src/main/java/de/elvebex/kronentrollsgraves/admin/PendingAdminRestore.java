/*
 * Holds an administrator's request to restore a grave to a named target player, keyed by a
 * confirmation id and valid until its expiry second. The constructor requires all four ids, a
 * non-blank player name and an expiry time strictly after the creation time.
 */
package de.elvebex.kronentrollsgraves.admin;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record PendingAdminRestore(
        UUID confirmationId,
        UUID administratorUuid,
        UUID graveId,
        UUID targetPlayerUuid,
        String targetPlayerName,
        long createdAtEpochSeconds,
        long expiresAtEpochSeconds
) {
    public PendingAdminRestore {
        Objects.requireNonNull(confirmationId, "Die Bestätigungs-ID darf nicht null sein.");
        Objects.requireNonNull(administratorUuid, "Die Administrator-UUID darf nicht null sein.");
        Objects.requireNonNull(graveId, "Die Grab-ID darf nicht null sein.");
        Objects.requireNonNull(targetPlayerUuid, "Die Zielspieler-UUID darf nicht null sein.");

        if (targetPlayerName == null || targetPlayerName.isBlank()) {
            throw new IllegalArgumentException("Der Zielspielername darf nicht leer sein.");
        }

        if (expiresAtEpochSeconds <= createdAtEpochSeconds) {
            throw new IllegalArgumentException("Die Ablaufzeit muss nach der Erstellungszeit liegen.");
        }
    }

    /**
     * True from the expiry second onward; for example, created at 100 and expiring at 130, it
     * reports expired at 130.
     */
    public boolean isExpired() {
        return Instant.now().getEpochSecond() >= expiresAtEpochSeconds;
    }
}
