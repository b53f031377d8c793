// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundEntityEventPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Something happening to an entity, by its event id. */
public class ClientboundEntityEventPacket implements Packet {

    private final byte eventId;

    public ClientboundEntityEventPacket(byte eventId) {
        this.eventId = eventId;
    }

    public byte getEventId() {
        return eventId;
    }
}
