// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plugin runs on. */
public interface Server {

    /** The server software's name. */
    String getName();

    /** The server software's version, with the game version it runs. */
    String getVersion();

    /** The API version, such as {@code 1.21.11-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    Logger getLogger();

    /** The message of the day server.properties sets. */
    String getMotd();

    UnsafeValues getUnsafe();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    int getPort();

    /** The address the server binds to; empty for every address. */
    String getIp();

    /** The online player with that id, or null. */
    Player getPlayer(UUID id);

    /** The online player with exactly that name, ignoring case, or null. */
    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** The world of that name, or null. */
    World getWorld(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    /** Whether the calling thread is the server thread. */
    boolean isPrimaryThread();

    Iterator<KeyedBossBar> getBossBars();

    PlayerProfile createPlayerProfile(UUID id, String name);

    /** The resource pack server.properties offers; empty for none. */
    String getResourcePack();

    /** The command of that name or alias a plugin declared, or null. */
    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(org.bukkit.command.CommandSender sender, String commandLine);
}
