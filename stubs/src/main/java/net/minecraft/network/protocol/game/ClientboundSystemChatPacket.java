// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSystemChatPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message, in the chat or, as an overlay, in the action bar. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet {
}
