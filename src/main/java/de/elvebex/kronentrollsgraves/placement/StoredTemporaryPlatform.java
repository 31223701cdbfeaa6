package de.elvebex.kronentrollsgraves.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.elvebex.kronentrollsgraves.grave.GravePosition;
import de.elvebex.kronentrollsgraves.storage.GraveCodecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Persistenter Datensatz für eine Plattform unter einem temporären Grab.
 * <p>
 * Der Datensatz enthält alle relevanten Informationen, um Welteninhalte nach einem Neustart sicher wiederzuerkennen.
 *
 * @param platformId Eindeutige Plattform-ID
 * @param graveId Zugehörige Grab-ID
 * @param dimension Dimension, in der sich die Plattform befindet
 * @param centerX X-Koordinate des zentralen Blocks
 * @param centerY Y-Koordinate des zentralen Blocks
 * @param centerZ Z-Koordinate des zentralen Blocks
 * @param platformSize Erzeugte Plattformgröße
 * @param graveX X-Koordinate des geschützten Grabs
 * @param graveY Y-Koordinate des geschützten Grabs
 * @param graveZ Z-Koordinate des geschützten Grabs
 * @param generatedBlocks Alle in dieser Aktion ersetzten Blöcke
 * @param removalPending Markiert, ob diese Plattform dauerhaft zur Bereinigung vorgemerkt ist
 * @param removalAfterEpochSeconds Frühester Zeitpunkt für die dauerhafte Bereinigung
 */
