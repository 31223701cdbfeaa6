package de.elvebex.kronentrollsgraves.storage;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Zentrale Codec-Definitionen für UUIDs in den gespeicherten Grab- und Plattformdaten.
 */
public final class GraveCodecs {
    private GraveCodecs() {
    }

    /**
     * A UUID is stored as its usual text form, for example "123e4567-e89b-12d3-a456-426614174000".
     */
    public static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(
            UUID::fromString,
            UUID::toString
    );

    /**
     * Stored as a list sorted by UUID, so the written data does not depend on the set's order.
     */
    public static final Codec<Set<UUID>> UUID_SET_CODEC = UUID_CODEC.listOf().xmap(
            HashSet::new,
            uuids -> uuids.stream().sorted().toList()
    );
}
