// Stand-in for Minecraft's server class net.minecraft.network.ConnectionProtocol; for running MC GUI off-server.
package net.minecraft.network;

/** The protocol phases of a connection; only the play phase is used here. */
public enum ConnectionProtocol {
    /**
     * Minecraft's also has handshaking, status, login and configuration phases.
     */
    PLAY
}
