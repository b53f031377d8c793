/*
 * Paints the CSS background-image layers of one element box into a Graphics2D. paint walks the
 * comma lists from last to first under the content clip, pairing each image with its size,
 * position and repeat entry by index modulo list length. layer resolves a url() picture or a
 * gradient, sizes one tile, places the first tile, and repeats it across the visible region up to
 * a tile cap, consulting the render budget as it goes. Gradient text is parsed into stop lists
 * (stops, clampStops, rescale) and turned into paints: LinearPaint and RadialPaint share
 * StopPaint, which hands gentle ramps to Java2D and samples steep ones per pixel from a lookup
 * table, while ConicPaint keeps its own cell table. Each gradient paint is built for the first
 * tile and translated onto the others.
 */
package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.res.Picture;
import ai.resourcepack.ui.html.res.Resources;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Draws the background image layers of an element: url() images and
 *  gradients, each with size/position/repeat.  CSS paints the last
 *  background image first, so the comma lists are walked in reverse. */
final class Backgrounds {

    /** Upper bound on the tiles drawn for one layer. */
    private static final int MAX_TILES = 250_000;

    /**
     * Holds only static helpers and nested paint classes, so the constructor is private and never
     * called.
     */
    private Backgrounds() {}

    /**
     * Restores the caller's clip after every layer is drawn. The budget is checked once per layer
     * here and every 1024 tiles inside layer.
     */
    static void paint(Graphics2D g, Style s, Resources res,
                      Rectangle2D area, Shape contentClip, Rectangle surface,
                      RenderBudget budget) {
        List<String> images = s.backgroundImages;

        Shape old = g.getClip();
        Shapes.clip(g, contentClip);
        // The index i also selects the matching size, position and repeat entry through pick, so
        // it must run over the image list, not over the other lists.
        for (int i = images.size() - 1; i >= 0; i--) {
            budget.check();
            String layer = images.get(i).trim();
            // A "none" entry still takes a slot, so later layers keep their pairing with the size,
            // position and repeat lists.
            if (layer.equalsIgnoreCase("none")) {
                continue;
            }
            // Shorter lists cycle: with three images and sizes "cover, 50%", layer 2 takes index 2
            // % 2 = 0, which is "cover".
            String size = pick(s.backgroundSizes, i, "auto");
            String pos  = pick(s.backgroundPositions, i, "0% 0%");
            String repeat = pick(s.backgroundRepeats, i, "repeat");
            layer(g, layer, s, res, area, size, pos, repeat, surface, budget);
        }
        g.setClip(old);
    }

    /**
     * Returns the entry at i modulo the list size, trimmed, or the fallback when the list is
     * empty. Example: i = 3 over two entries reads entry 1.
     */
    static String pick(List<String> list, int i, String fallback) {
        if (list.isEmpty()) return fallback;
        return list.get(i % list.size()).trim();
    }

    /**
     * Draws one layer: natural size, tile size, first-tile origin, repeat axes, then the tile
     * loop. Returns without drawing when the url is missing, the picture is not found, the tile
     * has no area, nothing is visible, or the gradient cannot be parsed.
     */
    private static void layer(Graphics2D g, String layer, Style s, Resources res,
                              Rectangle2D area,
                              String size, String pos, String repeat, Rectangle surface,
                              RenderBudget budget) {
        String lower = layer.toLowerCase(Locale.ROOT);
        Picture pic = null;
        double natW, natH;
        // Any layer text containing "gradient(" counts, which covers repeating-, radial- and
        // conic- forms alike; everything else must contain url(...).
        boolean gradient = lower.contains("gradient(");
        if (gradient) {
            // a gradient's natural size is the area itself
            natW   = area.getWidth();
            natH   = area.getHeight();
        } else {
            // A layer with neither a gradient nor a url() is skipped, as is a url the resources
            // cannot resolve.
            String uri = url(layer);
            if (uri == null) return;
            pic = res.image(uri);
            if (pic == null) return;
            natW = pic.width();
            natH = pic.height();
            // an image without a natural size fills the area
            if (natW <= 0 || natH <= 0) { natW = area.getWidth(); natH = area.getHeight(); }
        }

        // Size the tile (CSS background-size).
        double[] tile = size(size, natW, natH, area, s);
        // A zero or negative width or height (for example a 0% background-size) leaves nothing to
        // tile.
        if (tile[0] <= 0 || tile[1] <= 0) return;

        // First-tile origin from background-position.
        double[] at = position(pos, tile, area, s);

        String rl = repeat.toLowerCase(Locale.ROOT);
        boolean rx = rl.equals("repeat") || rl.startsWith("repeat-x")
                || rl.startsWith("repeat ")
                || rl.startsWith("round") || rl.startsWith("space");
        boolean ry = rl.equals("repeat") || rl.startsWith("repeat-y")
                || (rl.endsWith("repeat") && !rl.equals("repeat-x"))
                || rl.startsWith("round") || rl.startsWith("space");
        if (rl.equals("repeat-x") || rl.endsWith(" no-repeat")) ry = false;
        if (rl.equals("repeat-y")) rx = false;
        if (rl.equals("no-repeat")) { rx = false; ry = false; }

        // A gradient the size of the area is drawn once instead of tiled.
        if (gradient && Math.abs(tile[0] - area.getWidth()) < 0.5
                && Math.abs(tile[1] - area.getHeight()) < 0.5) {
            rx = false; ry = false;
        }

        // A null result means no part of the surface is visible through the current clip, so
        // nothing is drawn.
        Rectangle2D visible = Painter.visible(g, surface);
        if (visible == null) return;

        // Repeating axes start at the first tile that reaches the visible region.
        double x0 = at[0], y0 = at[1];
        // Moves the origin back or forward by whole tiles to the last tile start at or before the
        // visible edge. Example: origin 30, visible min 0, tile 20 gives ceil(1.5) = 2, so x0 =
        // -10; origin -50 gives ceil(-2.5) = -2, so x0 = -10 as well.
        if (rx) x0 -= Math.ceil((x0 - visible.getMinX()) / tile[0]) * tile[0];
        if (ry) y0 -= Math.ceil((y0 - visible.getMinY()) / tile[1]) * tile[1];
        Rectangle2D first = new Rectangle2D.Double(x0, y0, tile[0], tile[1]);
        // The paint is positioned for the first tile only; the loop reuses it for later tiles by
        // translating the graphics instead of building a new paint each time.
        Paint paint = gradient ? gradientPaint(layer, s, first) : null;
        if (gradient && paint == null) return;
        // For a plain source-over fill, skip the fully transparent part of the tile.
        Rectangle2D fill = gradient && g.getComposite() == AlphaComposite.SrcOver
                ? first.createIntersection(coloured(paint, first)) : first;
        // An empty fill happens, for example, when every stop of a non-repeating radial gradient
        // is transparent.
        if (fill.isEmpty()) return;

        Paint oldPaint = g.getPaint();
        AffineTransform base = g.getTransform();
        // The surface in user space, used to cut each translated tile fill down to pixels that can
        // reach the surface.
        Rectangle2D room = gradient ? onSurface(g, surface) : null;
        if (gradient && room == null) return;
        if (gradient) g.setPaint(paint);
        int tiles = 0;
        tiling:
        for (double y = y0; ry ? y < visible.getMaxY() : y == y0; y += tile[1]) {
            for (double x = x0; rx ? x < visible.getMaxX() : x == x0; x += tile[0]) {
                // The cap counts tiles over both axes together and abandons the rest of the layer
                // once exceeded, so a tiny tile over a huge area stops at MAX_TILES.
                if (++tiles > MAX_TILES) break tiling;
                // check the budget every 1024 tiles
                if ((tiles & 0x3ff) == 0) budget.check();
                if (gradient) {
                    // All tiles share the first tile's paint: translate to this
                    // tile and fill only where it overlaps the surface.
                    Rectangle2D here = fill.createIntersection(new Rectangle2D.Double(
                            room.getX() - (x - x0), room.getY() - (y - y0),
                            room.getWidth(), room.getHeight()));
                    // The room rectangle is shifted back by this tile's offset, so the
                    // intersection is in first-tile coordinates, matching where the paint was
                    // built.
                    if (here.isEmpty()) continue;
                    // Translating moves the paint and the first-tile fill rectangle together onto
                    // this tile; restoring base right after keeps translations from adding up over
                    // tiles.
                    g.translate(x - x0, y - y0);
                    g.fill(here);
                    g.setTransform(base);
                } else {
                    // Pictures need no shared paint; each tile draws the picture at its own origin
                    // and tile size.
                    pic.draw(g, x, y, tile[0], tile[1]);
                }
                // Leaves the row after the single column when x does not repeat; the outer break
                // does the same for rows.
                if (!rx) break;
            }
            if (!ry) break;
        }
        // The clip is restored by paint, not here.
        g.setPaint(oldPaint);
    }

