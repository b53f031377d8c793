// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.command;

/** Someone who can run commands: a player or the console. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
