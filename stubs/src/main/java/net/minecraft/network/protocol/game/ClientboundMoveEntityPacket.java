// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundMoveEntityPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** An entity moving a little. */
public class ClientboundMoveEntityPacket implements Packet {

    protected final int entityId;

    public ClientboundMoveEntityPacket(int entityId) {
        this.entityId = entityId;
    }
}
