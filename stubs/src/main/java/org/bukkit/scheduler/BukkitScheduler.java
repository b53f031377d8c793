// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs plugins' tasks: on the server thread at a tick, or off it. Delays and periods are in ticks.
 * A disabled plugin cannot schedule.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
