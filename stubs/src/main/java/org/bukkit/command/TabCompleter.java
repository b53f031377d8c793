// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.command;

import java.util.List;

/** Suggests the next word of a command. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
