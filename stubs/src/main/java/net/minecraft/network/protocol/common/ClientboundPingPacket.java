// Stand-in for Minecraft's server class net.minecraft.network.protocol.common.ClientboundPingPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

/** A ping the client answers with a pong of the same id, once it has handled everything before it. */
public class ClientboundPingPacket implements Packet {

    private final int id;

    public ClientboundPingPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
