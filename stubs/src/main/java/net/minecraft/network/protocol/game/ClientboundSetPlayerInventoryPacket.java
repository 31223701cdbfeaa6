// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket (net.minecraft.network.protocol.game), written for this mod's tests and example; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Tells the client the contents of one inventory slot (a copy taken when the packet is made). */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet<Object> {
    public ClientboundSetPlayerInventoryPacket {
        contents = contents.copy();
    }
}
