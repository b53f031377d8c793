// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundLevelEventPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Something happening in the world, by its event type. */
public class ClientboundLevelEventPacket implements Packet {

    private final int type;

    public ClientboundLevelEventPacket(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
