// Stand-in for Minecraft's Registry (net.minecraft.core), written for this mod's tests and example; not the real class.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Id-to-value map; the bootstrap (which loads the class holding the constants) runs before the first lookup. */
public class Registry<T> {
    private final Identifier key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Runnable bootstrap;
    private volatile boolean bootstrapped;

    public Registry(Identifier key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    public <V extends T> V register(Identifier id, V value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    protected final void bootstrap() {
        if (!bootstrapped) {
            synchronized (this) {
                if (!bootstrapped) {
                    bootstrapped = true;
                    bootstrap.run();
                }
            }
        }
    }

    public Identifier getKey(T value) {
        bootstrap();
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        bootstrap();
        return byId.get(id);
    }

    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }
}
