// Stand-in for Minecraft's InteractionResult (net.minecraft.world), written for this mod's tests and example; not the real class.
package net.minecraft.world;

/** The outcome of a use or attack; PASS lets the next handler act. */
public enum InteractionResult {
    SUCCESS,
    FAIL,
    PASS
}
