// Stand-in for Minecraft's server class net.minecraft.network.Connection; for running MC GUI off-server.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/**
 * The server's end of a player's connection, and the last handler of its pipeline, named
 * {@code packet_handler}: packets from the client go to the listener, packets for the client are
 * written as they are.
 */
public class Connection extends SimpleChannelInboundHandler<Packet> {

    private volatile Channel channel;
    private final CompletableFuture<Channel> active = new CompletableFuture<>();
    private volatile Consumer<Packet> listener = packet -> { };

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        channel = ctx.channel();
        active.complete(channel);
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        listener.accept(packet);
    }

    /** Waits until the connection is up. */
    public void awaitActive() {
        active.join();
    }

    /** Who hears the packets the client sends; until one is set they are dropped. */
    public void setListener(Consumer<Packet> listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        Channel c = channel;
        return c != null && c.isOpen();
    }

    /** Writes a packet for the client; {@code sent}, if any, hears whether it went. */
    public void send(Packet packet, ChannelFutureListener sent) {
        ChannelFuture written = channel.writeAndFlush(packet);
        if (sent != null) written.addListener(sent);
    }
}
