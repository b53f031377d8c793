package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.text.TextShaper;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Layout context and the block-flow entry point: given a fully styled tree it
 * resolves each {@link Box}'s margins, padding and borders and assigns its
 * border-box geometry.
 *
 * <p>An explicit width is used as-is, otherwise block-level boxes fill their
 * containing block and shrink-to-fit boxes (floats, out-of-flow boxes, atomic
 * inlines, tables) take the max-content size clamped between the min-content
 * size and the available width. Vertical margin collapsing, relative offsets,
 * out-of-flow positioning and {@code aspect-ratio} complete the flow algorithm.
 */
public final class Layout {

    final TextShaper shaper;
    final double vw, vh;
    final RenderBudget budget;
    final InlineLayout inline;
    final FlexLayout flex;
    final GridLayout grid;

    final TableLayout table;
    private final Map<Box, Set<Box>> pending = new IdentityHashMap<>();
    private final Map<Box, double[]> intrinsic = new IdentityHashMap<>();
    Box root;

    public Layout(TextShaper shaper, double viewportWidth, double viewportHeight, RenderBudget budget) {
        this.shaper = shaper;
        this.vw = viewportWidth;
        this.vh = viewportHeight;
        this.budget = budget;
        this.inline = new InlineLayout(this);
        this.flex = new FlexLayout(this);
        this.grid = new GridLayout(this);
        this.table = new TableLayout(this);
    }

    /**
     * Lays out the root and returns the overflow height of the page, which is
     * at least the viewport height.
     */
    public double run(Box rootBox) {
        this.root = rootBox;
        layout(root, vw, vh, Double.NaN, Double.NaN);
        // layout sizes a box but leaves placement to its parent; the root has none, so it is
        // offset by its own top and left margins here.
        root.x = root.m[3];
        root.y = root.m[0];
        // Root-level out-of-flow boxes wait until the root has its final position, because
        // viewport placement measures from root.x and root.y.
        positionAbsolutes(root);
        // The page never reports less than one viewport of height.
        double bottom = Math.max(vh, extent(root, root.x, root.y));
        root.overflowBottom = bottom;
        return bottom;
    }

    /**
     * Resolves a box's edge offsets (margins, padding, border) against the width
     * of its containing block.
     *
     * @param box   the box to resolve
     * @param cbW   containing-block width percentages resolve against
     */
    void edges(Box box, double cbW) {
        Style s = box.style;
        for (int i = 0; i < 4; i++) {
            // A null margin means auto; it counts as 0 here, and horizontalPosition or absolute
            // handle the auto case later.
            box.m[i] = s.margin[i] == null ? 0 : s.margin[i].of(cbW);
            box.p[i] = Math.max(0, s.padding[i].of(cbW));
            box.b[i] = s.borderWidth[i];
        }
        // Text leaves never carry edges, whatever their style says.
        if (box.inner == Box.Inner.TEXT) { for (int i=0;i<4;i++) box.m[i]=box.p[i]=box.b[i]=0; }
    }

    /**
     * Returns the box's horizontal padding plus border thickness.
     */
    double hEdges(Box box) { return box.b[1] + box.b[3] + box.p[1] + box.p[3]; }

    /**
     * Returns the box's vertical padding plus border thickness.
     */
    double vEdges(Box box) { return box.b[0] + box.b[2] + box.p[0] + box.p[2]; }

    /**
     * Returns the specified border-box width according to CSS sizing modes.
     *
     * <p>{@code box-sizing} normalization happens here: {@code content-box}
     * specified dimensions get padding and border added, while {@code
     * border-box} dimensions never resolve smaller than the actual edge
     * sum.</p>
     *
     * @param box  style-bearing box
     * @param cbW  percentage-resolution width
     * @return specified border-box width, or NaN when auto is required
     */
    double specifiedWidth(Box box, double cbW) {
        Len w = box.style.width;
        // A percentage against an unknown containing-block width cannot resolve, so it falls back
        // to auto.
        if (w == null || (w.relative() && Double.isNaN(cbW))) return Double.NaN;
        // In the default box model the border-edge size is content + edges; with
        // border-box sizing it already includes padding and border.
        double v = w.of(cbW);
        // Example: width 100 with 10 padding and 1 border per side (edge sum 22) gives 122 in
        // content-box mode and 100 in border-box mode; a border-box width of 10 still becomes 22.
        return box.style.borderBox ? Math.max(v, hEdges(box)) : v + hEdges(box);
    }

