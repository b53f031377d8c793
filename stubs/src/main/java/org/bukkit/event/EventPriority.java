// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event;

/** The order handlers are called in: lowest first, monitor last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
