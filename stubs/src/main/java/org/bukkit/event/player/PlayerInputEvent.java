// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.event.player;

import org.bukkit.Input;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired when the movement keys a player's client holds change. */
public class PlayerInputEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Input input;

    public PlayerInputEvent(Player who, Input input) {
        super(who);
        this.input = input;
    }

    /** The keys held now. */
    public Input getInput() {
        return input;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