    /**
     * Returns the specified border-box height according to CSS sizing modes.
     *
     * @param box  style-bearing box
     * @param cbH  percentage-resolution height
     * @return specified border-box height, or NaN when auto is required
     */
    double specifiedHeight(Box box, double cbH) {
        Len h = box.style.height;
        if (h == null || (h.relative() && Double.isNaN(cbH))) return Double.NaN;
        double v = h.of(cbH);
        return box.style.borderBox ? Math.max(v, vEdges(box)) : v + vEdges(box);
    }

    /**
     * Applies a width's min/max constraints and never lets the box finish
     * smaller than its horizontal edge sum.
     *
     * @param box  style-bearing box
     * @param w    pre-min/max used width
     * @param cbW  percentage-resolution width
     * @return constrained border-box width
     */
    double clampWidth(Box box, double w, double cbW) {
        Style s = box.style;
        // Max is applied before min, so when the two conflict min-width wins. A percentage limit
        // is skipped while the containing-block width is unknown.
        if (s.maxWidth != null && (!s.maxWidth.relative() || !Double.isNaN(cbW)))
            w = Math.min(w, s.maxWidth.of(cbW) + (s.borderBox ? 0 : hEdges(box)));
        if (s.minWidth != null && (!s.minWidth.relative() || !Double.isNaN(cbW)))
            w = Math.max(w, s.minWidth.of(cbW) + (s.borderBox ? 0 : hEdges(box)));
        // Even a zero or negative result ends at least as wide as padding plus border.
        return Math.max(w, hEdges(box));
    }

    /**
     * Applies a height's min/max constraints and never lets the box finish
     * smaller than its vertical edge sum.
     *
     * @param box  style-bearing box
     * @param h    pre-min/max used height
     * @param cbH  percentage-resolution height
     * @return constrained border-box height
     */
    double clampHeight(Box box, double h, double cbH) {
        Style s = box.style;
        if (s.maxHeight != null && (!s.maxHeight.relative() || !Double.isNaN(cbH)))
            h = Math.min(h, s.maxHeight.of(cbH) + (s.borderBox ? 0 : vEdges(box)));
        if (s.minHeight != null && (!s.minHeight.relative() || !Double.isNaN(cbH)))
            h = Math.max(h, s.minHeight.of(cbH) + (s.borderBox ? 0 : vEdges(box)));
        return Math.max(h, vEdges(box));
    }

    /**
     * Whether the box sizes shrink-to-fit instead of filling its containing
     * block: intrinsic width keywords, atomic and out-of-flow boxes, floats and
     * tables.
     *
     * @param box  candidate child
     * @return true when preferred/min-content sizing should apply
     */
    boolean shrinkToFit(Box box) {
        if (box.style.widthKeyword != null) return true;
        return box.atomic || box.isOutOfFlow() || !box.style.floatSide.equals("none")
                || box.inner == Box.Inner.TABLE;
    }

    void layout(Box box, double cbW, double cbH, double forcedW, double forcedH) {
        // Key the cache by the complete geometry input so a forced width/height
        // cannot reuse a same-containing-block result from a different used size.
        final double[] in = {cbW, cbH, forcedW, forcedH};
        // The key is recorded before any work starts, so a nested call for the same box with
        // identical inputs returns at once instead of recursing.
        if (box.laidOutWith != null && Arrays.equals(box.laidOutWith, in)) return;
        budget.check();
        box.laidOutWith = in;
        // Line boxes are discarded so inline content is reshaped against the new widths.
        if (box.lines != null) box.lines = null; // re-shape breakable leaves against this cb
        clearFragments(box);
        edges(box, cbW);

        double w;
        // A forced width bypasses the specified width and min/max clamping, which the caller owns.
        if (!Double.isNaN(forcedW)) w = forcedW;
        else {
            w = specifiedWidth(box, cbW);
            if (Double.isNaN(w)) w = autoWidth(box, cbW, cbH);
            w = clampWidth(box, w, cbW);
        }
        box.w = w;

        double h;
        if (!Double.isNaN(forcedH)) h = forcedH;
        else h = specifiedHeight(box, cbH);
        // aspect-ratio applies only when no height is specified, and the ratio is width over
        // height. Example: border-box width 200 with ratio 2 gives 100; in content-box mode a
        // width of 220 with 20 of horizontal edges gives 200 / 2 = 100 plus the vertical edges.
        if (Double.isNaN(h) && box.style.aspectRatio != null && box.style.height == null) {
            double cw = (w - hEdges(box));
            h = box.style.borderBox ? w / box.style.aspectRatio : cw / box.style.aspectRatio + vEdges(box);
        }
        // A forced height is taken as-is; only derived heights are clamped here.
        if (!Double.isNaN(h) && Double.isNaN(forcedH)) h = clampHeight(box, h, cbH);
        // Until content is measured, an auto-height box holds only its edge sum, so nothing read
        // during child layout is NaN.
        box.h = Double.isNaN(h) ? vEdges(box) : h;

        double contentH = Double.isNaN(h) ? Double.NaN : Math.max(0, h - vEdges(box));
        double content = contents(box, contentH);
        // Auto height is content plus edges, and min/max height still apply to it.
        if (Double.isNaN(h)) box.h = clampHeight(box, content + vEdges(box), cbH);

        relativeOffsets(box);
        // Positioned and transformed boxes are containing blocks, so their deferred descendants
        // are placed only once this box's size is final. The root is skipped because run places
        // its own afterwards.
        if (box.style.isPositioned() || !box.style.transform.equals("none")) {
            if (box != root) positionAbsolutes(box);
        }
    }

