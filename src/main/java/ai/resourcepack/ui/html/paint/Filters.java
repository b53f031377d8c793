package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CSS {@code filter} on a layer and {@code backdrop-filter} on what lies under a box: blur(),
 * drop-shadow() and the colour functions (brightness, contrast, grayscale, hue-rotate, invert,
 * opacity, saturate, sepia), applied in the order listed. A blur() length is the Gaussian's sigma;
 * a drop-shadow's blur is a radius, two sigmas, as for box-shadow. url() references are skipped.
 */
final class Filters {
    private Filters() {}

    /** One function of a filter list: its lower-case name and its argument text. */
    private record Fn(String name, String arg) {
    }

    private static List<Fn> fns(String filter) {
        List<Fn> out = new ArrayList<>();
        for (String f : Values.splitSpaces(filter == null ? "" : filter.trim())) {
            int open = f.indexOf('(');
            if (open > 0 && f.endsWith(")"))
                out.add(new Fn(f.substring(0, open).trim().toLowerCase(Locale.ROOT),
                        f.substring(open + 1, f.length() - 1).trim()));
        }
        return out;
    }

    /** Applies the filter list in place to a layer painted at the given device scale. */
    static void apply(BufferedImage img, String filter, double scale, Style s, RenderBudget budget) {
        run(img, fns(filter), true, scale, s, budget);
    }

    private static void run(BufferedImage img, List<Fn> fns, boolean blurs, double scale, Style s,
                            RenderBudget budget) {
        int[] px = Painter.pixels(img);
        int n = img.getWidth() * img.getHeight();
        boolean pre = img.getType() == BufferedImage.TYPE_INT_ARGB_PRE;
        for (Fn f : fns) {
            budget.check();
            switch (f.name) {
                case "blur" -> {
                    double sigma = sigma(f, s) * scale;
                    if (!blurs || sigma < 0.5) continue;
                    // blurring mixes colours by their coverage, so straight alpha is premultiplied first
                    if (!pre) premultiply(px, n, true);
                    Blur.blur(img, sigma, budget);
                    if (!pre) premultiply(px, n, false);
                }
                case "drop-shadow" -> dropShadow(img, f.arg, scale, s, budget);
                default -> {
                    double[] m = matrix(f);
                    if (m != null) color(px, n, m, pre);
                }
            }
        }
    }

    /** The sigma of a blur() in CSS px, or the blur radius of a drop-shadow() as sigma; 0 otherwise. */
    private static double sigma(Fn f, Style s) {
        if (f.name.equals("drop-shadow")) {
            List<Shadows.Shadow> sh = Shadows.parse(f.arg, s);
            return sh.size() == 1 ? sh.get(0).blur() / 2 : 0;
        }
        if (!f.name.equals("blur") || f.arg.isEmpty()) return 0;
        Len l = Len.parse(f.arg, s.context);
        return l == null ? 0 : Math.max(0, l.of(0));
    }

