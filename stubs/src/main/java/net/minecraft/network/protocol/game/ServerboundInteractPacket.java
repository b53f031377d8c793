// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundInteractPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client's player using an entity. */
public record ServerboundInteractPacket(int entityId, InteractionHand hand) implements Packet {
}
