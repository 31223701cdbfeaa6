// Stand-in for Minecraft's Component (net.minecraft.network.chat), written for this mod's tests and example; not the real class.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/** A text: own literal contents, a style and sibling texts appended after it. */
public interface Component {
    String contents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** Plain text of this component and all its siblings, without style. */
    default String getString() {
        StringBuilder builder = new StringBuilder(contents());
        for (Component sibling : getSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }

    /** JSON form: {"text": .., style fields.., "extra": [siblings]}. */
    static JsonElement toJson(Component component) {
        JsonObject json = new JsonObject();
        json.addProperty("text", component.contents());
        component.getStyle().writeJson(json);
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(toJson(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    /** Reads the form written by {@link #toJson}; a bare JSON string is read as a literal. */
    static MutableComponent fromJson(JsonElement json) {
        if (json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return literal(json.getAsString());
        }
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("text")) {
            throw new IllegalArgumentException("Not a text component: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        MutableComponent component = literal(object.get("text").getAsString()).setStyle(Style.readJson(object));
        if (object.has("extra")) {
            object.getAsJsonArray("extra").forEach(sibling -> component.append(fromJson(sibling)));
        }
        return component;
    }
}
