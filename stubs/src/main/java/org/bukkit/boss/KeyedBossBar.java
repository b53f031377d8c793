// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface KeyedBossBar {

    /** The players who see this bar. */
    List<Player> getPlayers();
}
