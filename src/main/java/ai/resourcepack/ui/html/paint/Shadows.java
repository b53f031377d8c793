package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.text.TextShaper;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@code box-shadow} and {@code text-shadow}: parsed into {@link Shadow}s and painted. A shadow
 * with blur is drawn in device space into a scratch image, blurred there (a blur radius is two
 * sigmas) and blended at the shadow colour's alpha.
 */
final class Shadows {
    private Shadows() {}

    /** One shadow: offsets, blur radius and spread in CSS px, ARGB colour, and whether it is inset. */
    record Shadow(double x, double y, double blur, double spread, int color, boolean inset) {
    }

    /** The shadows of a box-shadow or text-shadow value, in the order listed (the first paints on
     * top); empty for none. An entry that is not two to four lengths, a colour and inset is dropped. */
    static List<Shadow> parse(String value, Style s) {
        if (value == null || value.isBlank() || value.trim().equalsIgnoreCase("none")) return List.of();
        List<Shadow> out = new ArrayList<>();
        next:
        for (String one : Values.splitCommas(value)) {
            double[] lens = new double[4];
            int n = 0;
            boolean inset = false;
            Integer color = null;
            for (String tok : Values.splitSpaces(one)) {
                Len l;
                if (tok.toLowerCase(Locale.ROOT).equals("inset") && !inset) inset = true;
                else if (n < 4 && (l = Len.parse(tok, s.context)) != null && !l.relative()) lens[n++] = l.of(0);
                else if (color == null && (color = Values.color(tok, s.color)) != null) continue;
                else continue next;
            }
            if (n < 2 || lens[2] < 0) continue;
            out.add(new Shadow(lens[0], lens[1], lens[2], lens[3], color == null ? s.color : color, inset));
        }
        return out;
    }

