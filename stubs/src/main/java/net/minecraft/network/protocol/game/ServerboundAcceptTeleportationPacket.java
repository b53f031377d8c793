// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client accepting a teleport, by the teleport's id. */
public record ServerboundAcceptTeleportationPacket(int id) implements Packet {
}
