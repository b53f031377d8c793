package ai.resourcepack.ui.event;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player clicks an element on a page. */
public final class PageClickEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, which must return the same list as
     * getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String page;
    private final String screen;
    private final String tag;
    private final String text;
    private final Map<String, String> attributes;
    private final Map<String, String> values;
    /**
     * Set by listeners; starts false.
     */
    private boolean cancelled;

    public PageClickEvent(Player player, String page, String screen, String tag, Map<String, String> attributes,
                          String text, Map<String, String> values) {
        this.player = player;
        this.page = page;
        this.screen = screen;
        this.tag = tag;
        // An unmodifiable snapshot, so later changes to the caller's map are not seen and
        // listeners cannot edit it. Map.copyOf throws on a null map, key or value.
        this.attributes = Map.copyOf(attributes);
        this.text = text;
        // Same snapshot rule as the attributes: an empty map for no form values, never null.
        this.values = Map.copyOf(values);
    }

    /** The clicking player. */
    public Player getPlayer() { return player; }

    /** The page's name. */
    public String getPage() { return page; }

    /** The screen the page was shown on. */
    public String getScreen() { return screen; }

    /** The {@code data-event} the clicked element carries. */
    public String getEvent() { return attributes.get("data-event"); }

    /** The tag of the clicked element. */
    public String getTag() { return tag; }

    /** The {@code id} of the clicked element. */
    public String getId() { return attributes.get("id"); }

    /** One attribute of the clicked element, if it carries it. */
    public String getAttribute(String name) { return attributes.get(name); }

    /** All attributes of the clicked element. */
    public Map<String, String> getAttributes() { return attributes; }

    /** The clicked element's text. */
    public String getText() { return text; }

    /** The submitted form values. */
    public Map<String, String> getValues() { return values; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
