// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundUseItemPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** The client's player using the held item: a right click at nothing within reach. */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet {
}
