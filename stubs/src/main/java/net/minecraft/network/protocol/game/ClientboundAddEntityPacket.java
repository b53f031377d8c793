// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundAddEntityPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** An entity appearing. */
public record ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z, float xRot, float yRot,
        EntityType type, int data, Vec3 movement, double yHeadRot) implements Packet {

    public int getId() {
        return id;
    }
}
