package ai.resourcepack.ui.framework.api;

/** A key a player presses while a view is open: the movement keys, a few others, and the hotbar keys. */
public enum Key {
    UP, DOWN, LEFT, RIGHT, JUMP, SPRINT, SWAP_HANDS, DROP,
    HOTBAR_1(0), HOTBAR_2(1), HOTBAR_3(2), HOTBAR_4(3), HOTBAR_5(4),
    HOTBAR_6(5), HOTBAR_7(6), HOTBAR_8(7), HOTBAR_9(8);

    private final int slot;

    Key() { this(-1); }

    Key(int slot) { this.slot = slot; }

    /** The hotbar slot of a hotbar key, 0 to 8; -1 for the other keys. */
    public int slot() { return slot; }
}
