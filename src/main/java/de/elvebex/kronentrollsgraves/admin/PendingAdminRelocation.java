/*
 * Holds an administrator's request to move a grave to a target dimension and block position, keyed
 * by a confirmation id, until it is confirmed or expires. The constructor rejects null ids, a
 * blank dimension and an expiry time not after the creation time. Coordinates are not
 * range-checked.
 */
package de.elvebex.kronentrollsgraves.admin;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record PendingAdminRelocation(
        UUID confirmationId,
        UUID administratorUuid,
        UUID graveId,
        String targetDimension,
        int targetX,
        int targetY,
        int targetZ,
        long createdAtEpochSeconds,
        long expiresAtEpochSeconds
) {
    public PendingAdminRelocation {
        Objects.requireNonNull(confirmationId, "Die Bestätigungs-ID darf nicht null sein.");
        Objects.requireNonNull(administratorUuid, "Die Administrator-UUID darf nicht null sein.");
        Objects.requireNonNull(graveId, "Die Grab-ID darf nicht null sein.");

        if (targetDimension == null || targetDimension.isBlank()) {
            throw new IllegalArgumentException("Die Zieldimension darf nicht leer sein.");
        }

        if (expiresAtEpochSeconds <= createdAtEpochSeconds) {
            throw new IllegalArgumentException("Die Ablaufzeit muss nach der Erstellungszeit liegen.");
        }
    }

    /**
     * Expired from the expiry second itself: a request created at 100 and expiring at 160 is
     * expired when the clock reads 160.
     */
    public boolean isExpired() {
        return Instant.now().getEpochSecond() >= expiresAtEpochSeconds;
    }
}
