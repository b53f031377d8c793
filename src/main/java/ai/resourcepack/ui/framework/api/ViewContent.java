package ai.resourcepack.ui.framework.api;

/** What a view shows, and what it does with its player's pointer, clicks, scrolls and keys. Pixels are canvas pixels. */
public interface ViewContent {

    /** The canvas to show, or null while there is nothing to show. */
    Canvas canvas();

    /** The pointer moved to this pixel. */
    void pointer(View view, int x, int y);

    /** The player clicked at this pixel. */
    void click(View view, int x, int y, Click click);

    /** The player scrolled at this pixel, by this many notches (negative is up). */
    default void scroll(View view, int x, int y, int notches) {}

    /** The player pressed ({@code down}) or let go of a key. */
    default void key(View view, Key key, boolean down) {}

    /** The view closed. */
    default void closed(View view, CloseReason reason) {}
}
