package de.elvebex.kronentrollsgraves.grave;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum GraveStatus {
    /** The grave contents have not been stored yet. */
    PENDING_STORAGE,
    /** Grave contents are only stored in save data, without a physical block. */
    STORED_VIRTUALLY,
    /** A free location for the physical grave block is being searched. */
    SEARCHING_FOR_POSITION,
    /** A physical grave block exists in the world. */
    PHYSICALLY_PLACED,
    /** Part of the grave contents has been collected, the rest is still recoverable. */
    PARTIALLY_RECOVERED,
    /** The grave contains no recoverable items or experience anymore. */
    EMPTY,
    /** The grave expired. */
    EXPIRED,
    /** The grave data is not considered healthy and needs recovery handling. */
    RECOVERY_REQUIRED;

    /**
     * Stored as the lowercase constant name, for example "physically_placed". Decoding never
     * fails.
     */
    public static final Codec<GraveStatus> CODEC = Codec.STRING.xmap(
            GraveStatus::fromSerializedName,
            GraveStatus::serializedName
    );

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank, null or unknown names fall back to RECOVERY_REQUIRED instead of throwing, so damaged
     * save data still loads and gets recovery handling. Matching ignores case.
     */
    public static GraveStatus fromSerializedName(String value) {
        if (value == null || value.isBlank()) {
            return RECOVERY_REQUIRED;
        }

        try {
            return GraveStatus.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return RECOVERY_REQUIRED;
        }
    }
}