public record StoredTemporaryPlatform(
        UUID platformId,
        UUID graveId,
        String dimension,
        int centerX,
        int centerY,
        int centerZ,
        int platformSize,
        int graveX,
        int graveY,
        int graveZ,
        List<GravePosition> generatedBlocks,
        boolean removalPending,
        long removalAfterEpochSeconds
) {

    /**
     * The removal fields are optional with defaults, so records saved without them load as not
     * pending.
     */
    public static final Codec<StoredTemporaryPlatform> CODEC =
            RecordCodecBuilder.create(instance ->
                    instance.group(
                            GraveCodecs.UUID_CODEC.fieldOf("platform_id")
                                    .forGetter(StoredTemporaryPlatform::platformId),

                            GraveCodecs.UUID_CODEC.fieldOf("grave_id")
                                    .forGetter(StoredTemporaryPlatform::graveId),

                            Codec.STRING.fieldOf("dimension")
                                    .forGetter(StoredTemporaryPlatform::dimension),

                            Codec.INT.fieldOf("center_x")
                                    .forGetter(StoredTemporaryPlatform::centerX),

                            Codec.INT.fieldOf("center_y")
                                    .forGetter(StoredTemporaryPlatform::centerY),

                            Codec.INT.fieldOf("center_z")
                                    .forGetter(StoredTemporaryPlatform::centerZ),

                            Codec.INT.fieldOf("platform_size")
                                    .forGetter(StoredTemporaryPlatform::platformSize),

                            Codec.INT.fieldOf("grave_x")
                                    .forGetter(StoredTemporaryPlatform::graveX),

                            Codec.INT.fieldOf("grave_y")
                                    .forGetter(StoredTemporaryPlatform::graveY),

                            Codec.INT.fieldOf("grave_z")
                                    .forGetter(StoredTemporaryPlatform::graveZ),

                            GravePosition.CODEC.listOf()
                                    .fieldOf("generated_blocks")
                                    .forGetter(StoredTemporaryPlatform::generatedBlocks),

                            Codec.BOOL.optionalFieldOf(
                                            "removal_pending",
                                            false
                                    )
                                    .forGetter(StoredTemporaryPlatform::removalPending),

                            Codec.LONG.optionalFieldOf(
                                            "removal_after_epoch_seconds",
                                            0L
                                    )
                                    .forGetter(StoredTemporaryPlatform::removalAfterEpochSeconds)
                    ).apply(
                            instance,
                            StoredTemporaryPlatform::new
                    )
            );

    /**
     * Erstellt einen geprüften Plattformdatensatz.
     */
    public StoredTemporaryPlatform {
        Objects.requireNonNull(
                platformId,
                "Die Plattform-ID darf nicht null sein."
        );

        Objects.requireNonNull(
                graveId,
                "Die Grab-ID darf nicht null sein."
        );

        // Blank dimensions are rejected because findLevel could never match them.
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException(
                    "Die Plattformdimension darf nicht leer sein."
            );
        }

        if (platformSize < 1) {
            throw new IllegalArgumentException(
                    "Die Plattformgröße muss mindestens 1 sein."
            );
        }

        if (platformSize > 15) {
            throw new IllegalArgumentException(
                    "Die Plattformgröße darf höchstens 15 sein."
            );
        }

        // An odd size ensures the platform has a single centre block; allowed sizes are 1, 3, …,
        // 15.
        if (platformSize % 2 == 0) {
            throw new IllegalArgumentException(
                    "Die Plattformgröße muss ungerade sein."
            );
        }

        // A defensive immutable copy; null becomes an empty list so later iteration needs no null
        // check.
        generatedBlocks =
                generatedBlocks == null
                        ? List.of()
                        : List.copyOf(generatedBlocks);

        // Negative times are clamped to 0, which counts as "due immediately" once removal is
        // pending.
        if (removalAfterEpochSeconds < 0L) {
            removalAfterEpochSeconds = 0L;
        }
    }

    /**
     * Erzeugt eine unveränderliche Kopie der vollständigen Blockliste.
     */
    public List<GravePosition> generatedBlocks() {
        // The stored list is already immutable from the constructor, so copyOf returns it without
        // new allocation.
        return List.copyOf(generatedBlocks);
    }

    /**
     * Erzeugt die gespeicherte Mittelposition.
     */
    public GravePosition centerPosition() {
        return new GravePosition(
                dimension,
                centerX,
                centerY,
                centerZ
        );
    }

    /**
     * Erzeugt die gespeicherte Grabposition.
     */
    public GravePosition gravePosition() {
        return new GravePosition(
                dimension,
                graveX,
                graveY,
                graveZ
        );
    }

    /**
     * Prüft, ob diese Plattform zum angegebenen Grab gehört.
     */
    public boolean belongsToGrave(UUID checkedGraveId) {
        // Returns false on null instead of throwing, so lookups can pass untrusted IDs.
        return checkedGraveId != null
                && graveId.equals(checkedGraveId);
    }

    /**
     * Prüft, ob eine angegebene Grabposition exakt zu diesem Plattformdatensatz gehört.
     */
    public boolean matchesGravePosition(
            String checkedDimension,
            int checkedX,
            int checkedY,
            int checkedZ
    ) {
        if (checkedDimension == null) {
            return false;
        }

        return dimension.equals(checkedDimension)
                && graveX == checkedX
                && graveY == checkedY
                && graveZ == checkedZ;
    }

    /**
     * Prüft, ob die Entfernung vorgemerkt ist und ihr frühester Zeitpunkt erreicht wurde.
     */
    public boolean isRemovalReady(long currentEpochSeconds) {
        // A due time alone is not enough; records that are not pending are never removed.
        return removalPending
                && currentEpochSeconds >= removalAfterEpochSeconds;
    }

    /**
     * Erstellt eine Kopie und plant die endgültige Entfernung der Plattform.
     */
    public StoredTemporaryPlatform withRemovalScheduled(
            long removalAfterEpochSeconds
    ) {
        return new StoredTemporaryPlatform(
                platformId,
                graveId,
                dimension,
                centerX,
                centerY,
                centerZ,
                platformSize,
                graveX,
                graveY,
                graveZ,
                generatedBlocks,
                true,
                Math.max(
                        0L,
                        removalAfterEpochSeconds
                )
        );
    }

    /**
     * Erstellt eine Kopie ohne vorgemerkte Entfernung.
     */
    public StoredTemporaryPlatform withoutPendingRemoval() {
        return new StoredTemporaryPlatform(
                platformId,
                graveId,
                dimension,
                centerX,
                centerY,
                centerZ,
                platformSize,
                graveX,
                graveY,
                graveZ,
                generatedBlocks,
                false,
                0L
        );
    }

    /**
     * Erstellt einen neuen Plattformdatensatz.
     */
    public static StoredTemporaryPlatform create(
            UUID graveId,
            String dimension,
            int centerX,
            int centerY,
            int centerZ,
            int platformSize,
            int graveX,
            int graveY,
            int graveZ,
            List<GravePosition> generatedBlocks
    ) {
        // A new random platform ID; creation starts not pending, so nothing is removed until
        // scheduling is called explicitly.
        return new StoredTemporaryPlatform(
                UUID.randomUUID(),
                graveId,
                dimension,
                centerX,
                centerY,
                centerZ,
                platformSize,
                graveX,
                graveY,
                graveZ,
                new ArrayList<>(generatedBlocks),
                false,
                0L
        );
    }
}
