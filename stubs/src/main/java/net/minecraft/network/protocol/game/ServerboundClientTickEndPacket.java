// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundClientTickEndPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client ending a tick, sent after whatever it sent during it. */
public class ServerboundClientTickEndPacket implements Packet {
}
