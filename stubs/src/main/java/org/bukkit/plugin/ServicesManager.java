// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin;

import java.util.Collection;

/** Services plugins offer one another. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The providers of a service, highest priority first. */
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
}
