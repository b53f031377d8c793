// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Particles drawn somewhere; nothing of them is read here. */
public class ClientboundLevelParticlesPacket implements Packet {
}