    /** The surface rectangle in user space, or null when the surface is
     *  empty or the transform cannot be inverted. */
    private static Rectangle2D onSurface(Graphics2D g, Rectangle surface) {
        if (surface.isEmpty()) return null;
        try {
            // The inverse maps the device-space surface back to user space; under rotation the
            // bounds are a box around the tilted surface, larger than the surface itself.
            return g.getTransform().createInverse()
                    .createTransformedShape(surface).getBounds2D();
        } catch (NoninvertibleTransformException e) {
            return null;
        }
    }

    /** The part of the tile a paint can colour.  A non-repeating radial
     *  paint is transparent past the stop after its last visible one, so
     *  its reach bounds the tile; any other paint keeps the whole tile. */
    static Rectangle2D coloured(Paint paint, Rectangle2D r) {
        // Only non-repeating radial paints are narrowed; a repeating one colours the whole plane,
        // and linear and conic paints are returned unchanged.
        if (paint instanceof RadialPaint g && !g.repeating) {
            int last = g.color.length - 1;
            while (last >= 0 && (g.color[last] >>> 24) == 0) last--;
            if (last == g.color.length - 1) return r;       // last stop visible
            if (last < 0) return new Rectangle2D.Double();  // all transparent
            // The next stop after the last visible one marks where colour fades out. Example:
            // radius 100 with that stop at 1.0 gives reach 101, the extra unit a one-pixel margin;
            // squash 0.5 halves the vertical reach to 50.5.
            double reach = g.radius * g.pos[last + 1] + 1;
            return new Rectangle2D.Double(
                    g.cx - reach, g.cy - reach * g.squash,
                    2 * reach, 2 * reach * g.squash);
        }
        return r;
    }

    /** The url(...) target, unquoted, or null. */
    static String url(String layer) {
        // The search for "url(" ignores case, but the closing bracket is the last ')' anywhere in
        // the layer text.
        int at = layer.toLowerCase(Locale.ROOT).indexOf("url(");
        if (at < 0) return null;
        int close = layer.lastIndexOf(')');
        if (close < at) return null;
        String u = layer.substring(at + 4, close).trim();
        // A leading single or double quote and the final character are dropped, so url("a.png")
        // yields a.png.
        if (u.length() >= 2 && (u.charAt(0) == '"' || u.charAt(0) == '\'')) {
            u = u.substring(1, u.length() - 1);
        }
        return u;
    }

    /** background-size → {width, height}. */
    private static double[] size(String size, double natW, double natH,
                                 Rectangle2D area, Style s) {
        // Returns the tile width and height; cover and contain keep the natural aspect ratio.
        String l = size.toLowerCase(Locale.ROOT);
        double aw = area.getWidth(), ah = area.getHeight();
        if (l.equals("cover") || l.equals("contain")) {
            // Example: area 200x100, natural 50x50: cover scales by max(4, 2) = 4 to 200x200,
            // contain by min(4, 2) = 2 to 100x100.
            double scale = l.equals("cover")
                    ? Math.max(aw / natW, ah / natH)
                    : Math.min(aw / natW, ah / natH);
            return new double[]{natW * scale, natH * scale};
        }
        List<String> parts = Values.splitSpaces(l);
        String a = parts.isEmpty() ? "auto" : parts.get(0);
        String b = parts.size() > 1 ? parts.get(1) : "auto";
        Len la = a.equals("auto") ? null : Len.parse(a, s.context);
        Len lb = b.equals("auto") ? null : Len.parse(b, s.context);
        // The first value is resolved by Len.of against the area width and the second against the
        // area height; "auto" leaves NaN for the steps below.
        double w = la == null ? Double.NaN : la.of(aw);
        double h = lb == null ? Double.NaN : lb.of(ah);
        // Both auto: the natural size is kept.
        if (Double.isNaN(w) && Double.isNaN(h)) return new double[]{natW, natH};
        // One auto side follows the natural ratio. Example: natural 40x20 with height 10 gives
        // width 10 * 40 / 20 = 20. A zero natural size copies the other side instead of dividing
        // by zero.
        if (Double.isNaN(w)) w = natH > 0 ? h * natW / natH : h;
        if (Double.isNaN(h)) h = natW > 0 ? w * natH / natW : w;
        return new double[]{w, h};
    }

