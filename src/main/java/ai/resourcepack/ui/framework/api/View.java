package ai.resourcepack.ui.framework.api;

import org.bukkit.entity.Player;

/** A view open over a player's whole screen. */
public interface View {

    /** Its player; null once the player is gone. */
    Player player();

    ViewContent content();

    /** Where the pointer is, in canvas pixels. */
    int pointerX();

    int pointerY();

    /** Whether the player sees the view yet. */
    boolean shown();

    /** Whether it is still open. */
    boolean open();

    /** The hover layers, or null when this view has none. */
    HoverLayers layers();

    /** The pointer's shape. */
    Pointer pointer();

    void pointer(Pointer shape);

    /** Moves the held hotbar slot here, away from the number keys the page uses. */
    void restSlot(int slot);

    /** Closes it; the content hears {@link ViewContent#closed}. */
    void close();
}
