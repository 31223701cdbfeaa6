// Stand-in for Minecraft's ResourceKey (net.minecraft.resources), written for this mod's tests and example; not the real class.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = Objects.requireNonNull(registry);
        this.identifier = Objects.requireNonNull(identifier);
    }

    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        // Each call makes a new key, so compare keys with equals; Minecraft interns keys, so equal
        // keys are one object.
        return new ResourceKey<>(registry, location);
    }

    public Identifier identifier() {
        return identifier;
    }

    public Identifier registry() {
        return registry;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key && key.registry.equals(registry) && key.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return 31 * registry.hashCode() + identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
