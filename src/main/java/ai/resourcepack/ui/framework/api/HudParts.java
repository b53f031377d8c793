package ai.resourcepack.ui.framework.api;

/** The parts of the HUD a view hides: true hides that part. */
public record HudParts(boolean scoreboard, boolean bossBars, boolean actionBar) {

    /** Whether any part is hidden. */
    public boolean any() { return scoreboard || bossBars || actionBar; }
}
