// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.configuration;

import java.util.Set;

/**
 * A section of a configuration: values by key, where a key with dots is a path through nested
 * sections. The one-argument getters fall back on the configuration's defaults.
 */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, the paths of everything below it too. */
    Set<String> getKeys(boolean deep);

    /** This section's own key; empty for the root. */
    String getName();

    Object get(String path);

    Object get(String path, Object def);

    /** Sets a value, making the sections on the way; null removes it. */
    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path, double def);

    /** The section at the path, or null when there is none. */
    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);
}