    /** background-position → tile origin. */
    private static double[] position(String pos, double[] tile,
                                     Rectangle2D area, Style s) {
        // Turns background-position into the absolute top-left corner of the first tile.
        List<String> parts = Values.splitSpaces(pos.toLowerCase(Locale.ROOT));
        String px = "0%", py = "0%", xOffset = null, yOffset = null;
        List<String> kws = new ArrayList<>(parts);
        // one value: the other axis is centred.
        if (kws.size() == 1) {
            String k = kws.get(0);
            if (k.equals("top") || k.equals("bottom")) { px = "50%"; py = k; }
            else { px = k; py = "50%"; }
        } else if (kws.size() >= 2) {
            // Four values read as edge, offset, edge, offset; when the first edge is vertical,
            // both pairs are swapped so x comes first.
            if (kws.size() == 4) {
                // four values: <edge> <offset> <edge> <offset>.
                px = kws.get(0); xOffset = kws.get(1);
                py = kws.get(2); yOffset = kws.get(3);
                if (px.equals("top") || px.equals("bottom")) {
                    String t = px; px = py; py = t;
                    t = xOffset; xOffset = yOffset; yOffset = t;
                }
            } else {
                // Two or three values: the first two are read as x and y, swapped when written
                // vertical first, as in "top right".
                px = kws.get(0); py = kws.get(1);
                // ensure x first when given reversed (top right)
                if (px.equals("top") || px.equals("bottom")
                        || py.equals("left") || py.equals("right")) {
                    String t = px; px = py; py = t;
                }
            }
        }
        // The free space is the area minus the tile, so right/bottom places the tile flush with
        // the far edge. Example: area 300, tile 100, "right 10px" gives 200 - 10 = 190.
        double fx = axis(px, area.getWidth() - tile[0], s, xOffset);
        double fy = axis(py, area.getHeight() - tile[1], s, yOffset);
        return new double[]{area.getX() + fx, area.getY() + fy};
    }

    /**
     * Keywords place the tile within the free space; an offset is measured inward from the named
     * edge, and center puts it at free / 2. Other values go to lenOf with the free space as basis.
     */
    private static double axis(String v, double free, Style s, String offset) {
        double off = offset == null ? 0 : lenOf(offset, free, s);
        return switch (v) {
            case "left", "top" -> off;
            case "right", "bottom" -> free - off;
            case "center" -> free / 2.0;
            default -> lenOf(v, free, s);
        };
    }

    /**
     * A value that Len.parse cannot read contributes 0.
     */
    private static double lenOf(String v, double basis, Style s) {
        Len l = Len.parse(v, s.context);
        return l == null ? 0.0 : l.of(basis);
    }

    /**
     * One gradient stop: an ARGB colour and its position as a fraction of the gradient length.
     */
    private record Stop(int color, double pos) {}

    // ---- gradients -------------------------------------------------------

    /** A java2d Paint for a CSS gradient background-image, relative to the
     *  tile; null when it cannot be parsed. */
    static Paint gradientPaint(String layer, Style s, Rectangle2D r) {
        // The name is the text before the first '(', so "repeating-linear-gradient" still matches
        // the endsWith tests below; the arguments lie between the first '(' and the last ')'.
        String lower = layer.toLowerCase(Locale.ROOT).trim();
        boolean repeating = lower.startsWith("repeating-");
        String name = lower.substring(0, lower.indexOf('('));
        String inner = layer.substring(layer.indexOf('(') + 1, layer.lastIndexOf(')'));
        List<String> args = Values.splitCommas(inner);
        if (args.isEmpty()) return null;
        if (name.endsWith("linear-gradient"))
            return linear(args, s, r, repeating);
        if (name.endsWith("radial-gradient"))
            return radial(args, s, r, repeating);
        // Conic gradients take no repeating flag; a repeating conic prefix is drawn as a plain
        // conic one.
        if (name.endsWith("conic-gradient"))
            return conic(args, s, r);
        return null;
    }

    private static Paint linear(List<String> args, Style s, Rectangle2D r,
                                boolean repeating) {
        // Angles run clockwise from up: 0 is toward the top and 180 toward the bottom.
        double angle = 180;   // default is "to bottom"
        int first = 0;
        String a0 = args.get(0).trim().toLowerCase(Locale.ROOT);
        Double ang = Values.angle(a0);
        double w = r.getWidth(), h = r.getHeight();
        // A leading angle or "to" direction is consumed, so stops start at the second argument;
        // otherwise all arguments are stops.
        if (ang != null) {
            angle = ang;
            first = 1;
        } else if (a0.startsWith("to ")) {
            String[] dir = a0.substring(3).trim().split("\\s+");
            int sx = 0, sy = 0;
            for (String d : dir) switch (d) {
                case "left" -> sx = -1;
                case "right" -> sx = 1;
                case "top" -> sy = -1;
                case "bottom" -> sy = 1;
            }
            // direction-to-angle, with the corner case: "to top right"
            // points toward the top-right *corner*, not "right".
            if (sx != 0 && sy != 0) {
                // Example: a 200x100 tile "to top right" gives sx = 1, sy = -1, so atan2(100, 200)
                // is about 26.57 degrees, a direction that depends on the tile's aspect ratio.
                angle = Math.toDegrees(Math.atan2(sx * h, -sy * w));
            } else if (sx != 0) {
                angle = sx > 0 ? 90 : 270;
            } else {
                angle = sy > 0 ? 180 : 0;
            }
            first = 1;
        }
        double rad = Math.toRadians(angle);
        // Unit direction with y pointing down: 90 degrees gives (1, 0), left to right, and 180
        // gives (0, 1), top to bottom.
        double dx = Math.sin(rad), dy = -Math.cos(rad);
        // Tiny sine or cosine residues from degree conversion are zeroed so axis-aligned gradients
        // stay exactly axis-aligned.
        if (Math.abs(dx) < 1e-12) dx = 0;
        if (Math.abs(dy) < 1e-12) dy = 0;
        // a non-finite angle gives no direction
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return null;
        // The gradient line length spans the tile's projection onto the direction. Example:
        // 200x100 at 90 degrees gives 200; at 45 degrees about 212.1.
        double len = Math.abs(w * dx) + Math.abs(h * dy);
        double cx = r.getCenterX(), cy = r.getCenterY();
        List<Stop> stops = stops(args.subList(first, args.size()), s, len);
        if (stops.isEmpty()) return null;
        double startPos = 0, endPos = 1;
        // A repeating gradient's period runs from its first to its last stop; the stops are
        // stretched over that span and the end points move to match. Example: stops at 0 and 0.25
        // put p1 a quarter of the way along the line.
        if (repeating) {
            startPos = stops.get(0).pos;
            endPos   = stops.get(stops.size() - 1).pos;
            if (endPos - startPos < 1e-6) {
                // A period of zero length paints the first stop's colour as a solid.
                return new Color(stops.get(0).color, true);
            }
            stops = rescale(stops, startPos, endPos);
        } else {
            stops = clampStops(stops);
        }
        Point2D p0 = new Point2D.Double(cx - dx * len / 2 + dx * len * startPos,
                                        cy - dy * len / 2 + dy * len * startPos);
        Point2D p1 = new Point2D.Double(cx - dx * len / 2 + dx * len * endPos,
                                        cy - dy * len / 2 + dy * len * endPos);
        // The negated test also catches NaN distances, which fall back to a solid of the last stop
        // colour.
        if (!(p0.distance(p1) >= 1e-6)) {
            return new Color(stops.get(stops.size() - 1).color, true);
        }
        return new LinearPaint(p0, p1, stops, repeating);
    }

