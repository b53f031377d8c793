// Stand-in for Minecraft's server class net.minecraft.world.phys.Vec3; for running MC GUI off-server.
package net.minecraft.world.phys;

/** A point or a motion. */
public record Vec3(double x, double y, double z) {

    public static final Vec3 ZERO = new Vec3(0, 0, 0);
}
