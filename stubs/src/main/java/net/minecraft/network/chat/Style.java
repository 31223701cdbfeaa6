// Stand-in for Minecraft's Style (net.minecraft.network.chat), written for this mod's tests and example; not the real class.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;

import java.util.Objects;

/** Immutable text style; a null field means "not set". */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public boolean isEmpty() {
        return equals(EMPTY);
    }

    public Style withColor(ChatFormatting color) {
        if (color != null && !color.isColor()) {
            throw new IllegalArgumentException("Not a color: " + color);
        }
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            // BOLD is the only format set as a flag and every other format goes to withColor, so a
            // non-color format such as UNDERLINE, ITALIC or RESET throws here; Minecraft's
            // Style.applyFormats handles each ChatFormatting.
            style = format == ChatFormatting.BOLD ? style.withBold(true) : style.withColor(format);
        }
        return style;
    }

    /** Writes the set fields into the given object (the form used inside a component's JSON). */
    void writeJson(JsonObject json) {
        if (color != null) {
            json.addProperty("color", color.getName());
        }
        if (bold != null) {
            json.addProperty("bold", bold);
        }
        if (underlined != null) {
            json.addProperty("underlined", underlined);
        }
        if (clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", clickEvent.action().getSerializedName());
            click.addProperty("value", clickEvent.value());
            json.add("click_event", click);
        }
        if (hoverEvent instanceof HoverEvent.ShowText(Component value)) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("value", Component.toJson(value));
            json.add("hover_event", hover);
        }
    }

    static Style readJson(JsonObject json) {
        Style style = EMPTY;
        if (json.has("color")) {
            ChatFormatting color = ChatFormatting.getByName(json.get("color").getAsString());
            if (color == null || !color.isColor()) {
                throw new IllegalArgumentException("Unknown color: " + json.get("color"));
            }
            style = style.withColor(color);
        }
        style = style.withBold(readFlag(json, "bold")).withUnderlined(readFlag(json, "underlined"));
        if (json.has("click_event")) {
            JsonObject click = json.getAsJsonObject("click_event");
            String action = click.get("action").getAsString();
            ClickEvent.Action parsed = null;
            for (ClickEvent.Action candidate : ClickEvent.Action.values()) {
                if (candidate.getSerializedName().equals(action)) {
                    parsed = candidate;
                }
            }
            if (parsed == null) {
                throw new IllegalArgumentException("Unknown click action: " + action);
            }
            style = style.withClickEvent(ClickEvent.of(parsed, click.get("value").getAsString()));
        }
        if (json.has("hover_event")) {
            JsonObject hover = json.getAsJsonObject("hover_event");
            if (!"show_text".equals(hover.get("action").getAsString())) {
                throw new IllegalArgumentException("Unknown hover action: " + hover.get("action"));
            }
            style = style.withHoverEvent(new HoverEvent.ShowText(Component.fromJson(hover.get("value"))));
        }
        return style;
    }

    private static Boolean readFlag(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null ? null : value.getAsBoolean();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style s && s.color == color && Objects.equals(s.bold, bold) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, underlined, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", underlined=" + underlined
                + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
