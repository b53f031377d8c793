// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.command;

/** Runs a command and suggests its words. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
