// Stand-in for Minecraft's EquipmentSlot (net.minecraft.world.entity), written for this mod's tests and example; not the real class.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
