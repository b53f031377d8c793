// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSetCameraPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** The entity the client's camera follows. */
public record ClientboundSetCameraPacket(Entity camera) implements Packet {
}
