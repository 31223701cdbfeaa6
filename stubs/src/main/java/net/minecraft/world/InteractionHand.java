// Stand-in for Minecraft's InteractionHand (net.minecraft.world), written for this mod's tests and example; not the real class.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
