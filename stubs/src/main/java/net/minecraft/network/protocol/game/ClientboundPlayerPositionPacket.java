// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** The client's own player teleported; the client accepts it by its id. */
public record ClientboundPlayerPositionPacket(int id, PositionMoveRotation change, Set<Relative> relatives)
        implements Packet {
}
