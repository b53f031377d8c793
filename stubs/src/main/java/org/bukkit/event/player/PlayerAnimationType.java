// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    ARM_SWING
}
