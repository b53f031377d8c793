// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundMovePlayerPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's player turning; the stand-in's client sends only rotations. */
public class ServerboundMovePlayerPacket implements Packet {

    protected final float yRot;
    protected final float xRot;
    protected final boolean hasRot;

    /**
     * Rotation only; Minecraft's also carries position and ground flags.
     */
    public ServerboundMovePlayerPacket(float yRot, float xRot, boolean hasRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.hasRot = hasRot;
    }
}
