// Stand-in for Minecraft's Packet (net.minecraft.network.protocol), written for this mod's tests and example; not the real class.
package net.minecraft.network.protocol;

/** A message to a client; the stand-in only records packets, so it has no members. */
public interface Packet<T> {
}
