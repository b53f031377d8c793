// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    /** Stops the task from running again. */
    void cancel();
}
