// Stand-in for Minecraft's server class net.minecraft.server.network.ServerCommonPacketListenerImpl; for running MC GUI off-server.
package net.minecraft.server.network;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The server's side of a connection, in any phase after login. */
public abstract class ServerCommonPacketListenerImpl {

    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    public void send(Packet packet) {
        send(packet, null);
    }

    public void send(Packet packet, ChannelFutureListener listener) {
        connection.send(packet, listener);
    }
}
