// Stand-in for Minecraft's server class net.minecraft.server.network.ServerGamePacketListenerImpl; for running MC GUI off-server.
package net.minecraft.server.network;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundResourcePackPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/** The server's side of a player's connection while they play. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {

    private final ServerPlayer player;
    private final AtomicInteger teleports = new AtomicInteger();

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
        connection.setListener(this::handle);
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    /** Tells the client where its player now is; the client accepts the teleport by its id. */
    public void teleport(PositionMoveRotation change, Set<Relative> relatives) {
        send(new ClientboundPlayerPositionPacket(teleports.incrementAndGet(), change, relatives));
    }

    /**
     * A packet from the client. What it says of a resource pack is fired, on the server thread, as
     * Bukkit's status event; nothing else is acted on here.
     */
    private void handle(Packet packet) {
        if (!(packet instanceof ServerboundResourcePackPacket answer)) return;
        ((CraftServer) Bukkit.getServer()).getServer().execute(() -> {
            org.bukkit.entity.Player who = Bukkit.getPlayer(player.getUUID());
            if (who != null) Bukkit.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(who,
                    answer.id(), PlayerResourcePackStatusEvent.Status.valueOf(answer.action().name())));
        });
    }
}
