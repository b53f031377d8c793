// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's player turned, each angle absolutely or relatively. */
public record ClientboundPlayerRotationPacket(float yRot, boolean relativeY, float xRot, boolean relativeX)
        implements Packet {
}
