// Stand-in for Minecraft's server class net.minecraft.network.protocol.BundlePacket; for running MC GUI off-server.
package net.minecraft.network.protocol;

/** Packets the client applies together, in one moment. */
public abstract class BundlePacket implements Packet {

    private final Iterable<Packet> packets;

    protected BundlePacket(Iterable<Packet> packets) {
        this.packets = packets;
    }

    public Iterable<Packet> subPackets() {
        return packets;
    }
}
