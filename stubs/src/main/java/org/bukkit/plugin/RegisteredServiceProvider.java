// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin;

/** A provider of a service, as a plugin registered it. */
public class RegisteredServiceProvider<T> {

    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    /**
     * No service class, unlike Bukkit.
     */
    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    public ServicePriority getPriority() {
        return priority;
    }
}
