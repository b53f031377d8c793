// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundSwingPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client's player swinging an arm. */
public record ServerboundSwingPacket(InteractionHand hand) implements Packet {
}
