// Stand-in for Minecraft's server class net.minecraft.world.entity.PositionMoveRotation; for running MC GUI off-server.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Where an entity is, how it moves and where it looks. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
