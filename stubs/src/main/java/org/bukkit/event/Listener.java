// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods handle events. */
public interface Listener {
}
