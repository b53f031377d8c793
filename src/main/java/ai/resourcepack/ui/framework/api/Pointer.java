package ai.resourcepack.ui.framework.api;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A view's pointer shape: one character of the pack's pointer font. The built-in shapes are drawn from their
 * 16x16 art; custom cursors are pictures the server loads from its cursors folder, one glyph each.
 */
public final class Pointer {

    public static final Pointer ARROW = new Pointer("arrow", 0xE000, null,
            "X...............",
            "XX..............",
            "XoX.............",
            "XooX............",
            "XoooX...........",
            "XooooX..........",
            "XoooooX.........",
            "XooooooX........",
            "XoooooooX.......",
            "XooooooooX......",
            "XooooXXXXX......",
            "XooXooX.........",
            "XoX.XooX........",
            "XX..XooX........",
            "X....XooX.......",
            "......XX........");

    public static final Pointer HAND = new Pointer("hand", 0xE001, null,
            ".....XX.........",
            "....XooX........",
            "....XooX........",
            "....XooX........",
            "....XooXXX......",
            "....XooXooXXX...",
            "....XooXooXooXX.",
            ".XX.XooXooXooXoX",
            "XooXXooooooooooX",
            "XoooXooooooooooX",
            ".XoooooooooooooX",
            "..XooooooooooooX",
            "..XoooooooooooX.",
            "...XooooooooooX.",
            "....XooooooooX..",
            "....XXXXXXXXXX..");

    private static final Pointer[] BUILT_IN = {ARROW, HAND};

    /** The most custom cursors the pack holds. */
    static final int MOST_CUSTOM = 64;
    /** The first custom cursor's glyph; each one loaded takes the next. */
    private static final int FIRST_CUSTOM = 0xE100;
    /** The custom cursors by name, in the order loaded. */
    private static final Map<String, Pointer> CUSTOM = new LinkedHashMap<>();

    /** A built-in shape's name, or the custom cursor's file name without {@code .png}. */
    public final String name;
    /** Its character in the pointer font. */
    public final int glyph;
    /** A built-in shape's picture, 16 rows of 16: X is black, o is white, anything else clear. Null for a custom. */
    public final String[] art;
    private final BufferedImage image;

    private Pointer(String name, int glyph, BufferedImage image, String... art) {
        this.name = name;
        this.glyph = glyph;
        this.image = image;
        this.art = image == null ? art : null;
    }

    /** The built-in shapes, in glyph order. */
    public static Pointer[] values() { return BUILT_IN.clone(); }

    /** The custom cursors loaded so far. */
    public static synchronized Iterable<Pointer> customs() { return List.copyOf(CUSTOM.values()); }

    /** The custom cursor of that name, or null. */
    public static synchronized Pointer custom(String name) { return CUSTOM.get(name); }

    /**
     * Loads a custom cursor from an ARGB picture; one loaded again under the same name keeps its glyph. Null
     * when the picture is under 8 pixels tall (the font draws it from 7 above the line), or the pack already
     * holds {@value #MOST_CUSTOM}.
     */
    public static synchronized Pointer load(String name, BufferedImage argb) {
        Pointer had = CUSTOM.get(name);
        if (argb.getHeight() <= 7 || had == null && CUSTOM.size() >= MOST_CUSTOM) return null;
        Pointer p = new Pointer(name, had != null ? had.glyph : FIRST_CUSTOM + CUSTOM.size(), argb);
        CUSTOM.put(name, p);
        return p;
    }

    /** Its height in pixels. */
    public int height() { return image != null ? image.getHeight() : art.length; }

    /** A custom cursor's picture; null for a built-in shape. */
    public BufferedImage image() { return image; }

    @Override
    public String toString() { return name; }
}