    /** One outer shadow of the x/y/w/h border box: the box moved by the offsets and grown by the
     * spread, blurred, and never painted inside the border box itself. */
    static void outer(Graphics2D g, double x, double y, double w, double h, double[] radii, Shadow sh,
                      double scale, Rectangle needed, RenderBudget budget) {
        if (sh.color() >>> 24 == 0) return;
        double sp = sh.spread();
        Shape shadow = Shapes.rect(x + sh.x() - sp, y + sh.y() - sp, w + 2 * sp, h + 2 * sp,
                sp >= 0 ? Shapes.outset(radii, sp) : Shapes.inset(radii, -sp, -sp, -sp, -sp));
        Shape box = Shapes.rect(x, y, w, h, radii);
        double sigma = sh.blur() / 2 * scale;
        if (sigma < 0.5) {
            Area a = new Area(shadow);
            a.subtract(new Area(box));
            g.setColor(new Color(sh.color(), true));
            g.fill(a);
            return;
        }
        AffineTransform dev = g.getTransform();
        Rectangle r = area(g, shadow.getBounds2D(), sigma, needed);
        if (r == null) return;
        BufferedImage img = PixelPool.image(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D lg = layer(img, r, dev);
        lg.fill(shadow);
        blur(img, sigma, sh.color(), budget);
        lg.setComposite(AlphaComposite.DstOut);
        lg.fill(box);
        lg.dispose();
        blend(g, img, r, sh.color());
    }

    /** One inset shadow inside the padding box: everything outside the padding box moved by the
     * offsets and shrunk by the spread, blurred, and kept inside the padding box. */
    static void inner(Graphics2D g, Shape padding, Shadow sh, double scale, Rectangle needed,
                      RenderBudget budget) {
        if (sh.color() >>> 24 == 0) return;
        double sigma = sh.blur() / 2 * scale;
        Rectangle r = area(g, padding.getBounds2D(), Math.max(sigma, 0.5), needed);
        if (r == null) return;
        AffineTransform dev = g.getTransform();
        // the hole is the padding box offset, shrunk by the spread (grown by a negative one)
        Area hole = new Area(AffineTransform.getTranslateInstance(sh.x(), sh.y()).createTransformedShape(padding));
        if (sh.spread() != 0) {
            Area edge = new Area(new java.awt.BasicStroke((float) Math.abs(2 * sh.spread()),
                    java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND).createStrokedShape(hole));
            if (sh.spread() > 0) hole.subtract(edge);
            else hole.add(edge);
        }
        BufferedImage img = PixelPool.image(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D lg = layer(img, r, dev);
        Area outside;
        try {
            outside = new Area(dev.createInverse().createTransformedShape(new Rectangle(r)));
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            lg.dispose();
            PixelPool.give(img);
            return;
        }
        Area fill = new Area(outside);
        fill.subtract(hole);
        lg.fill(fill);
        blur(img, sigma, sh.color(), budget);
        outside.subtract(new Area(padding));
        lg.setComposite(AlphaComposite.DstOut);
        lg.fill(outside);
        lg.dispose();
        blend(g, img, r, sh.color());
    }

    /** A blurred text shadow: the text drawn at x/y (already offset) and blurred. */
    static void text(Graphics2D g, TextShaper shaper, String text, Font font, double x, double y, Shadow sh,
                     double scale, Rectangle needed, RenderBudget budget) {
        if (sh.color() >>> 24 == 0) return;
        double sigma = sh.blur() / 2 * scale;
        Rectangle r = area(g, shaper.outline(text, font, x, y).getBounds2D(), sigma, needed);
        if (r == null) return;
        BufferedImage img = PixelPool.image(r.width, r.height, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D lg = layer(img, r, g.getTransform());
        lg.setRenderingHints(g.getRenderingHints());
        shaper.draw(lg, text, font, x, y);
        lg.dispose();
        blur(img, sigma, sh.color(), budget);
        blend(g, img, r, sh.color());
    }

    /** The device rect a blurred shape of these user-space bounds paints: its bounds grown by the
     * blur's support, cut to the clip and the needed rect, and sized in whole cells of a shrunk
     * blur; null when nothing is left. */
    private static Rectangle area(Graphics2D g, Rectangle2D bounds, double sigma, Rectangle needed) {
        AffineTransform dev = g.getTransform();
        Rectangle r = dev.createTransformedShape(bounds).getBounds();
        int pad = Blur.support(sigma) + 2;
        r.grow(pad, pad);
        if (g.getClip() != null) r = r.intersection(dev.createTransformedShape(g.getClip()).getBounds());
        if (needed != null) {
            Rectangle n = new Rectangle(needed);
            n.grow(pad, pad);
            r = r.intersection(n);
        }
        if (r.isEmpty()) return null;
        int k = Blur.step(sigma);
        r.setSize(Math.ceilDiv(r.width, k) * k, Math.ceilDiv(r.height, k) * k);
        return r;
    }

    /** Graphics on the scratch image drawing what g draws, in opaque white. */
    private static Graphics2D layer(BufferedImage img, Rectangle r, AffineTransform dev) {
        Graphics2D lg = img.createGraphics();
        lg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        lg.translate(-r.x, -r.y);
        lg.transform(dev);
        lg.setColor(Color.WHITE);
        return lg;
    }

    /** Blurs the drawn alpha and tints it to the colour; large blurs run on a shrunk copy. */
    private static void blur(BufferedImage img, double sigma, int color, RenderBudget budget) {
        int k = Blur.step(sigma);
        if (k <= 1) {
            Blur.shadow(img, sigma, color, budget);
            return;
        }
        BufferedImage small = Blur.blurredCopy(img, sigma, k, budget);
        Blur.shadow(small, 0, color, budget);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setComposite(AlphaComposite.Src);
        g.drawImage(small, 0, 0, small.getWidth() * k, small.getHeight() * k, null);
        g.dispose();
        PixelPool.give(small);
    }

    /** The shadow image onto g's device pixels at the colour's alpha, and back to the pool. */
    private static void blend(Graphics2D g, BufferedImage img, Rectangle r, int color) {
        AffineTransform saved = g.getTransform();
        Composite old = g.getComposite();
        g.setTransform(new AffineTransform());
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (color >>> 24) / 255f));
        g.drawImage(img, r.x, r.y, null);
        g.setComposite(old);
        g.setTransform(saved);
        PixelPool.give(img);
    }
}
