// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundPlayerInputPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Input;

/** The movement keys the client's player holds, sent when they change. */
public record ServerboundPlayerInputPacket(Input input) implements Packet {
}
