// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.command;

import java.util.List;

/** A command, by its name, aliases, the permission it needs and its usage. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        // Unmodifiable here, and a null list or entry throws; Bukkit's getAliases gives a list
        // that can be changed.
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** The permission the command needs, or null. */
    public String getPermission() {
        return permission;
    }

    /** The usage, with {@code <command>} standing for the label typed. */
    public String getUsage() {
        return usage;
    }

    /** Runs the command for the sender; returns false when it was not run as typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
