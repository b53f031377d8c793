// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** The server's plugins and their events. */
public interface PluginManager {

    /** Calls the event's handlers, by priority. */
    void callEvent(Event event);

    /** The plugin of that name, or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    /** Registers the listener's {@link org.bukkit.event.EventHandler} methods. */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
