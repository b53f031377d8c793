// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.permissions;

/** Who has a permission nobody was given or denied. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** The default a plugin.yml names: true, false, op or not op; null for anything else. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(java.util.Locale.ROOT).replace(" ", "").replace("_", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "notop", "!op", "notoperator" -> NOT_OP;
            default -> null;
        };
    }
}
