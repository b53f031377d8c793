// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundBundlePacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket extends BundlePacket {

    public ClientboundBundlePacket(Iterable<Packet> packets) {
        super(packets);
    }
}
