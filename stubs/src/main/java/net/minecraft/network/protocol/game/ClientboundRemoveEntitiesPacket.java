// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Entities going away. */
public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet {
}
