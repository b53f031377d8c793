// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world of blocks and entities. */
public interface World {

    String getName();

    /** The folder the world is saved in. */
    File getWorldFolder();

    /** The lowest block height. */
    int getMinHeight();

    /** One above the highest block height. */
    int getMaxHeight();

    boolean isChunkLoaded(int x, int z);

    /** The entities whose boxes overlap the given box. */
    Collection<Entity> getNearbyEntities(BoundingBox box);

    /** The first block along the ray within the distance, or null when there is none. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