    private static Paint radial(List<String> args, Style s, Rectangle2D r,
                                boolean repeating) {
        // [shape/size] [at cx cy]? , stops...
        String a0 = args.get(0).trim().toLowerCase(Locale.ROOT);
        boolean circle = false;
        String extent = "farthest-corner";
        double cxp = 0.5, cyp = 0.5;
        double rx = Double.NaN, ry = Double.NaN;
        int first = 0;
        // The first argument is read as shape, size and position when its first word is not a
        // colour or when it has an "at" clause; otherwise it is the first colour stop.
        if (Values.color(a0.split("\\s+")[0], 0) == null
                || a0.contains(" at ") || a0.startsWith("at ")) {
            // first arg describes the shape/position
            String shape = a0, at = null;
            int atIdx = a0.indexOf("at ");
            if (atIdx >= 0) {
                shape = a0.substring(0, atIdx).trim();
                at = a0.substring(atIdx + 3).trim();
            }
            List<Len> sizes = new ArrayList<>();
            for (String t : shape.split("\\s+")) {
                switch (t) {
                    case "circle" -> circle = true;
                    case "ellipse", "" -> {}
                    case "closest-side", "closest-corner",
                         "farthest-side", "farthest-corner" -> extent = t;
                    default -> {
                        Len l = Len.parse(t, s.context);
                        if (l != null) sizes.add(l);
                    }
                }
            }
            // One length makes a circle whose radius is resolved against the tile width; two
            // lengths give ellipse radii against width and height.
            if (sizes.size() == 1) {
                rx = ry = sizes.get(0).of(r.getWidth());
                circle = true;
            } else if (sizes.size() >= 2) {
                rx = sizes.get(0).of(r.getWidth());
                ry = sizes.get(1).of(r.getHeight());
            }
            if (at != null) {
                // The at() result is a fraction of the tile, converted to absolute coordinates
                // below.
                double[] c = at(at, r, s);
                cxp = c[0]; cyp = c[1];
            }
            first = 1;
        }
        double w = r.getWidth(), h = r.getHeight();
        double cx = r.getX() + cxp * w, cy = r.getY() + cyp * h;
        // Example: centre of a 200x100 tile, farthest-corner: a circle gets hypot(100, 50) of
        // about 111.8; an ellipse gets 100 x sqrt(2) by 50 x sqrt(2), about 141.4 by 70.7.
        if (Double.isNaN(rx)) {
            // no explicit size: derive the radii from the extent keyword
            double left = cx - r.getX(), right = r.getMaxX() - cx;
            double top = cy - r.getY(), bottom = r.getMaxY() - cy;
            boolean closest = extent.startsWith("closest");
            double sx = closest ? Math.min(left, right) : Math.max(left, right);
            double sy = closest ? Math.min(top, bottom) : Math.max(top, bottom);
            boolean corner = extent.endsWith("corner");
            if (circle) {
                double d = corner ? Math.hypot(sx, sy)
                        : closest ? Math.min(sx, sy) : Math.max(sx, sy);
                rx = ry = d;
            } else {
                if (corner) { rx = sx * Math.sqrt(2); ry = sy * Math.sqrt(2); }
                else { rx = sx; ry = sy; }
            }
        }
        // A zero radius, such as closest-side with the centre on an edge, yields no paint.
        if (rx <= 0 || ry <= 0) return null;
        // stop positions are fractions of the horizontal radius
        List<Stop> stops = stops(args.subList(first, args.size()), s, rx);
        if (stops.isEmpty()) return null;
        // A repeating gradient's stops are stretched so the last stop maps to 1; the 1e-3 floor
        // keeps the divisor above zero.
        stops = repeating ? rescale(stops, 0, Math.max(1e-3, stops.get(stops.size() - 1).pos))
                          : clampStops(stops);
        // a repeating gradient's period ends at its last stop
        double radius = rx;
        // The paint radius shrinks to the last stop's distance, so one period covers the stops.
        // Example: rx 100 with the last stop at 20px gives position 0.2 and radius 20.
        if (repeating) radius = rx * Math.max(1e-3, stopsEnd(args.subList(first, args.size()), s, rx));
        // The vertical radius is carried as squash = ry / rx relative to the horizontal one.
        return new RadialPaint(cx, cy, radius, ry / rx, stops, repeating);
    }

    /**
     * Re-parses the stops to find the raw position of the last one before any rescaling; with no
     * stops it returns 1.
     */
    private static double stopsEnd(List<String> args, Style s, double len) {
        List<Stop> st = stops(args, s, len);
        return st.isEmpty() ? 1 : st.get(st.size() - 1).pos;
    }

    private static Paint conic(List<String> args, Style s, Rectangle2D r) {
        // A conic gradient with no readable colour stop yields no paint.
        ConicPaint p = new ConicPaint(args, s, r);
        return p.stops.isEmpty() ? null : p;
    }

    /**
     * Conic gradient paint whose colour depends on the angle of each pixel about a centre, sampled
     * per device pixel through a lazily built 4096-cell table of the turn.
     */
    static final class ConicPaint implements Paint {
        private final List<Stop> stops;
        private final double[] pos;
        private final int[] colors;
        private final double cx, cy, from;

