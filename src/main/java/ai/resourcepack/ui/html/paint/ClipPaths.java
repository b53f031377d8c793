/*
 * Turns a box's clip-path style string into a java.awt Shape in page coordinates, or null when the
 * box is not clipped. shape rejects "none" and turns any RuntimeException from parsing into null,
 * while read classifies the tokens into at most one shape function and one reference-box keyword.
 * read builds the reference rectangle from the box's border, padding and margin arrays, then
 * either returns that box with its corner radii or hands the function's arguments to inset,
 * circle, ellipse or polygon. Those resolve lengths through Len, with percentages taken against
 * the reference rectangle's width or height, and use position for the "at" centre of circles and
 * ellipses. Some structural errors return null directly, while a bad length or position throws and
 * reaches the catch in shape.
 */
package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** {@code clip-path} geometry for a box. */
public final class ClipPaths {
    private ClipPaths() {}

    /** The clip path of {@code b} in page space, or null if it has none. */
    public static Shape shape(Box b, double x, double y) {
        String v = b.style.clipPath;
        if (v == null || v.equals("none")) return null;
        try {
            // IllegalArgumentException thrown by length or position anywhere below ends up here.
            return read(v, b, x, y);
        } catch (RuntimeException e) {
            return null; // invalid clip paths clip nothing
        }
    }

