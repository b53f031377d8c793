// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A section kept in memory, under a root that may hold defaults. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private final String name;
    /** Meaningful on the root only. */
    protected ConfigurationSection defaults;

    /** A root section. */
    protected MemorySection() {
        this.root = this;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
        this.name = name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                for (String below : section.getKeys(true)) keys.add(key + "." + below);
            }
        });
        return keys;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        String rest = path;
        for (int dot; (dot = rest.indexOf('.')) >= 0; rest = rest.substring(dot + 1)) {
            if (!(section.map.get(rest.substring(0, dot)) instanceof MemorySection child)) return def;
            section = child;
        }
        Object value = section.map.get(rest);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the empty key here, where Bukkit's set throws
        // IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        // The parent sections are made even when value is null, replacing any non-section value in
        // their way; Bukkit's set returns without creating anything in that case.
        MemorySection section = dot < 0 ? this : (MemorySection) createSection(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) section.map.remove(key);
        else section.map.put(key, value);
    }

    /** The section at the path, made where missing; a value in the way is replaced. */
    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        for (String key : path.split("\\.")) {
            MemorySection at = section;
            // A section already at the last key is kept with its contents here, whereas Bukkit's
            // createSection puts a new empty section there.
            section = at.map.get(key) instanceof MemorySection child ? child : new MemorySection(at, key);
            at.map.put(key, section);
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection section ? section : null;
        // Only in the defaults: an empty section here, whose values fall back on those defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.defaults;
        if (defaults == null) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }
}
