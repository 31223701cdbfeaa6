// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt), written for this mod's tests and example; not the real class.
package net.minecraft.nbt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** Holds booleans, strings and ints; toJson/fromJson keep each value's kind. */
public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, java.util.Objects.requireNonNull(value));
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    /**
     * An int stored under the key gives empty here, and a Boolean is held as such; Minecraft's
     * CompoundTag stores a boolean as a byte tag and reads any numeric tag as a boolean, with
     * non-zero giving true.
     */
    public Optional<Boolean> getBoolean(String key) {
        return values.get(key) instanceof Boolean value ? Optional.of(value) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return values.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    /** Booleans and strings map to JSON primitives, ints to integral numbers. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((key, value) -> json.add(key, switch (value) {
            case Boolean b -> new JsonPrimitive(b);
            case String s -> new JsonPrimitive(s);
            case Integer i -> new JsonPrimitive(i);
            default -> throw new IllegalStateException("Unsupported tag value: " + value);
        }));
        return json;
    }

    public static CompoundTag fromJson(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException("Not a compound tag: " + element);
        }
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                tag.values.put(entry.getKey(), value.getAsBoolean());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                tag.values.put(entry.getKey(), value.getAsString());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                try {
                    tag.values.put(entry.getKey(), Integer.parseInt(value.getAsString()));
                } catch (NumberFormatException exception) {
                    throw new IllegalArgumentException("Not an int tag value at " + entry.getKey() + ": " + value);
                }
            } else {
                throw new IllegalArgumentException("Unsupported tag value at " + entry.getKey() + ": " + value);
            }
        }
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tag.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
