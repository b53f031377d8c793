// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** An entity teleported. */
public record ClientboundTeleportEntityPacket(int id, PositionMoveRotation change, Set<Relative> relatives,
        boolean onGround) implements Packet {
}
