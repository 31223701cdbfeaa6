/*
 * Keeps one persisted registry of temporary grave platforms for the whole server, keyed by
 * platform ID and stored in the overworld's data storage so all dimensions share the same
 * instance. Callers get it through get, look records up by platform ID, grave ID or grave block
 * position, and change it through addPlatform, updatePlatform and the remove methods, which call
 * setDirty whenever the map actually changed so the next world save writes it. On save the codec
 * writes the records as a list sorted by platform ID. On load, fromStoredPlatforms rebuilds the
 * map, skipping null entries and letting a later duplicate ID replace an earlier one.
 */
package de.elvebex.kronentrollsgraves.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class TemporaryPlatformSavedData extends SavedData {

    /**
     * Stores a single "platforms" list field: writing goes through storedPlatforms and reading
     * goes through fromStoredPlatforms.
     */
    private static final Codec<TemporaryPlatformSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            StoredTemporaryPlatform.CODEC.listOf()
                    .fieldOf("platforms")
                    .forGetter(TemporaryPlatformSavedData::storedPlatforms)
    ).apply(instance, TemporaryPlatformSavedData::fromStoredPlatforms));

    /**
     * TemporaryPlatformSavedData::new supplies the empty instance used when the world has no saved
     * data under this identifier yet.
     */
    private static final SavedDataType<TemporaryPlatformSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("kronentrollsgraves", "temporary_grave_platforms"),
            TemporaryPlatformSavedData::new,
            CODEC,
            null
    );

    /**
     * Insertion order is kept, so the findFirst searches below return the earliest inserted or
     * loaded match, and replacing a value under an existing key keeps its position.
     */
    private final Map<UUID, StoredTemporaryPlatform> platforms = new LinkedHashMap<>();

    /**
     * Always reads from the overworld regardless of the caller's dimension; computeIfAbsent loads
     * or creates the data once and hands back that same cached instance afterwards.
     */
    public static TemporaryPlatformSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Der Server darf nicht null sein.");
        }

        ServerLevel overworld = server.overworld();

        if (overworld == null) {
            throw new IllegalStateException("Die Overworld ist nicht verfügbar. Temporäre Plattformdaten können nicht geladen werden.");
        }

        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    public Collection<StoredTemporaryPlatform> allPlatforms() {
        // Returns an unmodifiable snapshot, so later changes to the map do not show up in a list
        // already returned.
        return List.copyOf(platforms.values());
    }

    public Optional<StoredTemporaryPlatform> findByPlatformId(UUID platformId) {
        if (platformId == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(platforms.get(platformId));
    }

    /**
     * Linear scan over all records. addPlatform allows only one record per grave, but loaded data
     * is not checked for this, so with duplicates the first in map order wins.
     */
    public Optional<StoredTemporaryPlatform> findByGraveId(UUID graveId) {
        if (graveId == null) {
            return Optional.empty();
        }

        return platforms.values().stream()
                .filter(platform -> platform.belongsToGrave(graveId))
                .findFirst();
    }

    public Optional<StoredTemporaryPlatform> findByGravePosition(ServerLevel level, BlockPos gravePosition) {
        if (level == null || gravePosition == null) {
            return Optional.empty();
        }

        // Builds the dimension string the same way the tracking service does when it stores a
        // platform, so the plain string comparison in matchesGravePosition can match.
        String dimension = level.dimension().identifier().toString();

        return findByGravePosition(
                dimension,
                gravePosition.getX(),
                gravePosition.getY(),
                gravePosition.getZ()
        );
    }

    public Optional<StoredTemporaryPlatform> findByGravePosition(
            String dimension,
            int x,
            int y,
            int z
    ) {
        // Only the dimension is validated; any coordinates are accepted.
        if (dimension == null || dimension.isBlank()) {
            return Optional.empty();
        }

        return platforms.values().stream()
                .filter(platform -> platform.matchesGravePosition(dimension, x, y, z))
                .findFirst();
    }

    /**
     * Rejects duplicates in a fixed order: same platform ID, then same grave ID, then same grave
     * position. Any of these throws IllegalStateException before the map is touched.
     */
    public void addPlatform(StoredTemporaryPlatform platform) {
        if (platform == null) {
            throw new IllegalArgumentException("Die hinzuzufügende Plattform darf nicht null sein.");
        }

        if (platforms.containsKey(platform.platformId())) {
            throw new IllegalStateException("Eine Plattform mit der ID " + platform.platformId() + " ist bereits gespeichert.");
        }

        if (findByGraveId(platform.graveId()).isPresent()) {
            throw new IllegalStateException("Für Grab " + platform.graveId() + " ist bereits eine temporäre Plattform gespeichert.");
        }

        if (findByGravePosition(
                platform.dimension(),
                platform.graveX(),
                platform.graveY(),
                platform.graveZ()
        ).isPresent()) {
            throw new IllegalStateException("Für die Grabposition der Plattform " + platform.platformId() + " existiert bereits ein Plattformdatensatz.");
        }

        platforms.put(platform.platformId(), platform);
        setDirty();
    }

    /**
     * Replaces the record with the same ID and keeps its place in iteration order. Unlike
     * addPlatform, it does not recheck grave ID or grave position against other records.
     */
    public void updatePlatform(StoredTemporaryPlatform platform) {
        if (platform == null) {
            throw new IllegalArgumentException("Die zu aktualisierende Plattform darf nicht null sein.");
        }

        if (!platforms.containsKey(platform.platformId())) {
            throw new IllegalStateException("Die Plattform mit der ID " + platform.platformId() + " ist nicht gespeichert.");
        }

        platforms.put(platform.platformId(), platform);
        setDirty();
    }

    /**
     * Returns false for a null or unknown ID and marks the data dirty only when a record was
     * actually removed.
     */
    public boolean removePlatform(UUID platformId) {
        if (platformId == null) {
            return false;
        }

        StoredTemporaryPlatform removed = platforms.remove(platformId);

        if (removed == null) {
            return false;
        }

        setDirty();

        return true;
    }

    /**
     * A null grave ID yields an empty lookup and therefore false.
     */
    public boolean removePlatformForGrave(UUID graveId) {
        StoredTemporaryPlatform platform = findByGraveId(graveId).orElse(null);

        if (platform == null) {
            return false;
        }

        return removePlatform(platform.platformId());
    }

    public boolean containsPlatformForGrave(UUID graveId) {
        return findByGraveId(graveId).isPresent();
    }

    public int size() {
        return platforms.size();
    }

    public boolean isEmpty() {
        return platforms.isEmpty();
    }

    /**
     * Sorting by platform ID makes the saved list independent of insertion order. After a reload,
     * map order therefore follows this sorted order rather than the original insertion order.
     */
    private List<StoredTemporaryPlatform> storedPlatforms() {
        return platforms.values().stream()
                .sorted(Comparator.comparing(StoredTemporaryPlatform::platformId))
                .toList();
    }

    private static TemporaryPlatformSavedData fromStoredPlatforms(
            List<StoredTemporaryPlatform> storedPlatforms
    ) {
        TemporaryPlatformSavedData savedData = new TemporaryPlatformSavedData();

        if (storedPlatforms == null) {
            return savedData;
        }

        for (StoredTemporaryPlatform platform : storedPlatforms) {
            if (platform == null) {
                continue;
            }

            // put returns any record already stored under the same ID. The later record replaces
            // it, for example two entries with ID A load as one record holding the second. Grave
            // ID and position clashes are not checked here.
            StoredTemporaryPlatform previous = savedData.platforms.put(
                    platform.platformId(),
                    platform
            );

            if (previous != null) {
                KronentrollsGraves.LOGGER.warn(
                        "Doppelte temporäre Plattform-ID {} wurde beim Laden gefunden. Der spätere Datensatz wurde verwendet.",
                        platform.platformId()
                );
            }
        }

        // The logged count is taken after duplicates have been merged, so it can be lower than the
        // list length.
        KronentrollsGraves.LOGGER.info(
                "{} temporäre Grabplattformen wurden aus der Welt geladen.",
                savedData.platforms.size()
        );

        return savedData;
    }
}
