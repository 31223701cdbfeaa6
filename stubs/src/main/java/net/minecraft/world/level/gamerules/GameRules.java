// Stand-in for Minecraft's GameRules (net.minecraft.world.level.gamerules), written for this mod's tests and example; not the real class.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rule values of one server; unset rules give their default. */
public class GameRules {
    private static final Map<String, GameRule<?>> RULES = new LinkedHashMap<>();
    public static final GameRule<Boolean> KEEP_INVENTORY = register("keep_inventory", false);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    private static <T> GameRule<T> register(String id, T defaultValue) {
        GameRule<T> rule = new GameRule<>(defaultValue);
        RULES.put(id, rule);
        return rule;
    }

    /** Finds a rule by its id, e.g. "keep_inventory"; null if unknown. */
    public static GameRule<?> byName(String id) {
        return RULES.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return values.containsKey(rule) ? (T) values.get(rule) : rule.getDefaultValue();
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
