// Stand-in for Minecraft's EntityType (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A kind of entity with an id and a factory (none for players). */
public final class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;

    public EntityType(String id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** A new entity of this type in the level (not yet added to it), or null if this type cannot be made so. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        return id;
    }
}
