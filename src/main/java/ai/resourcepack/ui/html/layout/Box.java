package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.res.Picture;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * One node in the layout tree. {@code x,y,w,h} is the border box once layout
 * has run. The geometry fields ({@code m,b,p}) follow CSS box-model
 * terminology: margin/border/padding, indexed {@code [top,right,bottom,left]}.
 *
 * <p>A box is either a <i>block-level</i> box whose content is laid out by one
 * of the block/flex/grid/table algorithms, or an <i>inline-level</i> box whose
 * content is text (or replaced content sitting on the text baseline).
 */
public final class Box {
    /** How a box lays out its children. */
    public enum Inner { FLOW, FLEX, GRID, TABLE, ROW_GROUP, ROW, CELL, REPLACED, TEXT, BREAK }

    public final Element element;     // null for anonymous boxes
    /** The style used to lay this box out. */
    public Style style;
    public Box parent;
    public final List<Box> children = new ArrayList<>();

    public boolean blockLevel;
    public Inner inner = Inner.FLOW;

    /** If non-null, this is a generated ::pseudo box with {@link #text}/{@link #picture}. */
    public String pseudo;
    /** The element this box was generated for (equals {@link #element} except for ::before/::after). */
    public Element owner;

    public String text;                 // TEXT boxes
    public Picture picture;             // REPLACED boxes
    public String svgSource;
    public String control;              // REPLACED form controls: input,button,progress,meter...
    /** Text content of a form control. */
    public String controlText;
    public boolean controlPlaceholder;
    /**
     * NaN means the control has no numeric value.
     */
    public double controlValue = Double.NaN;

    public double x, y, w, h;
    public final double[] m = new double[4];   // margins   top,right,bottom,left
    public final double[] b = new double[4];   // borders
    public final double[] p = new double[4];   // padding
    /** Offset of the first/last baseline from this box's top, NaN if none. */
    public double baseline = Double.NaN, lastBaseline = Double.NaN;

    /** Populated for block containers that established an inline formatting context. */
    public List<Line> lines;

    /** Per-CSS-fragment border-box rectangles (several when block children split the box). */
    public List<Fragment> fragments;
    /** Static position for out-of-flow boxes. */
    public double staticX, staticY;
    /** Marker text, or null when absent. */
    public String marker;
    /** Style of the marker. */
    public Style markerStyle;

    public boolean fixed; // position:fixed (positioned against the viewport)
    /** Sizes this box was last laid out with. */
    double[] laidOutWith;
    /** Lowest/rightmost painted extent of this box's descendants. */
    public double overflowBottom, overflowRight;
    public boolean atomic;             // replaced/inline-block/flex item as inline

    public Box(Element element, Style style) {
        this.element = element;
        this.style = style;
        // Every box starts owned by its own element; the owner only differs if it is reassigned
        // later.
        this.owner = element;
    }

    public boolean isInline() {
        // Atomic inlines such as inline-blocks and replaced boxes are excluded, so this only holds
        // for plain inline flow boxes.
        return !blockLevel && inner == Inner.FLOW && !atomic;
    }

    public boolean isText() {
        return inner == Inner.TEXT;
    }

    // ---- box model helpers (available after width resolution) ----

    public double contentX() {
        // Relative to this box's own border-box origin, not absolute; add x for page coordinates.
        // Example: border-left 1 and padding-left 4 give 5.
        return b[3] + p[3];
    }

    public double contentY() {
        return b[0] + p[0];
    }

    public double contentW() {
        // Clamped at zero, so borders and padding wider than w give an empty content box. Example:
        // w 10, borders 2+2, padding 4+4 gives 0, not -2.
        return Math.max(0, w - b[1] - b[3] - p[1] - p[3]);
    }

    public double contentH() {
        return Math.max(0, h - b[0] - b[2] - p[0] - p[2]);
    }

    public double outerW() {
        // Margins may be negative, so the outer size can be smaller than w.
        return w + m[1] + m[3];
    }

    public double outerH() {
        return h + m[0] + m[2];
    }

    /** The box does not participate in flow (positioned elsewhere). */
    public boolean isOutOfFlow() {
        // TEXT boxes are always in flow, even when their style would be out of flow.
        return inner != Inner.TEXT && style.isOutOfFlow();
    }

    /** Border-box rectangle of one CSS fragment of a box split into several rectangles. */
    public static final class Fragment {
        public double x, y, w, h;
        public boolean first, last;
    }

    /** An inline-formatting line inside a block container. */
    public static final class Line {
        public double x, y, w, h;
        public double baseline;   // y of baseline within the line box
        public final List<Item> items = new ArrayList<>();
    }

    /** A positioned inline fragment (a slice of a text node, or a replaced box). */
    public static final class Item {
        public Box box;           // replaced atomic inline, or null
        public String text;       // text fragment, or null
        public Font font;
        public double x, w;
        /**
         * Absolute y of the baseline this fragment sits on.
         */
        public double baselineY;
        public Style style;
        public double spacing;    // extra advance after this item (justification)
    }

    @Override
    public String toString() {
        // Coordinates are truncated to int and only used for display.
        return (element != null ? element.normalName() : isText() ? "#text" : "anon")
                + (pseudo != null ? "::" + pseudo : "") + "[" + inner + (blockLevel ? " block" : " inline") + " "
                + (int) x + "," + (int) y + " " + (int) w + "x" + (int) h + "]";
    }
}
