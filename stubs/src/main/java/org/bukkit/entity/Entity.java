// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

/** Something in a world that is not a block. */
public interface Entity {

    /** The id the entity has on the wire. */
    int getEntityId();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    /** Copies this entity's location into {@code loc} and returns it. */
    Location getLocation(Location loc);

    /** Whether the entity is still alive and in its world. */
    boolean isValid();

    /** Whether players see the entity unless a plugin hides it. */
    boolean isVisibleByDefault();

    BoundingBox getBoundingBox();
}
