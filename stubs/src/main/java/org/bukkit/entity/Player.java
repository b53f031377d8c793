// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;

/** A player who is online. */
public interface Player extends Entity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    @Override
    UUID getUniqueId();

    /** The name shown for the player in chat, which may carry colour codes. */
    String getDisplayName();

    /** Where the player's eyes are, looking the way the player looks. */
    Location getEyeLocation();

    double getHealth();

    /** The experience level. */
    int getLevel();

    GameMode getGameMode();

    /** The round trip to the player's client, in milliseconds. */
    int getPing();

    Scoreboard getScoreboard();

    /** The first solid block the player looks at within the distance, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** The first solid block along the player's look within the distance, or null. */
    RayTraceResult rayTraceBlocks(double maxDistance);

    /** Whether no plugin hides the entity from this player. */
    boolean canSee(Entity entity);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    PlayerInventory getInventory();

    /** Sends the player's inventory to their client again. */
    void updateInventory();

    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);

    /** Sends the client a resource pack to add to those it has. */
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    /** Spigot's side of the player. */
    Spigot spigot();

    /** What Spigot adds to a player: messages as chat components. */
    abstract class Spigot {

        /** Shows the component where the position says: the chat, or the action bar. */
        public abstract void sendMessage(ChatMessageType position, BaseComponent component);
    }
}