    private static void clearFragments(Box box) {
        for (Box c : box.children) if (c.isInline()) { c.fragments = null; clearFragments(c); }
    }

    /** Preferred border-box width for an auto-width box. */
    private double autoWidth(Box box, double cbW, double cbH) {
        if (box.inner == Box.Inner.REPLACED) return replacedWidth(box, cbW, cbH);
        // The fill width is the containing block minus this box's own horizontal margins, or NaN
        // when that block is unknown.
        double fill = Double.isNaN(cbW) ? Double.NaN : cbW - box.m[1] - box.m[3];
        String kw = box.style.widthKeyword;
        if (kw != null) {
            if (kw.equals("max-content")) return maxContent(box);
            if (kw.equals("min-content")) return minContent(box);
        }
        if (!shrinkToFit(box) && !Double.isNaN(fill)) return fill;
        double max = maxContent(box);
        if (Double.isNaN(fill)) return max;
        // Example: min-content 80, max-content 300: fill 200 gives 200, fill 500 gives 300, fill
        // 50 gives 80 and the box overflows.
        return Math.max(minContent(box), Math.min(max, fill));
    }

    /**
     * Dispatches to the primary formatting-context algorithm.
     *
     * @param box          box whose children are laid out
     * @param contentH     fixed content height, or NaN for auto height
     * @return resulting used content height
     */
    private double contents(Box box, double contentH) {
        return switch (box.inner) {
            case FLEX -> flex.layout(box, contentH);
            case GRID -> grid.layout(box, contentH);
            case TABLE -> table.layout(box, contentH);
            case REPLACED -> replacedHeight(box, contentH);
            case TEXT, BREAK -> 0; // text and <br> have no content height of their own
            default -> flow(box, contentH);
        };
    }

