/*
 * Carries the player, the page name and the close reason to Bukkit listeners when a page closes;
 * unlike the click event it cannot be cancelled and holds no screen.
 */
package ai.resourcepack.ui.event;

import ai.resourcepack.ui.framework.api.CloseReason;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a page closes. */
public final class PageCloseEvent extends Event {

    /**
     * One handler list shared by every instance; Bukkit finds it through the static
     * getHandlerList, so both accessors must return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String page;
    private final CloseReason reason;

    public PageCloseEvent(Player player, String page, CloseReason reason) {
        this.player = player;
        this.page = page;
        this.reason = reason;
    }

    /** The player the page was on. */
    public Player getPlayer() { return player; }

    /** The page's name. */
    public String getPage() { return page; }

    /** Why the page closed. */
    public CloseReason getReason() { return reason; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
