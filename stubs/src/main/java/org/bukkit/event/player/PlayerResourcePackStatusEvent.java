// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired when a player's client reports what became of a resource pack it was sent. */
public class PlayerResourcePackStatusEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID id;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player who, UUID id, Status status) {
        super(who);
        this.id = id;
        this.status = status;
    }

    /** The id the pack was sent with. */
    public UUID getID() {
        return id;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED
    }
}
