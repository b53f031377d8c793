// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.permissions;

/** A permission a plugin declares, with who has it by default. */
public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
