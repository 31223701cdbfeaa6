// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization), written for this mod's tests and example; not the real class.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Reads and writes some keys of a JSON object. */
public abstract class MapCodec<A> {
    /**
     * Decodes straight from a Gson JsonObject and throws on bad input, unlike DataFixerUpper,
     * where a MapCodec reads through DynamicOps and reports failures in a DataResult instead of an
     * exception.
     */
    public abstract A decode(JsonObject object);

    public abstract void encode(A value, JsonObject object);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public S decode(JsonObject object) {
                return to.apply(self.decode(object));
            }

            @Override
            public void encode(S value, JsonObject object) {
                self.encode(from.apply(value), object);
            }
        };
    }

    public Codec<A> codec() {
        return Codec.of(value -> {
            JsonObject object = new JsonObject();
            encode(value, object);
            return object;
        }, json -> {
            if (json == null || !json.isJsonObject()) {
                throw new IllegalArgumentException("Not an object: " + json);
            }
            return decode(json.getAsJsonObject());
        });
    }

    /** One key; when optional, absence gives defaultValue and a null value is not written. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A defaultValue) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject object) {
                JsonElement json = object.get(name);
                if (json == null || json.isJsonNull()) {
                    if (optional) {
                        return defaultValue;
                    }
                    throw new IllegalArgumentException("Missing required field '" + name + "'");
                }
                try {
                    return codec.decode(json);
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
                }
            }

            @Override
            public void encode(A value, JsonObject object) {
                if (value == null) {
                    if (optional) {
                        return;
                    }
                    throw new IllegalStateException("Required field '" + name + "' is null");
                }
                try {
                    object.add(name, codec.encode(value));
                } catch (RuntimeException e) {
                    throw new IllegalStateException(name + ": " + e.getMessage(), e);
                }
            }
        };
    }
}
