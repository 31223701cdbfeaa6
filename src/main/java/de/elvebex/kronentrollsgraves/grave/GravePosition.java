package de.elvebex.kronentrollsgraves.grave;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Block position of a grave or death, with the level identifier as text, for example
 * "minecraft:overworld".
 */
public record GravePosition(
        String dimension,
        int x,
        int y,
        int z
) {
    public static final Codec<GravePosition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("dimension")
                    .forGetter(GravePosition::dimension),
            Codec.INT.fieldOf("x")
                    .forGetter(GravePosition::x),
            Codec.INT.fieldOf("y")
                    .forGetter(GravePosition::y),
            Codec.INT.fieldOf("z")
                    .forGetter(GravePosition::z)
    ).apply(instance, GravePosition::new));

    /**
     * Shown in chat and audit lines, and used as a key for duplicate checks, so two different
     * positions never give the same text. It holds no "|", which the audit log would replace.
     */
    public String toReadableString() {
        return dimension + " X " + x + ", Y " + y + ", Z " + z;
    }

    /**
     * The relocation prompt joins the position straight into its text.
     */
    @Override
    public String toString() {
        return toReadableString();
    }
}
