// Stand-in for Minecraft's EntitySpawnReason (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