        ConicPaint(List<String> args, Style s, Rectangle2D r) {
            String a0 = args.get(0).trim().toLowerCase(Locale.ROOT);
            double fromDeg = 0;
            double[] c = {0.5, 0.5};
            int first = 0;
            // A leading "from <angle>" and/or "at <position>" argument sets the start angle and
            // centre; it is consumed so stops begin at the next argument.
            if (a0.startsWith("from ") || a0.startsWith("at ")) {
                int atIdx = a0.indexOf("at ");
                String fromPart = atIdx >= 0 ? a0.substring(0, atIdx) : a0;
                if (fromPart.startsWith("from ")) {
                    Double d = Values.angle(fromPart.substring(5).trim());
                    if (d != null) fromDeg = d;
                }
                if (atIdx >= 0) c = at(a0.substring(atIdx + 3).trim(), r, s);
                first = 1;
            }
            List<String> rest = new ArrayList<>();
            for (String arg : args.subList(first, args.size())) {
                StringBuilder b = new StringBuilder();
                for (String p : Values.splitSpaces(arg)) {
                    Double d = Values.angle(p);
                    // Angle tokens become percentages of a full turn, so "red 90deg" turns into
                    // "red 25.0%"; a bare "0" and any token that is not an angle stay as written.
                    b.append(b.isEmpty() ? "" : " ")
                            .append(d == null || p.equals("0") ? p : d / 360.0 * 100.0 + "%");
                }
                rest.add(b.toString());
            }
            // With len 1 the percentages parse to fractions of a turn, clamped into [0,1].
            stops = clampStops(stops(rest, s, 1));
            pos = new double[stops.size()];
            colors = new int[stops.size()];
            for (int i = 0; i < pos.length; i++) {
                pos[i] = stops.get(i).pos;
                colors[i] = stops.get(i).color;
            }
            // The centre fractions are turned into user-space coordinates within the tile.
            cx = r.getX() + c[0] * r.getWidth();
            cy = r.getY() + c[1] * r.getHeight();
            from = fromDeg;
        }

        /**
         * CELLS splits one full turn into equal cells; SLOP widens each cell's ends slightly so a
         * stop lying on a cell boundary makes the cell exact.
         */
        private static final int CELLS = 4096;
        private static final double SLOP = 1e-6;
        private int[] cells;
        private boolean[] exact;

        // Caches a colour for every cell of the turn that lies wholly inside
        // one flat segment; the other cells are marked exact and computed per
        // pixel by exactAt().
        private void tabulate() {
            int[] c = new int[CELLS];
            boolean[] e = new boolean[CELLS];
            for (int i = 0; i < CELLS; i++) {
                // the first and last cells border the wrap and are always exact
                int a = i == 0 || i == CELLS - 1 ? -1 : segment(i / (double) CELLS - SLOP);
                int b = segment((i + 1) / (double) CELLS + SLOP);
                if (a >= 0 && a == b && one(a)) {
                    c[i] = a > pos.length - 1 ? colors[pos.length - 1] : colors[a];
                } else {
                    e[i] = true;
                }
            }
            exact = e;
            cells = c;
        }

        // Index of the stop segment containing t; hi + 1 past the last stop.
        private int segment(double t) {
            // Segment k (1 to hi) spans (pos[k-1], pos[k]]; a single stop gives 0 and anything
            // beyond the last stop gives hi + 1.
            int hi = pos.length - 1;
            if (hi == 0) return 0;
            if (t > pos[hi]) return hi + 1;
            int lo = 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (t <= pos[mid]) hi = mid; else lo = mid + 1;
            }
            return lo;
        }

        private boolean one(int segment) {
            // A segment is flat when there is only one stop, when it lies past the last stop, or
            // when both end colours match.
            return segment == 0 || segment > pos.length - 1
                    || colors[segment - 1] == colors[segment];
        }

        // Fraction of a turn of a user-space point about the centre, clockwise
        // from up and offset by the start angle, from a polynomial arctangent;
        // NaN on the axes through the centre.
        private double turn(double ux, double uy) {
            // Axes are swapped so the angle runs clockwise from straight up, matching exactAt.
            double y = ux - cx, x = -(uy - cy);
            double ax = Math.abs(x), ay = Math.abs(y);
            double big = Math.max(ax, ay), small = Math.min(ax, ay);
            // Points on either axis through the centre return NaN; the (int) cast of NaN then
            // gives 0, which sends those pixels to exactAt.
            if (!(small > 1e-9)) return Double.NaN;
            double a = small / big, s = a * a;
            // Polynomial approximation of the arctangent of small / big in [0,1]; the three
            // reflections below extend it to the full circle.
            double r = a * (0.9999993356473158 + s * (-0.3332986091101211 + s * (0.19946566316123615 + s
                    * (-0.13908630641390377 + s * (0.09642196487500461
                    + s * (-0.05591228177527417 + s * (0.021862910328682428 + s * -0.004054550788647623)))))));
            if (ay > ax) r = Math.PI / 2 - r;
            if (x < 0) r = Math.PI - r;
            if (y < 0) r = -r;
            // Subtracting the start angle and taking the fractional part keeps the turn in [0,1).
            // Example: from 90 degrees, a pixel straight right of the centre gives 0.25 - 0.25 =
            // 0.
            double t = r * (1 / (Math.PI * 2)) - from / 360.0;
            return t - Math.floor(t);
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                          Rectangle2D userBounds, AffineTransform xform,
                                          RenderingHints hints) {
            // The table is built on the first context request and reused by later ones.
            if (cells == null) tabulate();
            int[] cellColor = cells;
            boolean[] cellExact = exact;
            AffineTransform inv;
            // A non-invertible transform falls back to the identity rather than failing the paint.
            try { inv = xform.createInverse(); } catch (NoninvertibleTransformException e) { inv = new AffineTransform(); }
            AffineTransform toUser = inv;
            return new PaintContext() {
                private WritableRaster raster;

                @Override public void dispose() {}
                @Override public ColorModel getColorModel() { return ColorModel.getRGBdefault(); }

                @Override
                public Raster getRaster(int x, int y, int w, int h) {
                    // The raster is reused across calls and only grows, so it keeps the largest
                    // width and height requested so far.
                    if (raster == null || raster.getWidth() < w || raster.getHeight() < h) {
                        raster = getColorModel().createCompatibleWritableRaster(
                                Math.max(w, raster == null ? 0 : raster.getWidth()),
                                Math.max(h, raster == null ? 0 : raster.getHeight()));
                    }
                    int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();
                    int stride = ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
                    double m00 = toUser.getScaleX(), m01 = toUser.getShearX(), m02 = toUser.getTranslateX();
                    double m10 = toUser.getShearY(), m11 = toUser.getScaleY(), m12 = toUser.getTranslateY();
                    for (int j = 0; j < h; j++) {
                        double py = y + j + 0.5;
                        for (int i = 0; i < w; i++) {
                            // Pixel centres are sampled, hence the half-pixel offsets.
                            double px = x + i + 0.5;
                            double ux = m00 * px + m01 * py + m02;
                            double uy = m10 * px + m11 * py + m12;
                            int k = (int) (ConicPaint.this.turn(ux, uy) * CELLS);
                            // Cells at either end of the turn and cells flagged exact are computed
                            // per pixel; the rest read the cached colour.
                            data[j * stride + i] = k <= 0 || k >= CELLS - 1 || cellExact[k]
                                    ? ConicPaint.this.exactAt(ux, uy) : cellColor[k];
                        }
                    }
                    return raster;
                }
            };
        }

