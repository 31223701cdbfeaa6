// Stand-in for Minecraft's GameRule (net.minecraft.world.level.gamerules), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final T defaultValue;

    public GameRule(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