    /** The layer over its own shadow: its alpha moved by the offsets, blurred and tinted. */
    private static void dropShadow(BufferedImage img, String arg, double scale, Style s, RenderBudget budget) {
        List<Shadows.Shadow> list = Shadows.parse(arg, s);
        if (list.size() != 1) return;
        Shadows.Shadow sh = list.get(0);
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage shadow = PixelPool.image(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = shadow.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, AffineTransform.getTranslateInstance(sh.x() * scale, sh.y() * scale), null);
        g.dispose();
        Blur.shadow(shadow, sh.blur() / 2 * scale, sh.color(), budget);
        BufferedImage out = PixelPool.image(w, h, img.getType());
        g = out.createGraphics();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (sh.color() >>> 24) / 255f));
        g.drawImage(shadow, 0, 0, null);
        g.setComposite(AlphaComposite.SrcOver);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        System.arraycopy(Painter.pixels(out), 0, Painter.pixels(img), 0, w * h);
        PixelPool.give(shadow);
        PixelPool.give(out);
    }

    /** A colour function as a matrix: three rows of r, g, b and offset (in 0..1), then the alpha
     * factor; null for anything else or an invalid amount. */
    private static double[] matrix(Fn f) {
        double v;
        if (f.name.equals("hue-rotate")) {
            Double deg = f.arg.isEmpty() ? Double.valueOf(0) : Values.angle(f.arg);
            if (deg == null) return null;
            double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
            return new double[]{
                0.213 + c * 0.787 - s * 0.213, 0.715 - c * 0.715 - s * 0.715, 0.072 - c * 0.072 + s * 0.928, 0,
                0.213 - c * 0.213 + s * 0.143, 0.715 + c * 0.285 + s * 0.140, 0.072 - c * 0.072 - s * 0.283, 0,
                0.213 - c * 0.213 - s * 0.787, 0.715 - c * 0.715 + s * 0.715, 0.072 + c * 0.928 + s * 0.072, 0, 1};
        }
        if (f.arg.isEmpty()) v = 1;
        else {
            boolean pct = f.arg.endsWith("%");
            Double d = Values.number(pct ? f.arg.substring(0, f.arg.length() - 1) : f.arg);
            if (d == null || d < 0) return null;
            v = pct ? d / 100 : d;
        }
        double a = Math.min(1, v);
        return switch (f.name) {
            case "grayscale" -> toward(new double[]{0.2126, 0.7152, 0.0722, 0.2126, 0.7152, 0.0722,
                0.2126, 0.7152, 0.0722}, 1 - a);
            case "sepia" -> toward(new double[]{0.393, 0.769, 0.189, 0.349, 0.686, 0.168,
                0.272, 0.534, 0.131}, 1 - a);
            case "saturate" -> toward(new double[]{0.213, 0.715, 0.072, 0.213, 0.715, 0.072,
                0.213, 0.715, 0.072}, v);
            case "brightness" -> new double[]{v, 0, 0, 0, 0, v, 0, 0, 0, 0, v, 0, 1};
            case "contrast" -> new double[]{v, 0, 0, 0.5 - 0.5 * v, 0, v, 0, 0.5 - 0.5 * v,
                0, 0, v, 0.5 - 0.5 * v, 1};
            case "invert" -> new double[]{1 - 2 * a, 0, 0, a, 0, 1 - 2 * a, 0, a, 0, 0, 1 - 2 * a, a, 1};
            case "opacity" -> new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, a};
            default -> null;
        };
    }

    /** The 3×3 matrix t + k (identity - t), as a colour matrix without offsets. */
    private static double[] toward(double[] t, double k) {
        double[] m = new double[13];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                m[i * 4 + j] = t[i * 3 + j] + k * ((i == j ? 1 : 0) - t[i * 3 + j]);
        m[12] = 1;
        return m;
    }

    /** Applies a colour matrix to straight colour, clamping to the byte range. */
    private static void color(int[] px, int n, double[] m, boolean pre) {
        for (int i = 0; i < n; i++) {
            int c = px[i], a = c >>> 24;
            if (a == 0) continue;
            double r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            if (pre) {
                r = r * 255 / a;
                g = g * 255 / a;
                b = b * 255 / a;
            }
            int na = clamp(a * m[12]);
            double f = pre ? na / 255.0 : 1;
            int nr = clamp((m[0] * r + m[1] * g + m[2] * b + m[3] * 255) * f);
            int ng = clamp((m[4] * r + m[5] * g + m[6] * b + m[7] * 255) * f);
            int nb = clamp((m[8] * r + m[9] * g + m[10] * b + m[11] * 255) * f);
            px[i] = na << 24 | Math.min(nr, pre ? na : 255) << 16 | Math.min(ng, pre ? na : 255) << 8
                    | Math.min(nb, pre ? na : 255);
        }
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** Converts straight-alpha pixels to premultiplied ones, or back. */
    private static void premultiply(int[] px, int n, boolean to) {
        for (int i = 0; i < n; i++) {
            int c = px[i], a = c >>> 24;
            if (a == 255) continue;
            if (a == 0) {
                px[i] = 0;
                continue;
            }
            int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
            if (to) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            } else {
                r = Math.min(255, (r * 255 + a / 2) / a);
                g = Math.min(255, (g * 255 + a / 2) / a);
                b = Math.min(255, (b * 255 + a / 2) / a);
            }
            px[i] = a << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Applies the box's backdrop-filter to the surface pixels under the shape, as far as the clip
     * and the needed device rect reach. The filter reads the surface around the shape; large blurs
     * run on a coarse cell grid fixed to the page (originX/originY is where the drawable's origin
     * sits there), so every band and partial repaint blurs the same cells.
     */
    static void backdrop(Graphics2D g, BufferedImage surface, Shape shape, Style s, double scale,
                         int originX, int originY, Rectangle needed, RenderBudget budget) {
        AffineTransform dev = g.getTransform();
        Shape onDevice = dev.createTransformedShape(shape);
        Rectangle all = new Rectangle(surface.getWidth(), surface.getHeight());
        Rectangle box = onDevice.getBounds().intersection(all);
        if (g.getClip() != null) box = box.intersection(dev.createTransformedShape(g.getClip()).getBounds());
        if (needed != null) box = box.intersection(needed);
        if (box.isEmpty()) return;
        List<Fn> fns = fns(s.backdropFilter);
        double blur = 0;
        for (Fn f : fns) if (f.name.equals("blur")) blur += Math.pow(sigma(f, s) * scale, 2);
        blur = Math.sqrt(blur);
        int k = Blur.step(blur);
        // the read rect, in whole cells of the page's grid
        Rectangle read = new Rectangle(box);
        int pad = reach(s.backdropFilter, s, scale) + (k > 1 ? 2 * k : 0);
        read.grow(pad, pad);
        int x0 = Math.floorDiv(originX + read.x, k) * k - originX, y0 = Math.floorDiv(originY + read.y, k) * k - originY;
        int x1 = Math.floorDiv(originX + read.x + read.width + k - 1, k) * k - originX;
        int y1 = Math.floorDiv(originY + read.y + read.height + k - 1, k) * k - originY;
        read = new Rectangle(x0, y0, x1 - x0, y1 - y0);
        Rectangle in = read.intersection(all);
        BufferedImage img = PixelPool.uncleared(read.width, read.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D ig = img.createGraphics();
        ig.setComposite(AlphaComposite.Src);
        ig.drawImage(surface.getSubimage(in.x, in.y, in.width, in.height), in.x - read.x, in.y - read.y, null);
        ig.dispose();
        extend(Painter.pixels(img), read.width, read.height, in.x - read.x, in.y - read.y, in.width, in.height);
        if (k > 1) {
            BufferedImage small = Blur.blurredCopy(img, blur, k, budget);
            ig = img.createGraphics();
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            ig.setComposite(AlphaComposite.Src);
            ig.drawImage(small, 0, 0, read.width, read.height, null);
            ig.dispose();
            PixelPool.give(small);
        }
        run(img, fns, k <= 1, scale, s, budget);
        // the filtered pixels replace the surface's inside the shape, blended only at its edge
        Paint oldPaint = g.getPaint();
        Composite oldComposite = g.getComposite();
        g.setTransform(new AffineTransform());
        Shape clip = g.getClip();
        g.clip(box);
        g.setComposite(AlphaComposite.Src);
        g.setPaint(new TexturePaint(img, new Rectangle2D.Double(read.x, read.y, read.width, read.height)));
        g.fill(onDevice);
        g.setClip(clip);
        g.setPaint(oldPaint);
        g.setComposite(oldComposite);
        g.setTransform(dev);
        PixelPool.give(img);
    }

    /** The combined blur of a filter list in CSS px (as a sigma, for reach); 0 without blur. */
    static double blurRadius(String filter, Style s) {
        double sum = 0;
        for (Fn f : fns(filter)) sum += Math.pow(sigma(f, s), 2);
        return Math.sqrt(sum);
    }

    /** The blur of the box's backdrop-filter in CSS px. */
    static double backdropBlur(Style s) {
        return blurRadius(s.backdropFilter, s);
    }

    /** The device px a backdrop blur reads around its box. */
    static int backdropPad(double blur, double scale) {
        double sigma = blur * scale;
        int k = Blur.step(sigma);
        return Blur.support(sigma) + (k > 1 ? 2 * k : 0);
    }

    /** The device px the filter's effects reach beyond what was painted: each blur's support and
     * each drop-shadow's offset and blur, added up. */
    static int reach(String filter, Style s, double scale) {
        int reach = 0;
        for (Fn f : fns(filter)) {
            if (f.name.equals("blur")) reach += Blur.support(sigma(f, s) * scale);
            else if (f.name.equals("drop-shadow")) {
                List<Shadows.Shadow> sh = Shadows.parse(f.arg, s);
                if (sh.size() == 1) reach += (int) Math.ceil(Math.max(Math.abs(sh.get(0).x()),
                        Math.abs(sh.get(0).y())) * scale) + Blur.support(sh.get(0).blur() / 2 * scale);
            }
        }
        return reach;
    }

    /** The device px a layer's filter reads and writes beyond a rect: its reach, and with a coarse
     * grid the cells either side too. */
    static int blurSupport(String filter, Style s, double scale) {
        double grid = gridBlur(filter, s, scale);
        return reach(filter, s, scale) + (grid > 0 ? 2 * Blur.step(grid) : 0);
    }

    /** The device sigma when the filter is one blur() large enough to run on a coarse cell grid,
     * else 0. */
    static double gridBlur(String filter, Style s, double scale) {
        List<Fn> fns = fns(filter);
        if (fns.size() != 1 || !fns.get(0).name.equals("blur")) return 0;
        double sigma = sigma(fns.get(0), s) * scale;
        return Blur.step(sigma) > 1 ? sigma : 0;
    }

    /** Fills a bufW×bufH buffer around the image at x/y/w/h inside it by repeating its edge pixels. */
    static void extend(int[] px, int bufW, int bufH, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        for (int j = y; j < y + h; j++) {
            int row = j * bufW;
            java.util.Arrays.fill(px, row, row + x, px[row + x]);
            java.util.Arrays.fill(px, row + x + w, row + bufW, px[row + x + w - 1]);
        }
        for (int j = 0; j < y; j++) System.arraycopy(px, y * bufW, px, j * bufW, bufW);
        for (int j = y + h; j < bufH; j++) System.arraycopy(px, (y + h - 1) * bufW, px, j * bufW, bufW);
    }
}
