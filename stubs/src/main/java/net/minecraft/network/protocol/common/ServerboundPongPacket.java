// Stand-in for Minecraft's server class net.minecraft.network.protocol.common.ServerboundPongPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

/** The client's answer to a ping. */
public class ServerboundPongPacket implements Packet {

    private final int id;

    public ServerboundPongPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