        // the colour at a user-space point, computed without the cell cache
        int exactAt(double ux, double uy) {
            // The angle is measured clockwise from up, less the start angle, then wrapped into
            // [0,360). Example: a point straight left of the centre with from 0 gives -90, wrapped
            // to 270, a turn of 0.75.
            double ang = Math.toDegrees(Math.atan2(ux - cx, -(uy - cy))) - from;
            return colorAt(((ang % 360) + 360) % 360 / 360.0);
        }

        private int colorAt(double t) {
            int hi = pos.length - 1;
            // A single stop, or a turn past the last stop, takes the last colour.
            if (hi == 0 || t > pos[hi]) return colors[hi];
            int lo = 1;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (t <= pos[mid]) hi = mid; else lo = mid + 1;
            }
            // Flat segments return their colour directly; otherwise the two neighbouring stops are
            // interpolated.
            return colors[lo - 1] == colors[lo]
                    ? colors[lo] : mix(stops.get(lo - 1), stops.get(lo), t);
        }

        @Override public int getTransparency() { return TRANSLUCENT; }
    }

    /**
     * Reads an "at" position as fractions of the tile. Example: "at top" gives x "top", y
     * "center", swapped to x center 0.5 and y top 0.
     */
    private static double[] at(String at, Rectangle2D r, Style s) {
        List<String> p = Values.splitSpaces(at);
        String x = p.isEmpty() ? "center" : p.get(0);
        String y = p.size() > 1 ? p.get(1) : "center";
        if (x.equals("top") || x.equals("bottom")) { String t = x; x = y; y = t; }
        return new double[]{frac(x, r.getWidth(), s, true), frac(y, r.getHeight(), s, false)};
    }

    private static double frac(String v, double size, Style s, boolean horizontal) {
        return switch (v) {
            case "left", "top" -> 0.0;
            case "right", "bottom" -> 1.0;
            case "center" -> 0.5;
            default -> {
                Len l = Len.parse(v, s.context);
                // An unreadable length or a tile without size falls back to the centre, 0.5.
                yield l == null || size <= 0 ? 0.5 : l.of(size) / size;
            }
        };
    }

    /** Parses color [pos]? stops, resolving the implicit positions. */
    static List<Stop> stops(List<String> args, Style s, double len) {
        List<Integer> colors = new ArrayList<>();
        List<Double> positions = new ArrayList<>();   // NaN = implicit
        for (String arg : args) {
            List<String> parts = Values.splitSpaces(arg.trim());
            if (parts.isEmpty()) continue;
            Integer c = Values.color(parts.get(0), s.color);
            if (c == null) continue;
            List<Double> ps = new ArrayList<>();
            for (int i = 1; i < parts.size(); i++) {
                Len l = Len.parse(parts.get(i), s.context);
                if (l != null) ps.add(len > 0 ? l.of(len) / len : 0.0);
            }
            if (ps.isEmpty()) {
                colors.add(c);
                positions.add(Double.NaN);
            } else {
                // a colour with several positions becomes one stop per position
                for (double p : ps) { colors.add(c); positions.add(p); }
            }
        }
        int n = colors.size();
        if (n == 0) return List.of();
        // A single colour is doubled so the gradient becomes a solid of that colour.
        if (n == 1) { colors.add(colors.get(0)); positions.add(Double.NaN); n = 2; }
        if (Double.isNaN(positions.get(0))) positions.set(0, 0.0);
        if (Double.isNaN(positions.get(n - 1))) positions.set(n - 1, 1.0);
        // monotone clamp
        double max = positions.get(0);
        for (int i = 1; i < n; i++) {
            double p = positions.get(i);
            if (Double.isNaN(p)) continue;
            if (p < max) positions.set(i, max);
            max = Math.max(max, p);
        }
        // fill the NaN runs
        for (int i = 1; i < n; i++) {
            if (Double.isNaN(positions.get(i))) {
                int j = i;
                while (Double.isNaN(positions.get(j))) j++;
                double a = positions.get(i - 1), b = positions.get(j);
                for (int k = i; k < j; k++) {
                    // Implicit stops share the gap evenly. Example: "red, green, blue 80%" has
                    // positions 0, NaN, 0.8, and green lands at 0 + 0.8 * 1 / 2 = 0.4.
                    positions.set(k, a + (b - a) * (k - i + 1) / (double) (j - i + 1));
                }
            }
        }
        List<Stop> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(new Stop(colors.get(i), positions.get(i)));
        return out;
    }

    /** Clamps gradient stops into [0,1], synthesising the boundary colour
     *  where a segment crosses it (stops are normalised so they can lie
     *  partly outside the gradient line). */
    private static List<Stop> clampStops(List<Stop> stops) {
        // Example: red at -0.5 and blue at 0.5 give the colour halfway between them at 0, blue at
        // 0.5, and an added blue stop at 1.
        if (stops.isEmpty()) return stops;
        List<Stop> out = new ArrayList<>();
        if (stops.get(0).pos > 0) out.add(new Stop(stops.get(0).color, 0));
        for (int i = 0; i < stops.size(); i++) {
            Stop st = stops.get(i);
            if (st.pos < 0) {
                if (i + 1 < stops.size() && stops.get(i + 1).pos > 0) {
                    out.add(new Stop(mix(st, stops.get(i + 1), 0), 0));
                }
            } else if (st.pos > 1) {
                // A stop past 1 adds the interpolated colour at 1 and drops every stop after it.
                if (i > 0 && stops.get(i - 1).pos < 1) {
                    out.add(new Stop(mix(stops.get(i - 1), st, 1), 1));
                }
                break;
            } else {
                out.add(st);
            }
        }
        // When no stop lands in [0,1], as when all are negative, the last colour is used as a
        // solid.
        if (out.isEmpty()) out.add(new Stop(stops.get(stops.size() - 1).color, 0));
        if (out.get(out.size() - 1).pos < 1)
            out.add(new Stop(out.get(out.size() - 1).color, 1));
        return out;
    }

    private static int mix(Stop a, Stop b, double at) {
        // Equal positions give t = 0, so a's colour is returned; t is clamped so stops outside the
        // span return an end colour.
        double t = b.pos == a.pos ? 0 : (at - a.pos) / (b.pos - a.pos);
        return lerp(a.color, b.color, Math.max(0, Math.min(1, t)));
    }

    /**
     * Interpolates each ARGB channel separately and rounds. Example: lerp(opaque black, opaque
     * white, 0.5) gives 127.5 per colour channel, rounded to 128.
     */
    static int lerp(int a, int b, double t) {
        int aa = a >>> 24, ar = a >> 16 & 0xff, ag = a >> 8 & 0xff, ab = a & 0xff;
        int ba = b >>> 24, br = b >> 16 & 0xff, bg = b >> 8 & 0xff, bb = b & 0xff;
        return (int) Math.round(aa + (ba - aa) * t) << 24
                | (int) Math.round(ar + (br - ar) * t) << 16
                | (int) Math.round(ag + (bg - ag) * t) << 8
                | (int) Math.round(ab + (bb - ab) * t);
    }

    /** Remaps stops from [from,to] onto [0,1] for repeating gradients. */
    private static List<Stop> rescale(List<Stop> stops, double from, double to) {
        List<Stop> out = new ArrayList<>();
        for (Stop st : stops) {
            // Example: from 0.2 to 0.6, stops at 0.2, 0.4 and 0.6 map to 0, 0.5 and 1.
            out.add(new Stop(st.color, (st.pos - from) / (to - from)));
        }
        return clampStops(out);
    }

    /**
     * A gradient over stops in [0,1].  While the colour changes gently per
     * device pixel it hands off to Java2D's own gradient paint; steeper
     * ramps are sampled per pixel through a lookup table, with cells that
     * hold a stop computed exactly.
     */
    private abstract static class StopPaint implements Paint {
        /**
         * CELLS is the lookup table size over t in [0,1]; STEEP is the largest channel change per
         * device pixel still handed to Java2D.
         */
        private static final int CELLS = 4096;
        private static final double STEEP = 8.0;
        final boolean repeating;
        final boolean opaque;
        final double[] pos;
        final int[] color;
        private final double steepest;
        private int[] table;
        private boolean[] exact;

        StopPaint(List<Stop> stops, boolean repeating) {
            this.repeating = repeating;
            pos = new double[stops.size()];
            color = new int[stops.size()];
            boolean o = true;
            for (int i = 0; i < pos.length; i++) {
                pos[i] = stops.get(i).pos;
                color[i] = stops.get(i).color;
                // The paint reports OPAQUE only when every stop has alpha 255.
                o &= color[i] >>> 24 == 255;
            }
            opaque = o;
            // largest channel change per unit of t between neighbouring stops
            double s = 0;
            for (int i = 1; i < pos.length; i++) {
                s = Math.max(s, slope(color[i - 1], color[i], pos[i] - pos[i - 1]));
            }
            if (repeating) {
                // The wrap from last colour back to first has zero width, so a repeating gradient
                // whose end colours differ gets an infinite slope and is never handed to Java2D.
                s = Math.max(s, slope(color[pos.length - 1], color[0], 0));
            }
            steepest = s;
        }

        /**
         * Largest change among the four 8-bit channels, alpha included, divided by the distance in
         * t; a change over zero distance is infinite.
         */
        private static double slope(int a, int b, double over) {
            int d = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                d = Math.max(d, Math.abs((a >>> shift & 0xff) - (b >>> shift & 0xff)));
            }
            return d == 0 ? 0 : over > 0 ? d / over : Double.POSITIVE_INFINITY;
        }

        abstract Row rows(AffineTransform inv);

        abstract double length();

        abstract Paint java2d();

        @Override
        public int getTransparency() {
            return opaque ? OPAQUE : TRANSLUCENT;
        }

        @Override
        public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
                                          Rectangle2D userBounds, AffineTransform xform,
                                          RenderingHints hints) {
            // smallest scale the transform applies in any direction
            double a = xform.getScaleX(), b = xform.getShearX();
            double c = xform.getShearY(), d = xform.getScaleY();
            double sum = a * a + b * b + c * c + d * d;
            double det = a * d - b * c;
            // The smallest singular value of the transform's 2x2 part. Example: scale(2, 3) gives
            // sum 13, det 6, sqrt(169 - 144) = 5, then sqrt((13 - 5) / 2) = 2.
            double least = Math.sqrt(Math.max(0, (sum - Math.sqrt(Math.max(0, sum * sum - 4 * det * det))) / 2));
            // Compares the channel change per device pixel against STEEP. Example: black to white
            // across 200 user units at scale 1 gives 255 / 200 = 1.275 and goes to Java2D; across
            // 20 units it is 12.75 and is sampled here. A zero device length gives an infinite or
            // NaN ratio, both of which take the sampling path.
            if (steepest / (length() * least) <= STEEP) {
                Paint p = java2d();
                // A null Java2D paint, as from a radius that is not positive as a float, falls
                // through to sampling.
                if (p != null) return p.createContext(cm, deviceBounds, userBounds, xform, hints);
            }
            AffineTransform inv;
            try { inv = xform.createInverse(); } catch (NoninvertibleTransformException e) { inv = new AffineTransform(); }
            if (table == null) tabulate();
            // The row function bakes in the inverse transform, so each device pixel maps straight
            // to a t value.
            Row row = rows(inv);
            return new PaintContext() {
                private WritableRaster raster;

                @Override public void dispose() {}
                @Override public ColorModel getColorModel() { return ColorModel.getRGBdefault(); }

                @Override
                public Raster getRaster(int x, int y, int w, int h) {
                    if (raster == null || raster.getWidth() < w || raster.getHeight() < h) {
                        raster = getColorModel().createCompatibleWritableRaster(
                                Math.max(w, raster == null ? 0 : raster.getWidth()),
                                Math.max(h, raster == null ? 0 : raster.getHeight()));
                    }
                    int[] data = ((DataBufferInt) raster.getDataBuffer()).getData();
                    int stride = ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
                    for (int j = 0; j < h; j++) {
                        row.fill(data, j * stride, x, y + j, w);
                    }
                    return raster;
                }
            };
        }

        // Samples every cell centre; cells that contain a stop are flagged
        // so at() computes them exactly.
        private void tabulate() {
            int[] t = new int[CELLS];
            boolean[] e = new boolean[CELLS];
            for (int i = 0; i < CELLS; i++) {
                t[i] = colorAt((i + 0.5) / CELLS);
            }
            for (double p : pos) {
                // Example: a stop at 0.5 gives q = 2048 exactly, flagging cells 2048 and 2047,
                // since the stop lies on their shared edge.
                double q = p * CELLS;
                int i = (int) Math.floor(q);
                if (i >= 0 && i < CELLS) e[i] = true;
                if (q == i && i > 0 && i <= CELLS) e[i - 1] = true;
            }
            exact = e;
            table = t;
        }

        final int at(double t) {
            // The tiny nudge lifts values that sit exactly on a cell edge or stop into the
            // following cell.
            t += 1e-9;
            if (repeating) {
                t -= Math.floor(t);
            } else if (!(t > 0) || t >= 1) {
                return colorAt(t);
            }
            int i = (int) (t * CELLS);
            if (i >= CELLS) i = CELLS - 1;
            return exact[i] ? colorAt(t) : table[i];
        }

        final int colorAt(double t) {
            if (repeating) t -= Math.floor(t);
            int lo = 0, hi = pos.length - 1;
            // The negated test also sends NaN to the first colour.
            if (!(t >= pos[0])) return color[0];
            if (t >= pos[hi]) return color[hi];
            // Binary search for neighbours with pos[lo] <= t < pos[hi], so the division below
            // never divides by zero.
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (pos[mid] <= t) lo = mid; else hi = mid;
            }
            double f = (t - pos[lo]) / (pos[hi] - pos[lo]);
            // The blend weight is rounded to 256 steps. Example: halfway between 0 and 255 gives k
            // = 128 and (255 * 128 + 128) >> 8 = 128.
            int k = (int) (f * 256 + 0.5);
            int p = color[lo], q = color[hi];
            if (k <= 0) return p;
            if (k >= 256) return q;
            return channel(p, q, 24, k) | channel(p, q, 16, k) | channel(p, q, 8, k) | channel(p, q, 0, k);
        }

        private static int channel(int p, int q, int shift, int k) {
            int a = p >>> shift & 0xff;
            int b = q >>> shift & 0xff;
            return (a + (((b - a) * k + 128) >> 8)) << shift;
        }

        /** Fills {@code w} pixels of device row {@code y} from column {@code x}. */
        interface Row {
            /**
             * Writes w ARGB pixels into out starting at off, for device row y beginning at column
             * x.
             */
            void fill(int[] out, int off, int x, int y, int w);
        }
    }

    private static final class LinearPaint extends StopPaint {
        private final Point2D p0;
        private final Point2D p1;
        private final double x0, y0, vx, vy;

        LinearPaint(Point2D p0, Point2D p1, List<Stop> stops, boolean repeating) {
            super(stops, repeating);
            this.p0 = p0;
            this.p1 = p1;
            // Dividing the direction by its squared length makes the dot product of (point - p0)
            // with (vx, vy) equal 0 at p0 and 1 at p1; p0 and p1 must differ, which linear()
            // ensures.
            double dx = p1.getX() - p0.getX(), dy = p1.getY() - p0.getY();
            double sq = dx * dx + dy * dy;
            x0 = p0.getX();
            y0 = p0.getY();
            vx = dx / sq;
            vy = dy / sq;
        }

        @Override
        double length() {
            return p0.distance(p1);
        }

        @Override
        Paint java2d() {
            // LinearGradientPaint needs strictly increasing fractions, which fractions() produces.
            return new LinearGradientPaint(p0, p1, fractions(pos), colors(color),
                    repeating ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE);
        }

        @Override
        Row rows(AffineTransform inv) {
            // t as an affine function of the device pixel
            double a = inv.getScaleX() * vx + inv.getShearY() * vy;
            double b = inv.getShearX() * vx + inv.getScaleY() * vy;
            double c = (inv.getTranslateX() - x0) * vx + (inv.getTranslateY() - y0) * vy;
            return (out, off, x, y, w) -> {
                double rowT = b * (y + 0.5) + c;
                // When t does not change along a row, as for an unrotated top-to-bottom gradient,
                // the whole row takes one colour.
                if (a == 0) {
                    Arrays.fill(out, off, off + w, at(rowT));
                } else {
                    for (int i = 0; i < w; i++) {
                        out[off + i] = at(a * (x + i + 0.5) + rowT);
                    }
                }
            };
        }
    }

    private static final class RadialPaint extends StopPaint {
        final double cx, cy, radius, squash;

        RadialPaint(double cx, double cy, double radius, double squash, List<Stop> stops, boolean repeating) {
            super(stops, repeating);
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
            this.squash = squash;
        }

        @Override
        double length() {
            // Uses the shorter of the two radii, so the steepness test in createContext errs
            // toward sampling.
            return radius * Math.min(1, squash);
        }

        @Override
        Paint java2d() {
            // The float check keeps a radius that rounds to zero or is NaN from reaching
            // RadialGradientPaint; null sends createContext to sampling.
            if (!((float) radius > 0f)) return null;
            AffineTransform t = new AffineTransform();
            // Scales y about the centre by squash, turning the circle of the given radius into the
            // ellipse.
            t.translate(cx, cy);
            t.scale(1, squash);
            t.translate(-cx, -cy);
            return new RadialGradientPaint(new Point2D.Double(cx, cy), (float) radius, new Point2D.Double(cx, cy),
                    fractions(pos), colors(color),
                    repeating ? MultipleGradientPaint.CycleMethod.REPEAT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
                    MultipleGradientPaint.ColorSpaceType.SRGB, t);
        }

        @Override
        Row rows(AffineTransform inv) {
            // device pixel → offset from the centre in radius units
            double kx = 1 / radius, ky = 1 / (radius * squash);
            double m00 = inv.getScaleX() * kx, m01 = inv.getShearX() * kx, m02 = (inv.getTranslateX() - cx) * kx;
            double m10 = inv.getShearY() * ky, m11 = inv.getScaleY() * ky, m12 = (inv.getTranslateY() - cy) * ky;
            return (out, off, x, y, w) -> {
                double py = y + 0.5;
                // Per-row terms are computed once; only the column terms change inside the loop.
                double bx = m01 * py + m02, by = m11 * py + m12;
                for (int i = 0; i < w; i++) {
                    double px = x + i + 0.5;
                    double dx = m00 * px + bx, dy = m10 * px + by;
                    out[off + i] = at(Math.sqrt(dx * dx + dy * dy));
                }
            };
        }
    }

    /** Stop positions as the strictly increasing fractions Java2D requires. */
    private static float[] fractions(double[] pos) {
        float[] f = new float[pos.length];
        float last = -1f;
        for (int i = 0; i < f.length; i++) {
            // Positions are clamped to [0,1]; a repeat or drop is bumped 1e-5 above the previous
            // value, capped at 1.
            float v = (float) Math.max(0, Math.min(1, pos[i]));
            if (v <= last) v = Math.min(1f, last + 1e-5f);
            if (v <= last) v = last;
            f[i] = v;
            last = v;
        }
        // The backward pass separates values stuck at 1. Example: [0, 1, 1] becomes [0, 0.99999,
        // 1].
        for (int i = f.length - 2; i >= 0; i--) {
            if (f[i] >= f[i + 1]) f[i] = Math.max(0f, f[i + 1] - 1e-5f);
        }
        return f;
    }

    private static Color[] colors(int[] argb) {
        Color[] c = new Color[argb.length];
        // The true flag keeps each stop's alpha byte in the Color.
        for (int i = 0; i < c.length; i++) c[i] = new Color(argb[i], true);
        return c;
    }

}
