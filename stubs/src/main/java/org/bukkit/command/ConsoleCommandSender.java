// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.command;

/** The server's console. */
public interface ConsoleCommandSender extends CommandSender {
}
