// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.block;

import org.bukkit.Location;

/** One block of a world. */
public interface Block {

    /** The block next to this one on the given side. */
    Block getRelative(BlockFace face);

    /** The block's corner with the smallest coordinates. */
    Location getLocation();
}
