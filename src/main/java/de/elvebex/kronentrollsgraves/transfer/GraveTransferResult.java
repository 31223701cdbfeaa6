package de.elvebex.kronentrollsgraves.transfer;

/**
 * Liefert die menschenlesbare Zusammenfassung eines Grab-Transfers.
 *
 * <p>Die Zusammenfassung beschreibt, wie viele Items und ItemStacks erfolgreich in ein Inventar
 * übertragen wurden und wie viele Items sicher im Quellinventar verbleiben.</p>
 *
 * @param transferredItemCount Anzahl erfolgreich übertragener Items
 * @param transferredStackCount Anzahl vollständig oder teilweise übertragener ItemStacks
 * @param remainingItemCount Anzahl verbleibender Items im Quellinventar
 * @param remainingStackCount Anzahl nicht leerer verbleibender ItemStacks
 * @param everythingTransferred {@code true}, wenn das gesamte Quellinventar wiederhergestellt wurde
 */

public record GraveTransferResult(
        int transferredItemCount,
        int transferredStackCount,
        int remainingItemCount,
        int remainingStackCount,
        boolean everythingTransferred
) {
    /**
     * All counts must be non-negative. everythingTransferred requires both remaining counts to be
     * 0.
     */
    public GraveTransferResult {
        if (transferredItemCount < 0) {
            throw new IllegalArgumentException("Die Anzahl übertragener Items darf nicht negativ sein.");
        }
        if (transferredStackCount < 0) {
            throw new IllegalArgumentException("Die Anzahl übertragener ItemStacks darf nicht negativ sein.");
        }
        if (remainingItemCount < 0) {
            throw new IllegalArgumentException("Die Anzahl verbleibender Items darf nicht negativ sein.");
        }
        if (remainingStackCount < 0) {
            throw new IllegalArgumentException("Die Anzahl verbleibender ItemStacks darf nicht negativ sein.");
        }
        if (everythingTransferred && (remainingItemCount > 0 || remainingStackCount > 0)) {
            throw new IllegalArgumentException(
                    "Eine vollständig erfolgreiche Übertragung darf keine Restitems enthalten."
            );
        }
    }

    /**
     * Gibt zurück, ob mindestens ein Item tatsächlich übertragen wurde.
     *
     * @return {@code true}, wenn mindestens ein Item übertragen wurde
     */

    public boolean transferredAnything() {
        // Only the item count is checked, not the stack count. A result with 0 items and 1 stack
        // therefore counts as nothing transferred.
        return transferredItemCount > 0;
    }

    /**
     * Gibt zurück, ob nur ein Teil der Wiederherstellung gelang.
     *
     * @return {@code true}, wenn Items transferiert wurden und trotzdem Restitems verbleiben
     */

    public boolean partiallyTransferred() {
        // This is true only when at least one item moved and the transfer was not complete.
        // Example: 5 transferred and 3 remaining.
        return transferredAnything() && !everythingTransferred;
    }

    /**
     * Gibt zurück, ob keine Übertragung erfolgreich ausgeführt wurde.
     *
     * @return {@code true}, wenn kein Item transferiert wurde
     */

    public boolean transferredNothing() {
        return transferredItemCount == 0;
    }

    /**
     * Erzeugt eine kurze deutschsprachige Zusammenfassung des Transfers.
     *
     * @return menschenlesbare Ergebniszusammenfassung
     */

    public String readableSummary() {
        // The full-success case wins even when transferredItemCount is 0, for example with an
        // empty grave. The result would then read "0 Items wurden vollständig wiederhergestellt."
        if (everythingTransferred) {
            return transferredItemCount + " Items wurden vollständig wiederhergestellt.";
        }

        // This covers the case where nothing could be transferred and nothing was complete, so
        // every item stayed in the grave.
        if (transferredNothing()) {
            return "Es konnte kein Item übertragen werden. "
                    + remainingItemCount
                    + " Items verbleiben sicher im Grab.";
        }

        return transferredItemCount
                + " Items wurden wiederhergestellt. "
                + remainingItemCount
                + " Items verbleiben sicher im Grab.";
    }
}
