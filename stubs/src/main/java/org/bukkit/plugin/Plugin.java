// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.TabExecutor;

/** A plugin, as the server sees it. */
public interface Plugin extends TabExecutor {

    /** The folder the plugin keeps its files in. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    String getName();

    Server getServer();

    boolean isEnabled();
}
