// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.scoreboard;

/** A scoreboard; the server's implementation carries what is reached reflectively. */
public interface Scoreboard {
}
