// Stand-in for Minecraft's ItemLike (net.minecraft.world.item), written for this mod's tests and example; not the real class.
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
