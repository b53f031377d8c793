// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The one world, {@code world}: solid where y &lt; 64 (a floor) or z &lt; 0 (a wall whose face looks
 * south at z = 0), air elsewhere. Every chunk is loaded; its only entities are the online players.
 */
public final class CraftWorld implements World {

    private final CraftServer server;

    CraftWorld(CraftServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "world";
    }

    /** {@code world} in the working directory. */
    @Override
    public File getWorldFolder() {
        return new File(getName());
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    public static boolean isSolid(int x, int y, int z) {
        return y < 64 || z < 0;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> found = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this && p.getBoundingBox().overlaps(box)) found.add(p);
        }
        return found;
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        return trace(start.getX(), start.getY(), start.getZ(), direction, maxDistance);
    }

    /** The first solid block along the ray within the distance, walking the blocks the ray crosses. */
    RayTraceResult trace(double x, double y, double z, Vector direction, double maxDistance) {
        double length = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY()
                + direction.getZ() * direction.getZ());
        if (length == 0) throw new IllegalArgumentException("Direction's magnitude is 0!");
        double dx = direction.getX() / length, dy = direction.getY() / length, dz = direction.getZ() / length;
        int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
        if (isSolid(bx, by, bz)) return new RayTraceResult(new Vector(x, y, z), new CraftBlock(this, bx, by, bz), null);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = firstCrossing(x, bx, dx), ty = firstCrossing(y, by, dy), tz = firstCrossing(z, bz, dz);
        double stepX = dx == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dx);
        double stepY = dy == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dy);
        double stepZ = dz == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dz);
        while (true) {
            double t;
            BlockFace face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                bx += sx;
                tx += stepX;
                face = sx > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (ty <= tz) {
                t = ty;
                by += sy;
                ty += stepY;
                face = sy > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                t = tz;
                bz += sz;
                tz += stepZ;
                face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
            if (t > maxDistance) return null;
            if (isSolid(bx, by, bz)) {
                return new RayTraceResult(new Vector(x + dx * t, y + dy * t, z + dz * t),
                        new CraftBlock(this, bx, by, bz), face);
            }
        }
    }

    /** How far along the ray it first crosses a block boundary on one axis. */
    private static double firstCrossing(double at, int block, double d) {
        if (d > 0) return (block + 1 - at) / d;
        if (d < 0) return (at - block) / -d;
        return Double.POSITIVE_INFINITY;
    }
}
