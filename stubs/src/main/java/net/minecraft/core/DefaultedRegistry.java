// Stand-in for Minecraft's DefaultedRegistry (net.minecraft.core), written for this mod's tests and example; not the real class.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers unknown ids with the default value and unknown values with the default id. */
public class DefaultedRegistry<T> extends Registry<T> {
    private final Identifier defaultKey;

    public DefaultedRegistry(Identifier key, Identifier defaultKey, Runnable bootstrap) {
        super(key, bootstrap);
        this.defaultKey = defaultKey;
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public T getValue(Identifier id) {
        T value = id == null ? null : super.getValue(id);
        return value != null ? value : super.getValue(defaultKey);
    }
}
