// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plugin's plugin.yml: its name, version, main class, commands and permissions. */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    /** Reads a plugin.yml; throws IllegalArgumentException when name, version or main is missing. */
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (!(loaded instanceof Map<?, ?> yml)) throw new IllegalArgumentException("plugin.yml is not a map");
        name = required(yml, "name");
        version = required(yml, "version");
        main = required(yml, "main");
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, details) -> {
                Map<String, Object> map = new LinkedHashMap<>();
                if (details instanceof Map<?, ?> d) d.forEach((k, v) -> map.put(String.valueOf(k), v));
                commands.put(String.valueOf(command), map);
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, details) -> {
                Object given = details instanceof Map<?, ?> d ? d.get("default") : null;
                PermissionDefault value = given == null ? null : PermissionDefault.getByName(String.valueOf(given));
                permissions.add(new Permission(String.valueOf(permission),
                        value == null ? PermissionDefault.OP : value));
            });
        }
    }

    private static String required(Map<?, ?> yml, String key) {
        Object value = yml.get(key);
        if (value == null) throw new IllegalArgumentException(key + " is not defined");
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The plugin's main class, by its full name. */
    public String getMain() {
        return main;
    }

    /** The name and version, as the server names the plugin in its log. */
    public String getFullName() {
        return name + " v" + version;
    }

    /** Each command's details (aliases, permission, usage ...), by command name. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
