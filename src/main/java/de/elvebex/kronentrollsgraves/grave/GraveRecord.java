/*
 * Holds the changing state of one player grave: its owner, where the player died, where its block
 * stands, its status, its stored items and experience, who may open it, and a count of placement
 * retries. New graves come from the public constructors, which stamp the current time and start in
 * STORED_VIRTUALLY with no grave position. Saved graves are rebuilt through fromStoredData. Both
 * routes go through one private constructor that checks inputs, copies the inventory and trusted
 * set, clamps timestamps at zero and then repairs contradictory state. Later, the mark methods set
 * the status directly, while taking items or experience recomputes it through
 * updateRecoveryStatus.
 */
package de.elvebex.kronentrollsgraves.grave;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class GraveRecord {
    /**
     * Every record built by the public constructors gets this version; records from fromStoredData
     * keep whatever version they are given, which need only be at least 1.
     */
    public static final int CURRENT_DATA_VERSION = 2;

    private final int dataVersion;
    private final UUID graveId;
    private final int ownerGraveNumber;
    private final UUID ownerUuid;
    private final String ownerName;
    private final long deathTimeEpochSeconds;
    private final GravePosition deathPosition;

    /**
     * Null until a position is set; markVirtual resets it to null, and a null value here forces
     * any placed flag or PHYSICALLY_PLACED status at construction into RECOVERY_REQUIRED.
     */
    private GravePosition gravePosition;
    private GraveStatus status;
    private GraveInventory inventory;
    private int storedExperiencePoints;
    /**
     * Only meaningful together with gravePosition; hasPhysicalPosition requires both, and
     * markSearchingForPosition and markRecoveryRequired clear this flag but keep the position.
     */
    private boolean physicalBlockPlaced;
    private boolean playerHeadDropped;
    private boolean publicAccess;
    /**
     * New records start at 0, and every write through the constructor or configureExpiration
     * clamps negatives to 0.
     */
    private long expirationTimeEpochSeconds;
    private long publicAccessTimeEpochSeconds;
    private int placementAttempts;
    private long lastPlacementAttemptEpochSeconds;
    /**
     * Private copy owned by this record; the owner and null are stripped at construction, and
     * addTrustedPlayer refuses the owner afterwards.
     */
    private final Set<UUID> trustedPlayers;

    public GraveRecord(
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName,
            GravePosition deathPosition,
            int storedExperiencePoints
    ) {
        // Supplies a fresh empty inventory, which the private constructor then copies once more.
        this(graveId, ownerGraveNumber, ownerUuid, ownerName, deathPosition, new GraveInventory(), storedExperiencePoints);
    }

    public GraveRecord(
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName,
            GravePosition deathPosition,
            GraveInventory inventory,
            int storedExperiencePoints
    ) {
        // Fills the defaults for a new grave: death time is now, no grave position,
        // STORED_VIRTUALLY, all flags false, all timestamps and attempts 0, and an empty trusted
        // set.
        this(
                CURRENT_DATA_VERSION,
                graveId,
                ownerGraveNumber,
                ownerUuid,
                ownerName,
                Instant.now().getEpochSecond(),
                deathPosition,
                null,
                GraveStatus.STORED_VIRTUALLY,
                inventory,
                storedExperiencePoints,
                false,
                false,
                false,
                0L,
                0L,
                0,
                0L,
                new HashSet<>()
        );
    }

    /**
     * Restores a saved grave field by field, but the private constructor still validates it and
     * may rewrite it, so a stored PHYSICALLY_PLACED record with a null grave position comes back
     * as RECOVERY_REQUIRED with the placed flag false.
     */
    public static GraveRecord fromStoredData(
            int dataVersion,
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName,
            long deathTimeEpochSeconds,
            GravePosition deathPosition,
            GravePosition gravePosition,
            GraveStatus status,
            GraveInventory inventory,
            int storedExperiencePoints,
            boolean physicalBlockPlaced,
            boolean playerHeadDropped,
            boolean publicAccess,
            long expirationTimeEpochSeconds,
            long publicAccessTimeEpochSeconds,
            int placementAttempts,
            long lastPlacementAttemptEpochSeconds,
            Set<UUID> trustedPlayers
    ) {
        return new GraveRecord(
                dataVersion,
                graveId,
                ownerGraveNumber,
                ownerUuid,
                ownerName,
                deathTimeEpochSeconds,
                deathPosition,
                gravePosition,
                status,
                inventory,
                storedExperiencePoints,
                physicalBlockPlaced,
                playerHeadDropped,
                publicAccess,
                expirationTimeEpochSeconds,
                publicAccessTimeEpochSeconds,
                placementAttempts,
                lastPlacementAttemptEpochSeconds,
                trustedPlayers
        );
    }

    /**
     * Same as the full overload but substitutes an empty GraveInventory; items can be set
     * afterwards through replaceInventory.
     */
    public static GraveRecord fromStoredData(
            int dataVersion,
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName,
            long deathTimeEpochSeconds,
            GravePosition deathPosition,
            GravePosition gravePosition,
            GraveStatus status,
            int storedExperiencePoints,
            boolean physicalBlockPlaced,
            boolean playerHeadDropped,
            boolean publicAccess,
            long expirationTimeEpochSeconds,
            long publicAccessTimeEpochSeconds,
            int placementAttempts,
            long lastPlacementAttemptEpochSeconds,
            Set<UUID> trustedPlayers
    ) {
        return fromStoredData(
                dataVersion,
                graveId,
                ownerGraveNumber,
                ownerUuid,
                ownerName,
                deathTimeEpochSeconds,
                deathPosition,
                gravePosition,
                status,
                new GraveInventory(),
                storedExperiencePoints,
                physicalBlockPlaced,
                playerHeadDropped,
                publicAccess,
                expirationTimeEpochSeconds,
                publicAccessTimeEpochSeconds,
                placementAttempts,
                lastPlacementAttemptEpochSeconds,
                trustedPlayers
        );
    }

    private GraveRecord(
            int dataVersion,
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName,
            long deathTimeEpochSeconds,
            GravePosition deathPosition,
            GravePosition gravePosition,
            GraveStatus status,
            GraveInventory inventory,
            int storedExperiencePoints,
            boolean physicalBlockPlaced,
            boolean playerHeadDropped,
            boolean publicAccess,
            long expirationTimeEpochSeconds,
            long publicAccessTimeEpochSeconds,
            int placementAttempts,
            long lastPlacementAttemptEpochSeconds,
            Set<UUID> trustedPlayers
    ) {
        // Range checks throw IllegalArgumentException before any field is assigned, while the
        // requireNonNull calls below throw NullPointerException; timestamps are never rejected,
        // only clamped.
        if (dataVersion < 1) {
            throw new IllegalArgumentException("Die Datenversion muss mindestens 1 sein.");
        }
        if (ownerGraveNumber < 1) {
            throw new IllegalArgumentException("Die Grabnummer des Eigentümers muss mindestens 1 sein.");
        }
        if (ownerName == null || ownerName.isBlank()) {
            throw new IllegalArgumentException("Der Eigentümername darf nicht leer sein.");
        }
        if (storedExperiencePoints < 0) {
            throw new IllegalArgumentException("Gespeicherte Erfahrungspunkte dürfen nicht negativ sein.");
        }
        if (placementAttempts < 0) {
            throw new IllegalArgumentException("Platzierungsversuche dürfen nicht negativ sein.");
        }

        this.dataVersion = dataVersion;
        this.graveId = Objects.requireNonNull(graveId, "Die Grab-ID darf nicht null sein.");
        this.ownerGraveNumber = ownerGraveNumber;
        this.ownerUuid = Objects.requireNonNull(ownerUuid, "Die Eigentümer-UUID darf nicht null sein.");
        this.ownerName = ownerName;
        this.deathTimeEpochSeconds = deathTimeEpochSeconds;
        this.deathPosition = Objects.requireNonNull(deathPosition, "Die Todesposition darf nicht null sein.");
        this.gravePosition = gravePosition;
        this.status = Objects.requireNonNull(status, "Der Grabstatus darf nicht null sein.");
        // Keeps a copy of the given inventory, never the caller's object; null becomes an empty
        // inventory.
        this.inventory = inventory == null ? new GraveInventory() : inventory.copy();
        this.storedExperiencePoints = storedExperiencePoints;
        this.physicalBlockPlaced = physicalBlockPlaced;
        this.playerHeadDropped = playerHeadDropped;
        this.publicAccess = publicAccess;
        // A negative input such as -5 is stored as 0, so stored timestamps are never below zero.
        this.expirationTimeEpochSeconds = Math.max(0L, expirationTimeEpochSeconds);
        this.publicAccessTimeEpochSeconds = Math.max(0L, publicAccessTimeEpochSeconds);
        this.placementAttempts = placementAttempts;
        this.lastPlacementAttemptEpochSeconds = Math.max(0L, lastPlacementAttemptEpochSeconds);
        // Copies the caller's set so later changes on either side stay separate; null becomes an
        // empty set.
        this.trustedPlayers = trustedPlayers == null ? new HashSet<>() : new HashSet<>(trustedPlayers);

        // Must run last, because it reads and may rewrite fields assigned above.
        validateConsistency();
    }

    public int dataVersion() {
        return dataVersion;
    }

    public UUID graveId() {
        return graveId;
    }

    public int ownerGraveNumber() {
        return ownerGraveNumber;
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public long deathTimeEpochSeconds() {
        return deathTimeEpochSeconds;
    }

    public GravePosition deathPosition() {
        return deathPosition;
    }

    public GravePosition gravePosition() {
        return gravePosition;
    }

    public GraveStatus status() {
        return status;
    }

    /**
     * Hands out a copy; changes to stored items go through replaceInventory or takeInventory
     * instead.
     */
    public GraveInventory inventory() {
        return inventory.copy();
    }

    public int storedExperiencePoints() {
        return storedExperiencePoints;
    }

    public boolean physicalBlockPlaced() {
        return physicalBlockPlaced;
    }

    public boolean playerHeadDropped() {
        return playerHeadDropped;
    }

    public boolean publicAccess() {
        return publicAccess;
    }

    public long expirationTimeEpochSeconds() {
        return expirationTimeEpochSeconds;
    }

    public long publicAccessTimeEpochSeconds() {
        return publicAccessTimeEpochSeconds;
    }

    public int placementAttempts() {
        return placementAttempts;
    }

    public long lastPlacementAttemptEpochSeconds() {
        return lastPlacementAttemptEpochSeconds;
    }

    /**
     * Read-only view over the live set, so later addTrustedPlayer or removeTrustedPlayer calls
     * show through it.
     */
    public Set<UUID> trustedPlayers() {
        return Collections.unmodifiableSet(trustedPlayers);
    }

    /**
     * Unlike takeInventory, this leaves the status untouched, even when the new inventory is
     * empty.
     */
    public void replaceInventory(GraveInventory inventory) {
        this.inventory = Objects.requireNonNull(inventory, "Das Grabinventar darf nicht null sein.").copy();
    }

    /**
     * Copies before clearing so the caller receives the items; then the status is recomputed, so
     * with 3 items and 0 stored experience the grave becomes EMPTY.
     */
    public GraveInventory takeInventory() {
        GraveInventory removedInventory = inventory.copy();
        inventory.clear();
        updateRecoveryStatus();
        return removedInventory;
    }

    public void setGravePosition(GravePosition gravePosition) {
        this.gravePosition = Objects.requireNonNull(gravePosition, "Die Grabposition darf nicht null sein.");
    }

    /**
     * setGravePosition throws on null before the flag or status change, so a failed call leaves
     * the record unchanged.
     */
    public void markPhysicallyPlaced(GravePosition gravePosition) {
        setGravePosition(gravePosition);
        this.physicalBlockPlaced = true;
        this.status = GraveStatus.PHYSICALLY_PLACED;
    }

    /**
     * Drops the position as well, unlike markSearchingForPosition and markRecoveryRequired, which
     * keep it.
     */
    public void markVirtual() {
        this.gravePosition = null;
        this.physicalBlockPlaced = false;
        this.status = GraveStatus.STORED_VIRTUALLY;
    }

    public void markSearchingForPosition() {
        this.physicalBlockPlaced = false;
        this.status = GraveStatus.SEARCHING_FOR_POSITION;
    }

    public void markRecoveryRequired() {
        this.physicalBlockPlaced = false;
        this.status = GraveStatus.RECOVERY_REQUIRED;
    }

    /**
     * Only sets the status; while contents remain, updateRecoveryStatus leaves PARTIALLY_RECOVERED
     * in place.
     */
    public void markPartiallyRecovered() {
        this.status = GraveStatus.PARTIALLY_RECOVERED;
    }

    /**
     * Clears items and experience itself, so hasRecoverableContents is false afterwards.
     */
    public void markEmpty() {
        this.inventory.clear();
        this.storedExperiencePoints = 0;
        this.status = GraveStatus.EMPTY;
    }

    /**
     * Leaves the contents in place; if they are later taken out completely, updateRecoveryStatus
     * turns EXPIRED into EMPTY.
     */
    public void markExpired() {
        this.status = GraveStatus.EXPIRED;
    }

    /**
     * Setting 0 on a grave without items makes it EMPTY; setting, say, 10 on an EMPTY grave brings
     * it back to PHYSICALLY_PLACED or STORED_VIRTUALLY depending on the placed flag.
     */
    public void setStoredExperiencePoints(int experiencePoints) {
        if (experiencePoints < 0) {
            throw new IllegalArgumentException("Gespeicherte Erfahrungspunkte dürfen nicht negativ sein.");
        }
        this.storedExperiencePoints = experiencePoints;
        updateRecoveryStatus();
    }

    /**
     * Zeroes the stored points before recomputing the status, so the returned amount can be handed
     * out only once.
     */
    public int takeAllExperiencePoints() {
        int experiencePoints = this.storedExperiencePoints;
        this.storedExperiencePoints = 0;
        updateRecoveryStatus();
        return experiencePoints;
    }

    public void markPlayerHeadDropped() {
        this.playerHeadDropped = true;
    }

    public void setPublicAccess(boolean publicAccess) {
        this.publicAccess = publicAccess;
    }

    public void configureExpiration(long expirationTimeEpochSeconds) {
        this.expirationTimeEpochSeconds = Math.max(0L, expirationTimeEpochSeconds);
    }

    public void configurePublicAccessTime(long publicAccessTimeEpochSeconds) {
        this.publicAccessTimeEpochSeconds = Math.max(0L, publicAccessTimeEpochSeconds);
    }

    /**
     * Returns false for the owner or for a player already trusted; null throws instead of
     * returning false.
     */
    public boolean addTrustedPlayer(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "Die freizugebende Spieler-UUID darf nicht null sein.");
        if (ownerUuid.equals(playerUuid)) {
            return false;
        }
        return trustedPlayers.add(playerUuid);
    }

    /**
     * Null is answered with false here, unlike addTrustedPlayer.
     */
    public boolean removeTrustedPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        return trustedPlayers.remove(playerUuid);
    }

    public boolean isTrusted(UUID playerUuid) {
        return playerUuid != null && trustedPlayers.contains(playerUuid);
    }

    /**
     * Public access admits any non-null player; otherwise only the owner or a trusted player.
     * Neither the status nor publicAccessTimeEpochSeconds is consulted here.
     */
    public boolean canPlayerAccess(UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        return publicAccess || ownerUuid.equals(playerUuid) || trustedPlayers.contains(playerUuid);
    }

    /**
     * The counter rises by one per call without any limit, and the timestamp is the current
     * second.
     */
    public void recordPlacementAttempt() {
        this.placementAttempts++;
        this.lastPlacementAttemptEpochSeconds = Instant.now().getEpochSecond();
    }

    /**
     * Both conditions are needed, because markSearchingForPosition and markRecoveryRequired clear
     * the flag but keep the position.
     */
    public boolean hasPhysicalPosition() {
        return physicalBlockPlaced && gravePosition != null;
    }

    public boolean hasItems() {
        return !inventory.isEmpty();
    }

    public boolean hasExperience() {
        return storedExperiencePoints > 0;
    }

    public boolean hasRecoverableContents() {
        return hasItems() || hasExperience();
    }

    /**
     * True only for EMPTY and EXPIRED; RECOVERY_REQUIRED is not terminal.
     */
    public boolean isTerminalState() {
        return status == GraveStatus.EMPTY || status == GraveStatus.EXPIRED;
    }

    public String shortDescription() {
        return "Grab #" + ownerGraveNumber + " von " + ownerName + " [" + graveId + "]";
    }

    /**
     * When nothing is left, any status becomes EMPTY, including EXPIRED and RECOVERY_REQUIRED.
     * When contents remain, only EMPTY is changed, back to the state the placed flag implies;
     * other statuses such as PARTIALLY_RECOVERED are kept.
     */
    private void updateRecoveryStatus() {
        if (!hasRecoverableContents()) {
            status = GraveStatus.EMPTY;
            return;
        }
        if (status == GraveStatus.EMPTY) {
            status = physicalBlockPlaced ? GraveStatus.PHYSICALLY_PLACED : GraveStatus.STORED_VIRTUALLY;
        }
    }

    private void validateConsistency() {
        // A placed flag without a position, or a PHYSICALLY_PLACED status without one, both end as
        // RECOVERY_REQUIRED with the flag cleared.
        if (physicalBlockPlaced && gravePosition == null) {
            physicalBlockPlaced = false;
            status = GraveStatus.RECOVERY_REQUIRED;
        }
        if (status == GraveStatus.PHYSICALLY_PLACED && gravePosition == null) {
            physicalBlockPlaced = false;
            status = GraveStatus.RECOVERY_REQUIRED;
        }
        // An EMPTY status wins over stored contents: leftover items and experience are discarded
        // so hasRecoverableContents agrees with the status.
        if (status == GraveStatus.EMPTY) {
            inventory.clear();
            storedExperiencePoints = 0;
        }

        // The owner already has access through ownerUuid, and null can arrive through a stored
        // set, since HashSet accepts null.
        trustedPlayers.remove(ownerUuid);
        trustedPlayers.remove(null);
    }

    @Override
    public String toString() {
        // Leaves out the time, access and placement-attempt fields and reports only the number of
        // trusted players, not their ids.
        return "GraveRecord{"
                + "dataVersion=" + dataVersion
                + ", graveId=" + graveId
                + ", ownerGraveNumber=" + ownerGraveNumber
                + ", ownerUuid=" + ownerUuid
                + ", ownerName='" + ownerName + '\''
                + ", deathPosition=" + deathPosition
                + ", gravePosition=" + gravePosition
                + ", status=" + status
                + ", inventory=" + inventory
                + ", storedExperiencePoints=" + storedExperiencePoints
                + ", physicalBlockPlaced=" + physicalBlockPlaced
                + ", trustedPlayers=" + trustedPlayers.size()
                + '}';
    }
}
