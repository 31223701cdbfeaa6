// Stand-in for Minecraft's DataComponentType (net.minecraft.core.component), written for this mod's tests and example; not the real class.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import net.minecraft.resources.Identifier;

import java.util.function.Function;

/** A kind of item data; carries its id and the JSON form used by ItemStack.CODEC. */
public final class DataComponentType<T> {
    private final Identifier id;
    private final Function<T, JsonElement> encoder;
    private final Function<JsonElement, T> decoder;

    public DataComponentType(Identifier id, Function<T, JsonElement> encoder, Function<JsonElement, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public Identifier id() {
        return id;
    }

    @SuppressWarnings("unchecked")
    public JsonElement encodeValue(Object value) {
        return encoder.apply((T) value);
    }

    public T decodeValue(JsonElement json) {
        return decoder.apply(json);
    }
}