    /** Block flow: margin collapsing and deferral of out-of-flow children. */
    double flow(Box box, double contentH) {
        // Without block-level children the contents form a single inline run.
        boolean hasBlocks = false;
        for (Box c : box.children) if (c.blockLevel && !c.isOutOfFlow()) hasBlocks = true;
        // Out-of-flow children do not count as blocks, so a box whose only block-level children
        // are absolutely positioned still takes the inline path.
        if (!hasBlocks) return inline.layout(box, contentH);

        double cw = box.contentW();
        // Margin collapsing with recursive parent/child adjoining.
        double cursor = box.contentY();
        // pending holds the margin still waiting to collapse with whatever comes next; leading is
        // the collapsed margin above the first non-empty child.
        double pending = 0;
        double leading = Double.NaN;
        Box firstChild = null, lastChild = null;
        for (Box c : box.children) {
            if (c.isOutOfFlow()) {
                c.staticX = box.contentX();
                // The pending margin is included so the static position matches where an in-flow
                // box would start.
                c.staticY = cursor + pending; // approximation of the would-be position
                defer(c);
                continue;
            }
            layout(c, cw, contentH, Double.NaN, Double.NaN);
            c.x = box.contentX() + horizontalPosition(c, cw);
            // Empty box: its margins collapse together and pass through.
            if (c.h == 0 && (c.lines == null || c.lines.isEmpty()) && c.children.isEmpty()
                && c.inner == Box.Inner.FLOW) {
                pending = collapse(pending, collapse(c.m[0], c.m[2]));
                c.y = cursor + pending;
                continue;
            }
            double before = collapse(pending, c.m[0]);
            if (Double.isNaN(leading)) leading = before;
            c.y = cursor + before;
            cursor = c.y + c.h;
            pending = c.m[2];
            if (firstChild == null) firstChild = c;
            lastChild = c;
        }
        double end = cursor + pending;
        // Parent and child margins adjoin only when no border or padding separates
        // them; the bottom margin additionally requires an auto content height.
        // First-child top collapse (through adjoining empty children).
        if (firstChild != null && leading != 0 && collapsesThrough(box, true)) {
            box.m[0] = collapse(box.m[0], leading);
            for (Box c : box.children) if (!c.isOutOfFlow()) c.y -= leading;
            for (Box c : box.children) if (c.isOutOfFlow()) c.staticY -= leading;
            end -= leading;
        }
        // The bottom margin escapes only for auto-height boxes; with a fixed height it stays
        // inside.
        if (lastChild != null && pending != 0 && Double.isNaN(contentH) && collapsesThrough(box, false)) {
            box.m[2] = collapse(box.m[2], pending);
            end -= pending;
        }
        if (firstChild != null) {
            box.baseline = Double.isNaN(firstChild.baseline) ? Double.NaN : firstChild.y + firstChild.baseline;
            box.lastBaseline = Double.isNaN(lastChild.lastBaseline) ? Double.NaN : lastChild.y + lastChild.lastBaseline;
        }
        return Math.max(0, end - box.contentY());
    }

    private double horizontalPosition(Box c, double cw) {
        // `margin: auto` on inline margins = centering (block-flow only).
        Len ml = c.style.margin[3], mr = c.style.margin[1];
        double free = cw - c.w - c.m[1] - c.m[3];
        // Null margins are auto. Example: content width 500, child 300, no fixed margins: free 200
        // gives 100 per side. With only the left margin auto the child is pushed right; negative
        // free space gives 0.
        if (ml == null && mr == null) c.m[3] = c.m[1] = Math.max(0, free / 2);
        else if (ml == null) c.m[3] = Math.max(0, free);
        return c.m[3];
    }

    private boolean collapsesThrough(Box box, boolean top) {
        if (box == root || box.parent == null) return false;
        // A border or padding on that side is a real separation: adjoining stops
        // there and the child's margin stays inside the box.
        if (box.parent.inner == Box.Inner.FLEX || box.parent.inner == Box.Inner.GRID) return false;
        if (box.atomic || box.isOutOfFlow() || box.style.clips() || box.inner != Box.Inner.FLOW) return false;
        if (box.style.display.equals("flow-root") || box.style.display.equals("inline-block")) return false;
        return top ? (box.b[0] == 0 && box.p[0] == 0) : (box.b[2] == 0 && box.p[2] == 0);
    }

    static double collapse(double a, double b) {
        // Example: 20 and 10 give 20, -10 and -4 give -10, 20 and -5 give 15.
        if (a >= 0 && b >= 0) return Math.max(a, b);
        if (a < 0 && b < 0) return Math.min(a, b);
        return a + b;
    }

    // ---- Replaced content intrinsic sizes ----

    private double replacedWidth(Box box, double cbW, double cbH) {
        double[] n = natural(box);
        double hSpec = specifiedHeight(box, cbH);
        // A specified height scales by the natural ratio. Example: natural 300x150 and content
        // height 100 give content width 200, plus horizontal edges.
        if (!Double.isNaN(hSpec) && n[1] > 0)
            return (hSpec - vEdges(box)) * n[0] / n[1] + hEdges(box);
        if (box.style.aspectRatio != null && !Double.isNaN(hSpec))
            return (hSpec - vEdges(box)) * box.style.aspectRatio + hEdges(box);
        // A block-level replaced box with no natural width fills the containing block, less its
        // margins.
        if (box.blockLevel && n[0] == 0 && !Double.isNaN(cbW)) return cbW - box.m[1] - box.m[3];
        return n[0] + hEdges(box);
    }

    private double replacedHeight(Box box, double contentH) {
        if (!Double.isNaN(contentH)) return contentH;
        double[] n = natural(box);
        double cw = box.contentW();
        // aspect-ratio takes precedence over the natural ratio. Example: content width 600 with
        // natural 300x150 gives 300.
        if (box.style.aspectRatio != null) return cw / box.style.aspectRatio;
        if (n[0] > 0 && n[1] > 0) return cw * n[1] / n[0];
        return n[1];
    }

