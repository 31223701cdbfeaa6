// Stand-in for Minecraft's ServerGamePacketListenerImpl (net.minecraft.server.network), written for this mod's tests and example; not the real class.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

/** A player's connection; sent packets are only recorded. */
public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sentPackets = new ArrayList<>();

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    /** The live list of every packet sent so far. */
    public List<Packet<?>> getSentPackets() {
        return sentPackets;
    }
}
