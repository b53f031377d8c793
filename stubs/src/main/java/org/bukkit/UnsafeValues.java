// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit;

/** The server's internals; the server's implementation carries what is reached reflectively. */
public interface UnsafeValues {
}
