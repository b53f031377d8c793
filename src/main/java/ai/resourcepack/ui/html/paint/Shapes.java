package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.style.Len;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Box geometry with border radii. Radii travel as eight values, x/y per corner in the order
 * top-left, top-right, bottom-right, bottom-left, or null when every corner is square.
 */
final class Shapes {

    /** Control-point distance of a cubic quarter ellipse, as a share of its radius. */
    private static final double KAPPA = 0.5522847498307936;

    private Shapes() {}

    /** The border radii of the box's border box (percentages of its width and height), shrunk to
     * fit it; null when all are square. */
    static double[] radii(Box b) {
        Len[] v = b.style.borderRadius;
        double[] r = new double[8];
        for (int i = 0; i < 8; i++) r[i] = Math.max(0, v[i].of(i % 2 == 0 ? b.w : b.h));
        return fitted(r, b.w, b.h);
    }

    /** The radii scaled down so adjacent corners do not overlap on a w×h rect; a corner with one
     * zero radius is square; null when all are square. */
    private static double[] fitted(double[] r, double w, double h) {
        if (r == null) return null;
        double[] out = r.clone();
        boolean any = false;
        for (int i = 0; i < 8; i += 2) {
            if (!(out[i] > 0) || !(out[i + 1] > 0)) out[i] = out[i + 1] = 0;
            else any = true;
        }
        if (!any) return null;
        double f = Math.min(Math.min(fit(w, out[0] + out[2]), fit(w, out[6] + out[4])),
                Math.min(fit(h, out[1] + out[7]), fit(h, out[3] + out[5])));
        if (f < 1) for (int i = 0; i < 8; i++) out[i] *= Math.max(0, f);
        return out;
    }

    private static double fit(double side, double sum) {
        return sum <= 0 ? 1 : side / sum;
    }

    /** The rect, or with radii a rounded rect with elliptical corners. A plain
     * {@link Rectangle2D} whenever no corner is rounded. */
    static Shape rect(double x, double y, double w, double h, double[] radii) {
        double[] r = w > 0 && h > 0 ? fitted(radii, w, h) : null;
        if (r == null) return new Rectangle2D.Double(x, y, w, h);
        double k = 1 - KAPPA, x1 = x + w, y1 = y + h;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + r[0], y);
        p.lineTo(x1 - r[2], y);
        p.curveTo(x1 - r[2] * k, y, x1, y + r[3] * k, x1, y + r[3]);
        p.lineTo(x1, y1 - r[5]);
        p.curveTo(x1, y1 - r[5] * k, x1 - r[4] * k, y1, x1 - r[4], y1);
        p.lineTo(x + r[6], y1);
        p.curveTo(x + r[6] * k, y1, x, y1 - r[7] * k, x, y1 - r[7]);
        p.lineTo(x, y + r[1]);
        p.curveTo(x, y + r[1] * k, x + r[0] * k, y, x + r[0], y);
        p.closePath();
        return p;
    }

    /** The radii of an edge inset by the given widths (padding and content boxes); null stays null. */
    static double[] inset(double[] radii, double top, double right, double bottom, double left) {
        if (radii == null) return null;
        double[] by = {left, top, right, top, right, bottom, left, bottom};
        double[] r = new double[8];
        for (int i = 0; i < 8; i++) r[i] = Math.max(0, radii[i] - by[i]);
        return fitted(r, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /** The radii of an edge grown by {@code by} (margin box, shadow spread): rounded corners grow,
     * small ones less than by, and square ones stay square; null stays null. */
    static double[] outset(double[] radii, double by) {
        if (radii == null) return null;
        double[] r = new double[8];
        for (int i = 0; i < 8; i++) {
            double v = radii[i];
            r[i] = v <= 0 ? 0 : v >= by ? Math.max(0, v + by) : v + by * (1 + Math.pow(v / by - 1, 3));
        }
        return fitted(r, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /** Intersects the clip with the shape. */
    static void clip(Graphics2D g, Shape shape) {
        g.clip(shape);
    }

    /**
     * Fills the ring between two rects in whole device pixels, so its edges are sharp and meet
     * the content without a blended seam. A side with any width keeps at least one pixel. False
     * when the transform is not axis-aligned (the caller then fills the geometric ring).
     */
    static boolean fillPixels(Graphics2D g, Rectangle2D outer, Rectangle2D inner) {
        AffineTransform t = g.getTransform();
        if (!(t.getShearX() == 0 && t.getShearY() == 0) && !(t.getScaleX() == 0 && t.getScaleY() == 0))
            return false;
        Rectangle2D o = t.createTransformedShape(outer).getBounds2D();
        Rectangle2D i = t.createTransformedShape(inner).getBounds2D();
        int ox0 = (int) Math.round(o.getMinX()), oy0 = (int) Math.round(o.getMinY());
        int ox1 = (int) Math.round(o.getMaxX()), oy1 = (int) Math.round(o.getMaxY());
        if (ox1 <= ox0 || oy1 <= oy0) return true;
        g.setTransform(new AffineTransform());
        if (inner.getWidth() <= 0 || inner.getHeight() <= 0) {
            g.fill(new Rectangle(ox0, oy0, ox1 - ox0, oy1 - oy0));
        } else {
            int ix0 = edge(i.getMinX(), o.getMinX(), ox0, 1), iy0 = edge(i.getMinY(), o.getMinY(), oy0, 1);
            int ix1 = edge(i.getMaxX(), o.getMaxX(), ox1, -1), iy1 = edge(i.getMaxY(), o.getMaxY(), oy1, -1);
            ix1 = Math.max(ix0, ix1);
            iy1 = Math.max(iy0, iy1);
            fill(g, ox0, oy0, ox1, iy0);
            fill(g, ox0, iy1, ox1, oy1);
            fill(g, ox0, iy0, ix0, iy1);
            fill(g, ix1, iy0, ox1, iy1);
        }
        g.setTransform(t);
        return true;
    }

    /** An inner edge in whole pixels, at least a pixel in from the outer one when the side has width. */
    private static int edge(double inner, double outer, int outerPx, int dir) {
        int px = (int) Math.round(inner);
        if (Math.abs(inner - outer) > 1e-9 && px * dir < (outerPx + dir) * dir) px = outerPx + dir;
        return px;
    }

    private static void fill(Graphics2D g, int x0, int y0, int x1, int y1) {
        if (x1 > x0 && y1 > y0) g.fill(new Rectangle(x0, y0, x1 - x0, y1 - y0));
    }
}
