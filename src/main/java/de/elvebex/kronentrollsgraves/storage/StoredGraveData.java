/*
 * Converts a GraveRecord to and from a grouped form and serializes it with Mojang DataFixerUpper
 * codecs under snake_case keys. fromGraveRecord splits the record's fields into five nested groups
 * plus an inventory snapshot. toGraveRecord reverses this through GraveRecord.fromStoredData. Each
 * group record has its own CODEC, and the top-level CODEC nests them as objects under "identity",
 * "positions", "state", "timing" and "access". The inventory is the only optional key: when it is
 * absent, or when null is passed to the constructor, the grave gets StoredGraveInventory.empty().
 */
package de.elvebex.kronentrollsgraves.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;
import de.elvebex.kronentrollsgraves.grave.GraveStatus;
import de.elvebex.kronentrollsgraves.item.StoredGraveInventory;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record StoredGraveData(
        IdentityData identity,
        PositionData positions,
        StateData state,
        TimingData timing,
        AccessData access,
        StoredGraveInventory inventory
) {

    /**
     * The five group fields use fieldOf, so decoding fails if any of them is missing. Only
     * "inventory" uses optionalFieldOf, so data without that key decodes with an empty inventory.
     */
    public static final Codec<StoredGraveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            IdentityData.CODEC.fieldOf("identity")
                    .forGetter(StoredGraveData::identity),
            PositionData.CODEC.fieldOf("positions")
                    .forGetter(StoredGraveData::positions),
            StateData.CODEC.fieldOf("state")
                    .forGetter(StoredGraveData::state),
            TimingData.CODEC.fieldOf("timing")
                    .forGetter(StoredGraveData::timing),
            AccessData.CODEC.fieldOf("access")
                    .forGetter(StoredGraveData::access),
            StoredGraveInventory.CODEC.optionalFieldOf("inventory", StoredGraveInventory.empty())
                    .forGetter(StoredGraveData::inventory)
    ).apply(instance, StoredGraveData::new));

    /**
     * Null is replaced here so that toGraveRecord can call inventory.toInventory() without a null
     * check.
     */
    public StoredGraveData {
        if (inventory == null) {
            inventory = StoredGraveInventory.empty();
        }
    }

    /**
     * Copies field by field. The trusted players go into a new HashSet, and AccessData copies that
     * set again, so the stored data never holds the record's own set.
     */
    public static StoredGraveData fromGraveRecord(GraveRecord grave) {
        return new StoredGraveData(
                new IdentityData(
                        grave.dataVersion(),
                        grave.graveId(),
                        grave.ownerGraveNumber(),
                        grave.ownerUuid(),
                        grave.ownerName()
                ),
                new PositionData(
                        grave.deathPosition(),
                        grave.gravePosition()
                ),
                new StateData(
                        grave.status(),
                        grave.storedExperiencePoints(),
                        grave.physicalBlockPlaced(),
                        grave.playerHeadDropped(),
                        grave.placementAttempts()
                ),
                new TimingData(
                        grave.deathTimeEpochSeconds(),
                        grave.expirationTimeEpochSeconds(),
                        grave.publicAccessTimeEpochSeconds(),
                        grave.lastPlacementAttemptEpochSeconds()
                ),
                new AccessData(
                        grave.publicAccess(),
                        new HashSet<>(grave.trustedPlayers())
                ),
                StoredGraveInventory.fromInventory(grave.inventory())
        );
    }

    /**
     * Arguments must follow the parameter order of GraveRecord.fromStoredData, which mixes the
     * groups: the death time comes right after the owner name, and the inventory comes after the
     * status. Swapping two ints or two longs would still compile but would assign the wrong
     * values.
     */
    public GraveRecord toGraveRecord() {
        return GraveRecord.fromStoredData(
                identity.dataVersion(),
                identity.graveId(),
                identity.ownerGraveNumber(),
                identity.ownerUuid(),
                identity.ownerName(),
                timing.deathTimeEpochSeconds(),
                positions.deathPosition(),
                positions.gravePosition(),
                state.status(),
                inventory.toInventory(),
                state.storedExperiencePoints(),
                state.physicalBlockPlaced(),
                state.playerHeadDropped(),
                access.publicAccess(),
                timing.expirationTimeEpochSeconds(),
                timing.publicAccessTimeEpochSeconds(),
                state.placementAttempts(),
                timing.lastPlacementAttemptEpochSeconds(),
                access.trustedPlayers()
        );
    }

    public record IdentityData(
            int dataVersion,
            UUID graveId,
            int ownerGraveNumber,
            UUID ownerUuid,
            String ownerName
    ) {

        /**
         * All five keys are required. Both UUIDs are encoded with GraveCodecs.UUID_CODEC.
         */
        public static final Codec<IdentityData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("data_version")
                        .forGetter(IdentityData::dataVersion),
                GraveCodecs.UUID_CODEC.fieldOf("grave_id")
                        .forGetter(IdentityData::graveId),
                Codec.INT.fieldOf("owner_grave_number")
                        .forGetter(IdentityData::ownerGraveNumber),
                GraveCodecs.UUID_CODEC.fieldOf("owner_uuid")
                        .forGetter(IdentityData::ownerUuid),
                Codec.STRING.fieldOf("owner_name")
                        .forGetter(IdentityData::ownerName)
        ).apply(instance, IdentityData::new));
    }

    public record PositionData(
            GravePosition deathPosition,
            GravePosition gravePosition
    ) {

        /**
         * The death position is required, but the grave position may be null. The getter wraps it
         * in Optional, so a null value writes no "grave_position" key. On decoding, a missing key
         * is turned back into null through orElse(null).
         */
        public static final Codec<PositionData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GravePosition.CODEC.fieldOf("death_position")
                        .forGetter(PositionData::deathPosition),
                GravePosition.CODEC.optionalFieldOf("grave_position")
                        .forGetter(data -> Optional.ofNullable(data.gravePosition()))
        ).apply(instance, (deathPosition, gravePosition) -> new PositionData(
                deathPosition,
                gravePosition.orElse(null)
        )));
    }

    public record StateData(
            GraveStatus status,
            int storedExperiencePoints,
            boolean physicalBlockPlaced,
            boolean playerHeadDropped,
            int placementAttempts
    ) {

        /**
         * Every field is required. The status is encoded with GraveStatus.CODEC.
         */
        public static final Codec<StateData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                GraveStatus.CODEC.fieldOf("status")
                        .forGetter(StateData::status),
                Codec.INT.fieldOf("stored_experience_points")
                        .forGetter(StateData::storedExperiencePoints),
                Codec.BOOL.fieldOf("physical_block_placed")
                        .forGetter(StateData::physicalBlockPlaced),
                Codec.BOOL.fieldOf("player_head_dropped")
                        .forGetter(StateData::playerHeadDropped),
                Codec.INT.fieldOf("placement_attempts")
                        .forGetter(StateData::placementAttempts)
        ).apply(instance, StateData::new));
    }

    public record TimingData(
            long deathTimeEpochSeconds,
            long expirationTimeEpochSeconds,
            long publicAccessTimeEpochSeconds,
            long lastPlacementAttemptEpochSeconds
    ) {

        /**
         * All four timestamps are required longs in epoch seconds. None of them may be left out,
         * even when unused.
         */
        public static final Codec<TimingData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.fieldOf("death_time_epoch_seconds")
                        .forGetter(TimingData::deathTimeEpochSeconds),
                Codec.LONG.fieldOf("expiration_time_epoch_seconds")
                        .forGetter(TimingData::expirationTimeEpochSeconds),
                Codec.LONG.fieldOf("public_access_time_epoch_seconds")
                        .forGetter(TimingData::publicAccessTimeEpochSeconds),
                Codec.LONG.fieldOf("last_placement_attempt_epoch_seconds")
                        .forGetter(TimingData::lastPlacementAttemptEpochSeconds)
        ).apply(instance, TimingData::new));
    }

    public record AccessData(
            boolean publicAccess,
            Set<UUID> trustedPlayers
    ) {

        /**
         * Always stores a fresh HashSet: null becomes an empty set, and any other set is copied.
         * The decoded set is therefore independent of the codec's collection. The accessor returns
         * this internal set itself.
         */
        public AccessData {
            trustedPlayers = trustedPlayers == null ? new HashSet<>() : new HashSet<>(trustedPlayers);
        }

        /**
         * "trusted_players" is required, even when the set is empty.
         */
        public static final Codec<AccessData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.fieldOf("public_access")
                        .forGetter(AccessData::publicAccess),
                GraveCodecs.UUID_SET_CODEC.fieldOf("trusted_players")
                        .forGetter(AccessData::trustedPlayers)
        ).apply(instance, AccessData::new));
    }
}