    /**
     * Returns replaced content's natural content-box size.
     *
     * @param box  non-text replaced box
     * @return width/height pair in CSS pixels
     */
    double[] natural(Box box) {
        if (box.picture != null) {
            double w = box.picture.width(), h = box.picture.height();
            if (w > 0 && h > 0) return new double[]{w, h};
            // Missing dimension: fall back to the replaced default.
            return new double[]{w > 0 ? w : 300, h > 0 ? h : 150};
        }
        if (box.control != null) {
            double fs = box.style.fontSize;
            return switch (box.control) {
                case "checkbox", "radio" -> new double[]{13, 13};
                case "range" -> new double[]{129, 16};
                case "progress" -> new double[]{160, 16};
                case "color" -> new double[]{50, 27};
                case "textarea" -> new double[]{176, fs * 2.4};
                case "button", "select" -> {
                    double tw = inline.textWidth(box.controlText == null ? "" : box.controlText, box.style);
                    yield new double[]{tw + (box.control.equals("select") ? 20 : 0), fs * 1.2 + 2};
                }
                default -> new double[]{146, fs * 1.2 + 2};
            };
        }
        String tag = box.element == null ? "" : box.element.normalName();
        // Image without a picture: zero-size collapsed box.
        if (tag.equals("img")) return new double[]{0, 0};
        // Other replaced content renders as a 300x150 box when unsized.
        return new double[]{300, 150};
    }

    // ---- Intrinsic sizes ----

    /** Max-content width; memoised per box. */
    double maxContent(Box box) {
        return intrinsicPair(box)[1];
    }

    /** Narrowest content the box can shrink to. */
    double minContent(Box box) {
        return intrinsicPair(box)[0];
    }

    private double[] intrinsicPair(Box box) {
        double[] cached = intrinsic.get(box);
        // Results are cached by box identity and returned unchanged on every later call.
        if (cached != null) return cached;
        // Measuring resolves edges against an unconstrained containing block, so
        // keep the box's current edges and restore them afterwards.
        double[] saved = new double[12];
        // measure calls edges with no containing block, which overwrites m, p and b; the saved
        // values go back so an already laid-out box keeps its geometry.
        for (int i = 0; i < 4; i++) { saved[i] = box.m[i]; saved[4 + i] = box.p[i]; saved[8 + i] = box.b[i]; }
        double[] out = measure(box);
        for (int i = 0; i < 4; i++) { box.m[i] = saved[i]; box.p[i] = saved[4 + i]; box.b[i] = saved[8 + i]; }
        intrinsic.put(box, out);
        return out;
    }

    private double[] measure(Box box) {
        edges(box, Double.NaN);
        double e = hEdges(box);
        double w = specifiedWidth(box, Double.NaN);
        double[] out;
        // A fixed width makes min-content and max-content equal.
        if (!Double.isNaN(w)) out = new double[]{w, w};
        else if (box.inner == Box.Inner.REPLACED) {
            double[] n = natural(box);
            out = new double[]{n[0] + e, n[0] + e};
            // A percentage max-width lets a replaced box shrink to its edges at min-content.
            if (box.style.maxWidth != null && box.style.maxWidth.relative()) out[0] = e;
        } else {
            double[] c = switch (box.inner) {
                case FLEX -> flex.intrinsic(box);
                case GRID -> grid.intrinsic(box);
                case TABLE -> table.intrinsic(box);
                default -> flowIntrinsic(box);
            };
            out = new double[]{c[0] + e, c[1] + e};
        }
        // Only absolute limits apply, because percentages have nothing to resolve against here.
        if (box.style.maxWidth != null && !box.style.maxWidth.relative()) {
            double max = box.style.maxWidth.of(0) + (box.style.borderBox ? 0 : e);
            out[0] = Math.min(out[0], max); out[1] = Math.min(out[1], max);
        }
        if (box.style.minWidth != null && !box.style.minWidth.relative()) {
            double min = box.style.minWidth.of(0) + (box.style.borderBox ? 0 : e);
            out[0] = Math.max(out[0], min); out[1] = Math.max(out[1], min);
        }
        // Keeps max-content at least min-content after the clamps.
        out[1] = Math.max(out[0], out[1]);
        return out;
    }

