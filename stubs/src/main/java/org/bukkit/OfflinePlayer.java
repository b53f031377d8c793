// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.profile.PlayerProfile;

/** A player who may or may not be online. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** Whether the player is a server operator. */
    boolean isOp();

    PlayerProfile getPlayerProfile();
}
