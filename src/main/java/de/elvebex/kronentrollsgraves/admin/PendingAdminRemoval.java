/*
 * Holds an administrator's request to remove a grave, together with the item, stack and experience
 * totals expected when it is confirmed, and the time window in which that can happen. The
 * constructor requires non-null ids, counts of zero or more and an expiry time strictly after the
 * creation time.
 */
package de.elvebex.kronentrollsgraves.admin;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record PendingAdminRemoval(
        UUID confirmationId,
        UUID administratorUuid,
        UUID graveId,
        int expectedItemCount,
        int expectedStackCount,
        int expectedExperiencePoints,
        long createdAtEpochSeconds,
        long expiresAtEpochSeconds
) {
    public PendingAdminRemoval {
        Objects.requireNonNull(confirmationId, "Die Bestätigungs-ID darf nicht null sein.");
        Objects.requireNonNull(administratorUuid, "Die Administrator-UUID darf nicht null sein.");
        Objects.requireNonNull(graveId, "Die Grab-ID darf nicht null sein.");

        if (expectedItemCount < 0) {
            throw new IllegalArgumentException("Die erwartete Itemanzahl darf nicht negativ sein.");
        }

        if (expectedStackCount < 0) {
            throw new IllegalArgumentException("Die erwartete Stackanzahl darf nicht negativ sein.");
        }

        if (expectedExperiencePoints < 0) {
            throw new IllegalArgumentException("Die erwartete XP-Menge darf nicht negativ sein.");
        }

        if (expiresAtEpochSeconds <= createdAtEpochSeconds) {
            throw new IllegalArgumentException("Die Ablaufzeit muss nach der Erstellungszeit liegen.");
        }
    }

    /**
     * Compares the current epoch second with expiresAtEpochSeconds, so the request is already
     * expired at the exact expiry second, not only after it.
     */
    public boolean isExpired() {
        return Instant.now().getEpochSecond() >= expiresAtEpochSeconds;
    }
}