    private static Shape read(String value, Box b, double x, double y) {
        // A token holding "(" and ending in ")" is the shape function, a box keyword is the
        // reference, and anything else, or a second token of either kind, makes the whole value
        // invalid.
        List<String> parts = Values.splitSpaces(value.trim());
        String fn = null, ref = null;
        for (String p : parts) {
            String l = p.toLowerCase(Locale.ROOT);
            if (l.endsWith(")") && l.contains("(")) {
                if (fn != null) return null;
                fn = p;
            } else if (l.equals("border-box") || l.equals("padding-box") || l.equals("content-box")
                    || l.equals("margin-box") || l.equals("fill-box") || l.equals("stroke-box")
                    || l.equals("view-box")) {
                if (ref != null) return null;
                ref = l;
            } else return null;
        }
        if (fn == null && ref == null) return null;
        Style s = b.style;
        // Edge arrays are indexed top, right, bottom, left, as the offsets below show: with the
        // box at (100,50), 200x80 and a 2px border all round, the padding box is (102,52,196,76).
        double[] bo = b.b, pa = b.p, ma = b.m;
        Rectangle2D r = switch (ref == null ? "border-box" : ref) {
            case "padding-box" ->
                new Rectangle2D.Double(x + bo[3], y + bo[0], b.w - bo[1] - bo[3], b.h - bo[0] - bo[2]);
            case "content-box" -> new Rectangle2D.Double(x + bo[3] + pa[3], y + bo[0] + pa[0], b.contentW(),
                    Math.max(0, b.h - bo[0] - bo[2] - pa[0] - pa[2]));
            case "margin-box" ->
                new Rectangle2D.Double(x - ma[3], y - ma[0], b.w + ma[1] + ma[3], b.h + ma[0] + ma[2]);
            default // border-box, fill-box, stroke-box, view-box
                -> new Rectangle2D.Double(x, y, b.w, b.h);
        };
        if (fn == null) { // the box itself, inset with the border radii
            double[] radii = Shapes.radii(b);
            // ref cannot be null here, because a value with neither a function nor a keyword
            // already returned null; padding and content boxes shrink the border radii by their
            // edge insets, and the margin box grows them by the largest margin.
            return switch (ref) {
                case "padding-box" -> Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(),
                        Shapes.inset(radii, bo[0], bo[1], bo[2], bo[3]));
                case "content-box" -> Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(),
                        Shapes.inset(radii, bo[0] + pa[0], bo[1] + pa[1], bo[2] + pa[2], bo[3] + pa[3]));
                case "margin-box" -> Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(),
                        Shapes.outset(radii, Math.max(Math.max(ma[0], ma[1]), Math.max(ma[2], ma[3]))));
                default -> Shapes.rect(r.getX(), r.getY(), r.getWidth(), r.getHeight(), radii);
            };
        }
        // fn is known to end in ")", so the arguments lie between the first "(" and the last
        // character: "circle(50% at 0 0)" gives name "circle" and args "50% at 0 0"; unknown names
        // yield null.
        int open = fn.indexOf('(');
        String name = fn.substring(0, open).trim().toLowerCase(Locale.ROOT);
        String args = fn.substring(open + 1, fn.length() - 1).trim();
        Len.Context c = s.context;
        return switch (name) {
            case "inset" -> inset(args, r, c);
            case "circle" -> circle(args, r, c);
            case "ellipse" -> ellipse(args, r, c);
            case "polygon" -> polygon(args, r, c);
            default -> null;
        };
    }

    /**
     * An optional leading fill rule is followed by comma-separated points of two lengths each, x
     * measured over the reference width and y over its height, both from its origin; polygon(0 0,
     * 100% 0, 50% 100%) on (0,0,200,100) gives the triangle (0,0), (200,0), (100,100).
     */
    private static Shape polygon(String args, Rectangle2D r, Len.Context c) {
        List<String> points = Values.splitCommas(args);
        if (points.isEmpty()) return null;
        int rule = Path2D.WIND_NON_ZERO;
        String first = points.get(0).trim().toLowerCase(Locale.ROOT);
        if (first.equals("nonzero") || first.equals("evenodd")) {
            if (first.equals("evenodd")) rule = Path2D.WIND_EVEN_ODD;
            points = points.subList(1, points.size());
        }
        Path2D.Double path = new Path2D.Double(rule);
        int n = 0;
        for (String point : points) {
            List<String> xy = Values.splitSpaces(point.trim());
            // A point without exactly two parts makes the whole polygon invalid.
            if (xy.size() != 2) return null;
            double px = r.getX() + length(xy.get(0), r.getWidth(), c);
            double py = r.getY() + length(xy.get(1), r.getHeight(), c);
            if (n++ == 0) path.moveTo(px, py);
            else path.lineTo(px, py);
        }
        if (n < 3) return new Rectangle2D.Double(); // fewer than 3 points clips everything
        path.closePath();
        return path;
    }

    /**
     * The radius is the text before a standalone "at" and the centre the text after it; with no
     * "at" the centre string is empty and position returns the rectangle's middle.
     */
    private static Shape circle(String args, Rectangle2D r, Len.Context c) {
        String[] split = splitAt(args);
        double[] center = position(split[1], r, c);
        List<String> radius = Values.splitSpaces(split[0]);
        // More than one radius token is invalid for a circle.
        if (radius.size() > 1) return null;
        double cx = center[0], cy = center[1];
        String v = radius.isEmpty() ? "closest-side" : radius.get(0).toLowerCase(Locale.ROOT);
        double rad;
        if (v.equals("closest-side")) {
            rad = Math.min(Math.min(cx - r.getX(), r.getMaxX() - cx),
                    Math.min(cy - r.getY(), r.getMaxY() - cy));
        } else if (v.equals("farthest-side")) {
            rad = Math.max(Math.max(cx - r.getX(), r.getMaxX() - cx),
                    Math.max(cy - r.getY(), r.getMaxY() - cy));
        } else rad = length(v, Math.hypot(r.getWidth(), r.getHeight()) / Math.sqrt(2), c);
        rad = Math.max(0, rad);
        return new Ellipse2D.Double(cx - rad, cy - rad, rad * 2, rad * 2);
    }

    private static Shape ellipse(String args, Rectangle2D r, Len.Context c) {
        String[] split = splitAt(args);
        double[] center = position(split[1], r, c);
        List<String> radii = Values.splitSpaces(split[0]);
        // An ellipse takes no radii or exactly two; with none, each axis uses closest-side on its
        // own.
        if (radii.size() == 1 || radii.size() > 2) return null;
        double cx = center[0], cy = center[1];
        double rx = radius(radii.isEmpty() ? "closest-side" : radii.get(0),
                cx - r.getX(), r.getMaxX() - cx, r.getWidth(), c);
        double ry = radius(radii.isEmpty() ? "closest-side" : radii.get(1),
                cy - r.getY(), r.getMaxY() - cy, r.getHeight(), c);
        return new Ellipse2D.Double(cx - rx, cy - ry, rx * 2, ry * 2);
    }

    /** An ellipse radius: a length (percentages over the side), or the nearest/farthest side. */
    private static double radius(String v, double before, double after, double size, Len.Context c) {
        String l = v.toLowerCase(Locale.ROOT);
        // before and after are the centre's distances to the two edges on one axis, negative when
        // the centre lies outside the rectangle, hence the clamp at zero.
        if (l.equals("closest-side")) return Math.max(0, Math.min(before, after));
        if (l.equals("farthest-side")) return Math.max(0, Math.max(before, after));
        return Math.max(0, length(v, size, c));
    }

    /**
     * The word "round" splits the edge list from the corner radii, and the edges expand like a CSS
     * shorthand of one to four values: inset(10% 20px) on 200x100 gives top and bottom 10, left
     * and right 20, so the rectangle (20,10,160,80).
     */
    private static Shape inset(String args, Rectangle2D r, Len.Context c) {
        String lower = args.toLowerCase(Locale.ROOT);
        int round = indexOfWord(lower, "round");
        String edges = round < 0 ? args : args.substring(0, round);
        List<String> e = Values.splitSpaces(edges.trim());
        if (e.isEmpty() || e.size() > 4) return null;
        String top = e.get(0);
        String right = e.size() > 1 ? e.get(1) : top;
        String bottom = e.size() > 2 ? e.get(2) : top;
        String left = e.size() > 3 ? e.get(3) : right;
        double t = length(top, r.getHeight(), c);
        double rt = length(right, r.getWidth(), c);
        double bt = length(bottom, r.getHeight(), c);
        double lt = length(left, r.getWidth(), c);
        double x = r.getX() + lt, y = r.getY() + t;
        double w = r.getWidth() - lt - rt, h = r.getHeight() - t - bt;
        // Insets that meet or cross leave an empty rectangle, which clips everything.
        if (w <= 0 || h <= 0) return new Rectangle2D.Double();
        // The offset of 5 skips the word "round" itself.
        double[] radii = round < 0 ? null : radii(args.substring(round + 5).trim(), w, h, c);
        return Shapes.rect(x, y, w, h, radii);
    }

    /** An inset rectangle's own border radii (eight values, x/y per corner); null if all zero. */
    private static double[] radii(String v, double w, double h, Len.Context c) {
        // A slash splits horizontal radii from vertical ones; without it both axes use the same
        // list.
        String[] halves = v.split("/");
        List<String> hs = Values.splitSpaces(halves[0].trim());
        List<String> vs = halves.length > 1 ? Values.splitSpaces(halves[1].trim()) : hs;
        if (hs.isEmpty() || vs.isEmpty() || hs.size() > 4 || vs.size() > 4) return null;
        double[] r = new double[8]; // x, y per corner: tl, tr, br, bl
        boolean any = false;
        for (int i = 0; i < 4; i++) {
            r[i * 2] = Math.max(0, length(corner(hs, i), w, c));
            r[i * 2 + 1] = Math.max(0, length(corner(vs, i), h, c));
            // A corner is rounded only when both of its radii are positive; otherwise both are
            // zeroed so that corner stays square.
            if (!(r[i * 2] <= 0) && !(r[i * 2 + 1] <= 0)) any = true;
            else r[i * 2] = r[i * 2 + 1] = 0;
        }
        if (!any) return null;
        // Corners overlapping at the edges are shrunk to fit.
        double f = 1;
        f = Math.min(f, fit(w, r[0] + r[2]));
        f = Math.min(f, fit(w, r[6] + r[4]));
        f = Math.min(f, fit(h, r[1] + r[7]));
        f = Math.min(f, fit(h, r[3] + r[5]));
        if (f < 1) for (int i = 0; i < 8; i++) r[i] *= f;
        return r;
    }

    private static double fit(double side, double sum) {
        // Edges whose radii sum to zero never constrain the scale.
        return sum <= 0 ? 1 : side / sum;
    }

    /**
     * Expands one to four values over the corners tl, tr, br, bl: one value fills all, two
     * alternate tl/br and tr/bl, and three give tl, then tr and bl, then br.
     */
    private static String corner(List<String> v, int i) {
        return switch (v.size()) {
            case 1 -> v.get(0);
            case 2 -> v.get(i % 2 == 0 ? 0 : 1);
            case 3 -> v.get(i == 3 ? 1 : i);
            default -> v.get(i);
        };
    }

    private static String[] splitAt(String args) {
        int at = indexOfWord(args.toLowerCase(Locale.ROOT), "at");
        // The offset of 2 skips the word "at"; the position half is empty when no standalone "at"
        // exists.
        return at < 0 ? new String[] {args.trim(), ""}
                : new String[] {args.substring(0, at).trim(), args.substring(at + 2).trim()};
    }

    /**
     * Finds the first occurrence of word outside parentheses with whitespace or a string end on
     * both sides, so "rounded" does not match "round"; returns -1 when there is none.
     */
    private static int indexOfWord(String s, String word) {
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') depth++;
            else if (ch == ')') depth--;
            else if (depth == 0 && s.startsWith(word, i)
                    && (i == 0 || Character.isWhitespace(s.charAt(i - 1)))
                    && (i + word.length() == s.length() || Character.isWhitespace(s.charAt(i + word.length()))))
                return i;
        }
        return -1;
    }

    /** Resolve a (possibly partially specified) {@code <position>} to absolute coordinates. */
    static double[] position(String v, Rectangle2D r, Len.Context c) {
        List<String> parts = new ArrayList<>(Values.splitSpaces(v.trim()));
        // fx and fy are fractions of the rectangle's size used while xPct and yPct stay true;
        // otherwise ox and oy are absolute offsets from its origin, and an empty value lands at
        // the centre.
        double fx = 0.5, fy = 0.5, ox = 0, oy = 0;
        boolean xPct = true, yPct = true;
        // A single vertical keyword sets only y, while a horizontal keyword or a length sets x;
        // the other axis stays centred.
        if (parts.size() == 1) {
            String a = parts.get(0).toLowerCase(Locale.ROOT);
            if (a.equals("top") || a.equals("bottom")) fy = a.equals("top") ? 0 : 1;
            else if (a.equals("left") || a.equals("right") || a.equals("center")) fx = a.equals("left") ? 0 : a.equals("right") ? 1 : 0.5;
            else { xPct = false; ox = length(a, r.getWidth(), c); }
        } else if (parts.size() == 2) {
            String a = parts.get(0).toLowerCase(Locale.ROOT), b = parts.get(1).toLowerCase(Locale.ROOT);
            // Swapping puts the horizontal part in a, so "top left" becomes a = "left", b = "top"
            // and resolves to the rectangle's top-left corner.
            if (a.equals("top") || a.equals("bottom") || b.equals("left") || b.equals("right")) {
                String t = a; a = b; b = t; // vertical-first form
            }
            switch (a) {
                case "left" -> fx = 0;
                case "right" -> fx = 1;
                case "center" -> fx = 0.5;
                default -> { xPct = false; ox = length(a, r.getWidth(), c); }
            }
            switch (b) {
                case "top" -> fy = 0;
                case "bottom" -> fy = 1;
                case "center" -> fy = 0.5;
                default -> { yPct = false; oy = length(b, r.getHeight(), c); }
            }
        } else if (parts.size() == 3 || parts.size() == 4) {
            for (int i = 0; i < parts.size(); i++) {
                String k = parts.get(i).toLowerCase(Locale.ROOT);
                String off = i + 1 < parts.size() && !isKeyword(parts.get(i + 1)) ? parts.get(++i) : null;
                switch (k) {
                    case "left", "right" -> {
                        double d = off == null ? 0 : length(off, r.getWidth(), c);
                        xPct = false;
                        ox = k.equals("left") ? d : r.getWidth() - d;
                    }
                    case "top", "bottom" -> {
                        double d = off == null ? 0 : length(off, r.getHeight(), c);
                        yPct = false;
                        oy = k.equals("top") ? d : r.getHeight() - d;
                    }
                    case "center" -> { }
                    default -> throw new IllegalArgumentException(k);
                }
            }
        } else if (!parts.isEmpty()) throw new IllegalArgumentException(v);
        double x = r.getX() + (xPct ? fx * r.getWidth() : ox);
        double y = r.getY() + (yPct ? fy * r.getHeight() : oy);
        return new double[] {x, y};
    }

    /**
     * Decides whether the next token is an offset or the next keyword.
     */
    private static boolean isKeyword(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        return l.equals("left") || l.equals("right") || l.equals("top")
                || l.equals("bottom") || l.equals("center");
    }

    /**
     * Percentages resolve against of; text that Len cannot parse throws, and shape maps that to
     * null.
     */
    private static double length(String v, double of, Len.Context c) {
        Len l = Len.parse(v, c);
        if (l == null) throw new IllegalArgumentException(v);
        return l.of(of);
    }
}
