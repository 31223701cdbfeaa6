package de.elvebex.kronentrollsgraves.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.elvebex.kronentrollsgraves.KronentrollsGraves;
import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.grave.GraveRecord;

import java.util.ArrayList;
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

/**
 * Persistent, world-wide grave registry for KronentrollsGraves.
 *
 * <p>All grave records are stored inside the Overworld data storage under the name
 * {@code kronentrollsgraves:graves}. Grave records reference their dimension by
 * string because graves may exist in different dimensions.</p>
 */
public final class GraveSavedData extends SavedData {
    /**
     * Saved form is a single list under "graves"; loading rebuilds the UUID map from that list
     * through fromStoredGraves.
     */
    private static final Codec<GraveSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            StoredGraveData.CODEC.listOf().fieldOf("graves").forGetter(GraveSavedData::storedGraves)
    ).apply(instance, GraveSavedData::fromStoredGraves));

    /**
     * Stored under the id kronentrollsgraves:graves; GraveSavedData::new supplies the empty
     * registry when the world has nothing stored yet.
     */
    private static final SavedDataType<GraveSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("kronentrollsgraves", "graves"),
            GraveSavedData::new,
            CODEC,
            null
    );

    /**
     * Runtime registry indexed by grave identifier.
     *
     * <p>A {@code LinkedHashMap} keeps insertion order while all lookup operations
     * still use the UUID directly.</p>
     */
    private final Map<UUID, GraveRecord> graves;

    public GraveSavedData() {
        this.graves = new LinkedHashMap<>();
    }

    /**
     * A null list loads as an empty registry. Records that fail to convert are logged and skipped
     * one by one, so the rest still load.
     */
    private static GraveSavedData fromStoredGraves(List<StoredGraveData> storedGraves) {
        GraveSavedData savedData = new GraveSavedData();

        if (storedGraves == null) {
            return savedData;
        }

        for (StoredGraveData storedGrave : storedGraves) {
            try {
                GraveRecord grave = storedGrave.toGraveRecord();
                // On a duplicate ID the later record replaces the earlier value, but the
                // LinkedHashMap keeps the key at the position of the first occurrence.
                GraveRecord previous = savedData.graves.put(grave.graveId(), grave);

                if (previous != null) {
                    KronentrollsGraves.LOGGER.warn(
                            "Duplicate grave ID {} found while loading. The later record was used.",
                            grave.graveId()
                    );
                }
            } catch (RuntimeException exception) {
                /*
                 * Do not discard the complete grave registry because one record is invalid.
                 * Logging exact record failures is more useful during recovery than
                 * silently losing every grave.
                 */
                KronentrollsGraves.LOGGER.error(
                        "A stored grave record could not be restored.",
                        exception
                );
            }
        }

        // The logged count is after skips and duplicates. For example, 5 stored entries with one
        // invalid record and one duplicate report 3.
        KronentrollsGraves.LOGGER.info(
                "Loaded {} grave records from the world.",
                savedData.graves.size()
        );

        return savedData;
    }

    /**
     * Saving sorts by grave UUID, so the written list does not depend on insertion order. After a
     * reload, the map's insertion order is this UUID order.
     */
    private List<StoredGraveData> storedGraves() {
        return this.graves.values()
                .stream()
                .sorted(Comparator.comparing(GraveRecord::graveId))
                .map(StoredGraveData::fromGraveRecord)
                .toList();
    }

    /**
     * Returns the world-wide grave registry.
     *
     * <p>The Overworld is used as permanent storage. Grave records contain their own
     * dimension identifier, so this does not restrict graves to the Overworld.</p>
     *
     * @param server
     *            the running Minecraft server
     *
     * @return the global grave registry
     */
    public static GraveSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();

        // Without the Overworld there is no storage to read, so this fails rather than returning
        // an unsaved, empty registry.
        if (overworld == null) {
            throw new IllegalStateException(
                    "Die Overworld ist nicht verfügbar. Grabdaten können nicht geladen werden."
            );
        }

        // The first call on a world creates the empty registry; later calls return the same
        // instance.
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns all stored grave records.
     *
     * <p>The returned collection is a snapshot and cannot modify the internal map.</p>
     *
     * @return a snapshot of all grave records
     */
    public Collection<GraveRecord> allGraves() {
        // Only the collection is copied; the GraveRecord objects are the same ones held here.
        // Changing one still requires markChanged() to get it saved.
        return List.copyOf(this.graves.values());
    }

    /**
     * Finds a grave by its unique identifier.
     *
     * @param graveId
     *            the grave identifier
     *
     * @return the matching grave, or empty if no such grave exists
     */
    public Optional<GraveRecord> findById(UUID graveId) {
        if (graveId == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(this.graves.get(graveId));
    }

    /**
     * Returns all graves belonging to a player.
     *
     * <p>Results are sorted by the owner-specific grave number.</p>
     *
     * @param ownerUuid
     *            the owner's UUID
     *
     * @return all graves belonging to the player
     */
    public List<GraveRecord> findByOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }

        // The sort is stable, so graves with equal owner numbers keep map order.
        return this.graves.values()
                .stream()
                .filter(grave -> ownerUuid.equals(grave.ownerUuid()))
                .sorted(Comparator.comparingInt(GraveRecord::ownerGraveNumber))
                .toList();
    }

    /**
     * Finds the grave occupying a world position.
     *
     * @param level
     *            the world being checked
     * @param blockPosition
     *            the block position being checked
     *
     * @return the grave at that location, or empty
     */
    public Optional<GraveRecord> findAt(ServerLevel level, BlockPos blockPosition) {
        if (level == null || blockPosition == null) {
            return Optional.empty();
        }

        String dimension = level.dimension().identifier().toString();

        return findAt(
                dimension,
                blockPosition.getX(),
                blockPosition.getY(),
                blockPosition.getZ()
        );
    }

    /**
     * Finds the grave occupying a world position.
     *
     * @param dimension
     *            the dimension identifier
     * @param x
     *            the X coordinate
     * @param y
     *            the Y coordinate
     * @param z
     *            the Z coordinate
     *
     * @return the grave at that location, or empty
     */
    public Optional<GraveRecord> findAt(String dimension, int x, int y, int z) {
        if (dimension == null || dimension.isBlank()) {
            return Optional.empty();
        }

        // Graves without a physical position never match. If two graves share a position, the
        // first in map order wins.
        return this.graves.values()
                .stream()
                .filter(GraveRecord::hasPhysicalPosition)
                .filter(grave -> positionsMatch(grave.gravePosition(), dimension, x, y, z))
                .findFirst();
    }

    /**
     * Determines whether a block position belongs to any grave.
     *
     * @param level
     *            the world being checked
     * @param blockPosition
     *            the block position being checked
     *
     * @return {@code true} if the block belongs to a grave
     */
    public boolean isGravePosition(ServerLevel level, BlockPos blockPosition) {
        return findAt(level, blockPosition).isPresent();
    }

    /**
     * Returns the next player-specific grave number.
     *
     * <p>The number is independent of other players and starts at 1.</p>
     *
     * @param ownerUuid
     *            the player's UUID
     *
     * @return the next grave number for that player
     */
    public int nextGraveNumber(UUID ownerUuid) {
        // Uses the highest existing number plus one, not the count, so gaps are not reused. For
        // example, numbers 1 and 3 give 4. A null or unknown owner gets 1.
        return findByOwner(ownerUuid)
                .stream()
                .mapToInt(GraveRecord::ownerGraveNumber)
                .max()
                .orElse(0) + 1;
    }

    /**
     * Determines whether a grave with the specified UUID exists.
     *
     * @param graveId the grave identifier
     * @return {@code true} if a grave is stored with that identifier
     */
    public boolean contains(UUID graveId) {
        return graveId != null && this.graves.containsKey(graveId);
    }

    /**
     * Adds a new grave record.
     *
     * @param grave
     *            the grave to add
     */
    public void addGrave(GraveRecord grave) {
        if (grave == null) {
            throw new IllegalArgumentException("Das hinzuzufügende Grab darf nicht null sein.");
        }

        // Adding never overwrites; replacing an existing record must go through updateGrave.
        if (this.graves.containsKey(grave.graveId())) {
            throw new IllegalStateException(
                    "Ein Grab mit der ID " + grave.graveId() + " ist bereits gespeichert."
            );
        }

        this.graves.put(grave.graveId(), grave);
        // Without setDirty the new record is not written on the next save.
        setDirty();
    }

    /**
     * Replaces an existing grave record.
     *
     * @param grave
     *            the updated grave
     */
    public void updateGrave(GraveRecord grave) {
        if (grave == null) {
            throw new IllegalArgumentException("Das zu aktualisierende Grab darf nicht null sein.");
        }

        // Updating never inserts; a grave that has been removed cannot be re-added by an update.
        if (!this.graves.containsKey(grave.graveId())) {
            throw new IllegalStateException(
                    "Das Grab mit der ID " + grave.graveId() + " ist nicht gespeichert."
            );
        }

        this.graves.put(grave.graveId(), grave);
        setDirty();
    }

    /**
     * Removes a grave permanently.
     *
     * @param graveId
     *            the grave identifier
     *
     * @return {@code true} if a grave was removed
     */
    public boolean removeGrave(UUID graveId) {
        if (graveId == null) {
            return false;
        }

        GraveRecord removed = this.graves.remove(graveId);

        // Only an actual removal marks the data dirty; removing an unknown ID changes nothing.
        if (removed != null) {
            setDirty();
            return true;
        }

        return false;
    }

    /**
     * Marks the saved data as changed.
     *
     * <p>Use this after modifying data retrieved from {@link #findById(UUID)}.</p>
     */
    public void markChanged() {
        // Needed after changing a GraveRecord in place, because the registry cannot see such
        // changes itself.
        setDirty();
    }

    /**
     * Returns the number of stored graves.
     *
     * @return the total number of graves
     */
    public int size() {
        return this.graves.size();
    }

    /**
     * Determines whether no graves are currently stored.
     *
     * @return {@code true} when the registry is empty
     */
    public boolean isEmpty() {
        return this.graves.isEmpty();
    }

    public List<UUID> graveIds() {
        // A copy, so callers can remove graves while iterating over the result.
        return new ArrayList<>(this.graves.keySet());
    }

    private static boolean positionsMatch(
            GravePosition gravePosition,
            String dimension,
            int x,
            int y,
            int z
    ) {
        if (gravePosition == null) {
            return false;
        }

        // Dimension ids are compared as exact strings, e.g. "minecraft:overworld" as produced by
        // findAt(ServerLevel, BlockPos).
        return gravePosition.dimension().equals(dimension)
                && gravePosition.x() == x
                && gravePosition.y() == y
                && gravePosition.z() == z;
    }
}
