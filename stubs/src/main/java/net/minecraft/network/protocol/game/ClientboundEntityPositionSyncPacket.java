// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionMoveRotation;

/** An entity's position set again. */
public record ClientboundEntityPositionSyncPacket(int id, PositionMoveRotation values, boolean onGround)
        implements Packet {
}
