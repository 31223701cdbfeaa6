// Stand-in for Minecraft's ClickType (net.minecraft.world.inventory), written for this mod's tests and example; not the real class.
package net.minecraft.world.inventory;

/** How a slot was clicked; the stand-in menus act on PICKUP and QUICK_MOVE only. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
