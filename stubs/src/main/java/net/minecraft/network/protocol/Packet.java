// Stand-in for Minecraft's server class net.minecraft.network.protocol.Packet; for running MC GUI off-server.
package net.minecraft.network.protocol;

/** Something sent over a connection; here packets travel as objects, never as bytes. */
public interface Packet {
}
