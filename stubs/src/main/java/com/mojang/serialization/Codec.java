// Stand-in for DataFixerUpper's Codec (com.mojang.serialization), written for this mod's tests and example; not the real class.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * Works on Gson trees only: encode throws IllegalStateException, decode throws IllegalArgumentException
 * (with the path of fields and list elements) on a missing required field or a wrong type.
 */
public interface Codec<A> {
    JsonElement encode(A value);

    A decode(JsonElement json);

    static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
        return new Codec<>() {
            @Override
            public JsonElement encode(A value) {
                if (value == null) {
                    throw new IllegalStateException("Cannot encode null");
                }
                return encoder.apply(value);
            }

            @Override
            public A decode(JsonElement json) {
                try {
                    return decoder.apply(json);
                } catch (IllegalArgumentException | JsonParseException e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Cannot decode " + json + ": " + e, e);
                }
            }
        };
    }

    /**
     * INT and LONG reject fractions such as 1.5 and values outside their range; DataFixerUpper
     * reads Number.intValue or longValue, which truncate or wrap instead.
     */
    Codec<Integer> INT = of(JsonPrimitive::new, json -> {
        try {
            return number(json, "an int").intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not an int: " + json);
        }
    });
    Codec<Long> LONG = of(JsonPrimitive::new, json -> {
        try {
            return number(json, "a long").longValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Not a long: " + json);
        }
    });
    Codec<Boolean> BOOL = of(JsonPrimitive::new, json -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Not a boolean: " + json);
        }
        return json.getAsBoolean();
    });
    Codec<String> STRING = of(JsonPrimitive::new, json -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Not a string: " + json);
        }
        return json.getAsString();
    });

    private static BigDecimal number(JsonElement json, String what) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Not " + what + ": " + json);
        }
        return new BigDecimal(json.getAsString());
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            JsonArray array = new JsonArray();
            for (A element : list) {
                try {
                    array.add(encode(element));
                } catch (RuntimeException e) {
                    throw new IllegalStateException("[" + array.size() + "]: " + e.getMessage(), e);
                }
            }
            return array;
        }, json -> {
            if (json == null || !json.isJsonArray()) {
                throw new IllegalArgumentException("Not a list: " + json);
            }
            List<A> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                try {
                    list.add(decode(element));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("[" + list.size() + "]: " + e.getMessage(), e);
                }
            }
            return Collections.unmodifiableList(list);
        });
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(value -> encode(from.apply(value)), json -> to.apply(decode(json)));
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    /** Absent (or JSON null) decodes to Optional.empty(); an empty Optional is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, value -> value.orElse(null));
    }

    /** Absent (or JSON null) decodes to defaultValue. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.field(name, this, true, defaultValue);
    }
}