    private double[] flowIntrinsic(Box box) {
        boolean hasBlocks = false;
        for (Box c : box.children) if (c.blockLevel && !c.isOutOfFlow()) hasBlocks = true;
        if (!hasBlocks) return inline.intrinsic(box);
        double min = 0, max = 0;
        for (Box c : box.children) {
            if (c.isOutOfFlow()) continue;
            // Fixed horizontal margins of the child widen the parent's intrinsic size.
            double margins = fixedMargins(c);
            // Auto and percentage margins add nothing; only fixed ones widen the parent.
            min = Math.max(min, minContent(c) + margins);
            max = Math.max(max, maxContent(c) + margins);
        }
        return new double[]{min, max};
    }

    double fixedMargins(Box c) {
        double m = 0;
        Len l = c.style.margin[3], r = c.style.margin[1];
        if (l != null && !l.relative()) m += l.of(0);
        if (r != null && !r.relative()) m += r.of(0);
        return m;
    }

    private void relativeOffsets(Box box) {
        for (Box c : box.children) shiftRelative(c, box.contentW(), box.contentH());
        if (box.lines != null) for (Box.Line line : box.lines)
            for (Box.Item item : line.items) {
                if (item.text != null) continue;
                // Boxes from nested inlines that sit on this box's lines.
                if (item.box != null && item.box.parent != box)
                    shiftRelative(item.box, box.contentW(), box.contentH());
            }
    }

    private void shiftRelative(Box c, double cw, double ch) {
        Style s = c.style;
        if (!s.position.equals("relative") && !s.position.equals("sticky")) return;
        if (c.isInline()) return; // inline spans keep their logical offsets
        // left wins over right and top over bottom; percentages resolve against the parent's
        // content size.
        double dx = s.left != null ? s.left.of(cw) : (s.right != null ? -s.right.of(cw) : 0);
        double dy = s.top != null ? s.top.of(ch) : (s.bottom != null ? -s.bottom.of(ch) : 0);
        if (s.position.equals("sticky")) dy = 0; // no sticking in paged media
        c.x += dx; c.y += dy;
    }

    // ---- Out-of-flow: absolute/fixed ----

    void defer(Box c) {
        Box cb = containingBlock(c);
        // A set per containing block keeps defer order and ignores a box deferred twice, which
        // happens when its parent is laid out again.
        pending.computeIfAbsent(cb, k -> new LinkedHashSet<>()).add(c);
    }

    private Box containingBlock(Box c) {
        if (c.style.position.equals("fixed")) return root;
        for (Box p = c.parent; p != null; p = p.parent) {
            // By operator precedence this reads as root, or a positioned non-inline box, or any
            // transformed box, so a transformed inline also becomes the containing block.
            if (p == root || p.style.isPositioned() && !p.isInline() || !p.style.transform.equals("none"))
                return p;
        }
        return root;
    }

    /**
     * Offset of {@code ref}'s border box within {@code cb}'s border box by summing
     * the block-ancestor offsets in between (inline ancestors are transparent to
     * block position).
     */
    double[] offsetWithin(Box ref, Box cb) {
        double x = 0, y = 0;
        for (Box b = ref; b != null && b != cb; b = b.parent) {
            // Inline ancestors add no offset, but text boxes do.
            if (b.isInline() && !b.isText()) continue;
            x += b.x; y += b.y;
        }
        return new double[]{x, y};
    }

    /**
     * The box whose would-be static position a deferred out-of-flow box adopts: for
     * an inline sitting in an inline chain ({@code <a><i><abbr style="position:
     * absolute">}) that is its enclosing block, not the abbr's immediate parent.
     */
    static Box reference(Box c) {
        Box p = c.parent;
        while (p != null && p.isInline()) p = p.parent;
        return p;
    }

    /** Places all deferred out-of-flow children of {@code cb}, then recurses into them. */
    void positionAbsolutes(Box cb) {
        Set<Box> list = pending.remove(cb);
        if (list == null) return;
        boolean viewport = cb == root;
        // The containing block is the padding box, the border box minus borders; for the root it
        // is the viewport.
        double pw = viewport ? vw : cb.w - cb.b[1] - cb.b[3];
        double ph = viewport ? vh : cb.h - cb.b[0] - cb.b[2];
        for (Box c : list) {
            // The static position is where the box would have sat, measured from the
            // block that owns that flow position.
            Box ref = reference(c);
            double[] off = ref == null ? new double[]{0, 0} : offsetWithin(ref, cb);
            // For the viewport the origin moves back by the root's position, so insets measure
            // from the viewport rather than the root's border box.
            double px0 = viewport ? -cb.x : cb.b[3], py0 = viewport ? -cb.y : cb.b[0];
            if (c.style.position.equals("fixed")) c.fixed = true;
            absolute(c, px0, py0, pw, ph, off);
        }
    }

