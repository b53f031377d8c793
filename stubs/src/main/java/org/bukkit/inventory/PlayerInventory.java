// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.inventory;

/** A player's own inventory. */
public interface PlayerInventory {

    /** The hotbar slot held, 0 to 8. */
    int getHeldItemSlot();

    /** Makes the player hold this hotbar slot. */
    void setHeldItemSlot(int slot);
}
