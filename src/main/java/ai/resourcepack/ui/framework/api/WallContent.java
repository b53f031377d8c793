package ai.resourcepack.ui.framework.api;

import org.bukkit.entity.Player;

/** What a wall shows, and what it does with its viewers' looks, clicks and scrolls. Pixels are canvas pixels. */
public interface WallContent {

    /** The canvas this viewer sees, or null for nothing. Asked every tick. */
    Canvas canvas(Player viewer);

    /** The viewer looks at this pixel. */
    void look(Player viewer, int x, int y);

    /** The viewer no longer looks at the wall. */
    void lookAway(Player viewer);

    /** The viewer clicked this pixel. */
    void click(Player viewer, int x, int y, Click click);

    /** The viewer scrolled the hotbar while looking at this pixel; true keeps the hotbar where it was. */
    default boolean scroll(Player viewer, int x, int y, int notches) { return false; }

    /** The viewer went out of range or quit, or the wall was removed. */
    default void left(Player viewer) {}
}
