// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.HandlerList;

/** Fired when a world is being unloaded. */
public class WorldUnloadEvent extends WorldEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public WorldUnloadEvent(World world) {
        super(world);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
