// Stand-in for Minecraft's ChatFormatting (net.minecraft), written for this mod's tests and example; not the real class.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK(true), DARK_BLUE(true), DARK_GREEN(true), DARK_AQUA(true), DARK_RED(true), DARK_PURPLE(true), GOLD(true), GRAY(true),
    DARK_GRAY(true), BLUE(true), GREEN(true), AQUA(true), RED(true), LIGHT_PURPLE(true), YELLOW(true), WHITE(true),
    BOLD(false), ITALIC(false), UNDERLINE(false), RESET(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }

    public boolean isFormat() {
        return !color && this != RESET;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ChatFormatting getByName(String name) {
        for (ChatFormatting value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
