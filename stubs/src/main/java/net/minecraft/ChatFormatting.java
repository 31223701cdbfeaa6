// Stand-in for Minecraft's ChatFormatting (net.minecraft), written for this mod's tests and example; not the real class.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    GOLD, GREEN, AQUA, RED, YELLOW, WHITE, BOLD;

    public boolean isColor() {
        return this != BOLD;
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
