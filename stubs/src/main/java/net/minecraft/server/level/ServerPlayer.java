// Stand-in for Minecraft's server class net.minecraft.server.level.ServerPlayer; for running MC GUI off-server.
package net.minecraft.server.level;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.local.LocalAddress;
import io.netty.channel.local.LocalChannel;
import io.netty.channel.local.LocalServerChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.ScheduledFuture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket.Action;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.game.ClientboundMapItemDataPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundClientTickEndPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData.MapPatch;

/**
 * A player on the server, with their connection: a Netty channel pair on the local transport, the
 * server's end ending in {@code packet_handler}, the other end the player's stand-in client.
 */
public class ServerPlayer extends Player {

    /** The event loops of every connection, both ends. */
    private static final EventLoopGroup NETWORK =
            new DefaultEventLoopGroup(0, new DefaultThreadFactory("Netty Local Server IO", true));

    private final UUID id;
    private final String name;
    public volatile ServerGamePacketListenerImpl connection;
    /** Whether the client declines every resource pack it is offered. */
    public volatile boolean declinePacks;
    private Channel server;
    private Channel client;
    /** The pictures the client holds, by map id: 128 x 128 colour ids, row by row. */
    private final Map<Integer, byte[]> maps = new ConcurrentHashMap<>();
    /** The text the client's action bar shows. */
    private volatile String actionBar = "";

    public ServerPlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUUID() {
        return id;
    }

    /** Opens the player's connection and starts their client. */
    public void connect() {
        Connection net = new Connection();
        server = new ServerBootstrap().group(NETWORK).channel(LocalServerChannel.class)
                .childHandler(new ChannelInitializer<LocalChannel>() {
                    @Override
                    protected void initChannel(LocalChannel channel) {
                        channel.pipeline().addLast("packet_handler", net);
                    }
                }).bind(LocalAddress.ANY).syncUninterruptibly().channel();
        client = new Bootstrap().group(NETWORK).channel(LocalChannel.class).handler(new Client())
                .connect(server.localAddress()).syncUninterruptibly().channel();
        net.awaitActive();
        connection = new ServerGamePacketListenerImpl(net, this);
    }

    /** Closes the player's connection. */
    public void disconnect() {
        if (client != null) client.close().syncUninterruptibly();
        if (server != null) server.close().syncUninterruptibly();
    }

    /**
     * Makes the client send a packet: {@code swing} (the main arm), {@code use} (the item in the
     * main hand), {@code slot} (the hotbar slot held, an int), {@code rotate} (yaw and pitch),
     * {@code swap} (the hands), {@code drop} (the item held) or {@code input} (the movement keys held).
     */
    public void clientSends(String kind, Object... args) {
        client.writeAndFlush(switch (kind) {
            case "swing" -> new ServerboundSwingPacket(InteractionHand.MAIN_HAND);
            case "use" -> new ServerboundUseItemPacket(InteractionHand.MAIN_HAND);
            case "slot" -> new ServerboundSetCarriedItemPacket(((Number) args[0]).intValue());
            case "rotate" -> new ServerboundMovePlayerPacket(((Number) args[0]).floatValue(),
                    ((Number) args[1]).floatValue(), true);
            case "swap" -> new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND);
            case "drop" -> new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.DROP_ITEM);
            case "input" -> new ServerboundPlayerInputPacket((Input) args[0]);
            default -> throw new IllegalArgumentException(name + "'s client sends no " + kind);
        });
    }

    /** The picture the client holds for a map, as 128 x 128 colour ids; null for a map it was never sent. */
    public byte[] mapColors(int mapId) {
        byte[] picture = maps.get(mapId);
        if (picture == null) return null;
        synchronized (picture) {
            return picture.clone();
        }
    }

    /** The text the client's action bar shows; empty when it shows none. */
    public String actionBar() {
        return actionBar;
    }

    /** Writes each map picture the client holds as {@code <map id>.png}, in the maps' colours. */
    public void writeMaps(Path folder) {
        try {
            Files.createDirectories(folder);
            for (int mapId : maps.keySet()) {
                byte[] ids = mapColors(mapId);
                BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < ids.length; i++)
                    image.setRGB(i % 128, i / 128, MapColor.getColorFromPackedId(ids[i]));
                ImageIO.write(image, "png", folder.resolve(mapId + ".png").toFile());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Paints a patch into the client's picture of a map. */
    private void paint(int mapId, MapPatch patch) {
        byte[] picture = maps.computeIfAbsent(mapId, m -> new byte[128 * 128]);
        synchronized (picture) {
            for (int row = 0; row < patch.height(); row++)
                System.arraycopy(patch.mapColors(), row * patch.width(), picture,
                        (patch.startY() + row) * 128 + patch.startX(), patch.width());
        }
    }

    /**
     * The player's client: it ends a tick 20 times a second, answers pings and teleports, accepts
     * and loads (or declines) the resource packs it is offered, keeps the map pictures it is sent and
     * shows the action bar it is sent, printing it.
     */
    private final class Client extends ChannelInboundHandlerAdapter {

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ScheduledFuture<?> ticks = ctx.executor().scheduleAtFixedRate(
                    () -> ctx.writeAndFlush(new ServerboundClientTickEndPacket()), 50, 50, TimeUnit.MILLISECONDS);
            ctx.channel().closeFuture().addListener(closed -> ticks.cancel(false));
            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof BundlePacket bundle) {
                for (Packet p : bundle.subPackets()) channelRead(ctx, p);
            } else if (msg instanceof ClientboundPingPacket ping) {
                ctx.writeAndFlush(new ServerboundPongPacket(ping.getId()));
            } else if (msg instanceof ClientboundPlayerPositionPacket teleport) {
                ctx.writeAndFlush(new ServerboundAcceptTeleportationPacket(teleport.id()));
            } else if (msg instanceof ClientboundResourcePackPushPacket push) {
                for (Action a : declinePacks ? List.of(Action.DECLINED)
                        : List.of(Action.ACCEPTED, Action.DOWNLOADED, Action.SUCCESSFULLY_LOADED))
                    ctx.writeAndFlush(new ServerboundResourcePackPacket(push.id(), a));
            } else if (msg instanceof ClientboundMapItemDataPacket map) {
                map.colorPatch().ifPresent(patch -> paint(map.mapId().id(), patch));
            } else if (msg instanceof ClientboundSetActionBarTextPacket bar) {
                showBar(bar.text());
            } else if (msg instanceof ClientboundSystemChatPacket chat && chat.overlay()) {
                showBar(chat.content());
            }
        }

        private void showBar(Component text) {
            actionBar = text.getString();
            if (!actionBar.isEmpty()) System.out.println("[bar to " + name + "] " + actionBar);
        }
    }
}