    private void absolute(Box c, double px0, double py0, double pw, double ph, double[] off) {
        Style s = c.style;
        // Edges are resolved first, since specifiedWidth and the inset arithmetic read them.
        edges(c, pw);
        Len L = s.left, R = s.right, T = s.top, B = s.bottom;
        double width = specifiedWidth(c, pw);
        boolean autoMarginsX = s.margin[1] == null && s.margin[3] == null;
        boolean autoMarginsY = s.margin[0] == null && s.margin[2] == null;
        if (Double.isNaN(width)) {
            if (L != null && R != null && c.inner != Box.Inner.REPLACED) {
                // Example: containing block 800, left and right 100, no margins: width 600.
                width = pw - L.of(pw) - R.of(pw) - c.m[1] - c.m[3];
            } else {
                double avail = pw - (L != null ? L.of(pw) : 0) - (R != null ? R.of(pw) : 0) - c.m[1] - c.m[3];
                width = c.inner == Box.Inner.REPLACED ? replacedWidth(c, pw, ph)
                    : Math.max(minContent(c), Math.min(maxContent(c), Math.max(0, avail)));
            }
        }
        width = clampWidth(c, width, pw);
        double height = specifiedHeight(c, ph);
        if (Double.isNaN(height) && T != null && B != null && c.inner != Box.Inner.REPLACED)
            height = ph - T.of(ph) - B.of(ph) - c.m[0] - c.m[2];
        if (!Double.isNaN(height)) height = clampHeight(c, height, ph);
        // Laid out before placement because right and bottom anchoring read the final c.w and c.h.
        layout(c, pw, ph, width, height);

        double x, y;
        if (L != null && R != null && autoMarginsX) {
            double free = pw - L.of(pw) - R.of(pw) - c.w;
            // With both insets and auto margins the box is centred in the leftover space, never
            // left of the left inset.
            x = px0 + L.of(pw) + Math.max(0, free / 2);
        } else if (L != null) x = px0 + L.of(pw) + c.m[3];
        else if (R != null) x = px0 + pw - R.of(pw) - c.w - c.m[1];
        else x = off[0] + c.staticX + c.m[3];

        if (T != null && B != null && autoMarginsY) {
            double free = ph - T.of(ph) - B.of(ph) - c.h;
            y = py0 + T.of(ph) + Math.max(0, free / 2);
        } else if (T != null) y = py0 + T.of(ph) + c.m[0];
        else if (B != null) y = py0 + ph - B.of(ph) - c.h - c.m[2];
        else y = off[1] + c.staticY + c.m[0];

        // Coordinates are stored relative to the reference block; inline parents add no offset in
        // extent, so the block's position is added back there.
        c.x = x - off[0];
        c.y = y - off[1];
    }

    /**
     * Page overflow height: max border-box bottom over the whole tree, skipping
     * fixed boxes and the interiors of clipped overflow boxes, plus the root's
     * bottom margin. Walks absolute coordinates so deeply nested absolutely-
     * positioned boxes (never pushed by flow) are counted too.
     *
     * @return lowest content coordinate that must be reachable through pagination
     */
    private double extent(Box box, double ox, double oy) {
        double bottom = oy + box.h + (box == root ? box.m[2] : 0);
        // Fixed boxes contribute nothing to the page height.
        if (box.fixed) return 0;
        if (box.style.clips() && box != root) return bottom; // clip the interior
        if (box.lines != null) for (Box.Line l : box.lines) bottom = Math.max(bottom, oy + l.y + l.h);
        for (Box c : box.children) {
            if (c.isText()) continue; // counted through the leaf's own box
            boolean carries = !c.isInline();
            // Inline children share their block's coordinate space, so only block-level children
            // add their own x, y and bottom margin.
            double cx = carries ? ox + c.x : ox, cy = carries ? oy + c.y : oy;
            bottom = Math.max(bottom, extent(c, cx, cy) + (carries ? c.m[2] : 0));
        }
        return bottom;
    }

}
