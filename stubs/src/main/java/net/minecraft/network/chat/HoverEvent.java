// Stand-in for Minecraft's HoverEvent (net.minecraft.network.chat), written for this mod's tests and example; not the real class.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
