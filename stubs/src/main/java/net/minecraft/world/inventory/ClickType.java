// Stand-in for Minecraft's ClickType (net.minecraft.world.inventory), written for this mod's tests and example; not the real class.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
