package ai.resourcepack.ui.framework.api;

/**
 * How a view opens. Immutable: each change gives a new instance, so {@link #DEFAULT} stays as it is.
 *
 * @param overlay whether the page is drawn over the game (transparent where it paints nothing) rather than
 *                over a blank screen
 * @param blur    how much the game behind an overlay is blurred; 0 for none
 */
public record ViewOptions(boolean overlay, double blur) {

    /** A plain view: not an overlay, nothing blurred. */
    public static final ViewOptions DEFAULT = new ViewOptions(false, 0);

    /** These options as an overlay, or not. */
    public ViewOptions overlay(boolean overlay) { return new ViewOptions(overlay, blur); }

    /** These options with this much blur behind an overlay. */
    public ViewOptions blur(double blur) { return new ViewOptions(overlay, blur); }
}
