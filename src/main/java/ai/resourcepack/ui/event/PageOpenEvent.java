package ai.resourcepack.ui.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a page opens for a player. */
public final class PageOpenEvent extends Event {

    /**
     * The static list and getHandlerList are what Bukkit uses to register listeners for this
     * event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String page;
    private final String screen;

    /**
     * A null screen marks a full-screen page; isFullscreen depends on that rule. Not Cancellable,
     * so listeners cannot stop the open.
     */
    public PageOpenEvent(Player player, String page, String screen) {
        this.player = player;
        this.page = page;
        this.screen = screen;
    }

    /** The player the page opened for. */
    public Player getPlayer() { return player; }

    /** The page's name. */
    public String getPage() { return page; }

    /** The screen the page fills, or null when it takes the whole one. */
    public String getScreen() { return screen; }

    /** Whether the page takes the whole screen. */
    public boolean isFullscreen() { return screen == null; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
