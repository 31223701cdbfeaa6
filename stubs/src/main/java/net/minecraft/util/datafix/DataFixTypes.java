// Stand-in for Minecraft's DataFixTypes (net.minecraft.util.datafix), written for this mod's tests and example; not the real class.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
