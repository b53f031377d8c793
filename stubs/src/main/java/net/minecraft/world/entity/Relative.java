// Stand-in for Minecraft's server class net.minecraft.world.entity.Relative; for running MC GUI off-server.
package net.minecraft.world.entity;

/** The parts of a teleport taken relative to where the entity is. */
public enum Relative {
    Y_ROT,
    X_ROT
}
