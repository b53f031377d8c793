// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Text in the action bar. */
public record ClientboundSetActionBarTextPacket(Component text) implements Packet {
}
