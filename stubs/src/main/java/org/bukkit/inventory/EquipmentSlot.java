// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
