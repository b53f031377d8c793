/*
 * Turns a CSS transform list into one AffineTransform by applying each function to it in turn. The
 * small helpers fetch and parse single arguments, and they throw IllegalArgumentException when an
 * argument is missing, extra or invalid. parse catches that exception and rejects the whole list.
 * origin resolves a transform-origin through the clip-path position parser.
 */
package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;

/**
 * CSS {@code transform} lists as 2D affine transforms. 3D functions are flattened the way a
 * flat, perspective-less view shows them: z is dropped and a rotation about x or y foreshortens.
 */
final class Transforms {
    private Transforms() {}

    /** The transform list of a w×h border box (percentages of w and h, lengths through the style),
     * or null when the list is none or invalid. */
    static AffineTransform parse(String value, double w, double h, Style s) {
        // Each function is concatenated on the right of t. For "translate(10px) rotate(90deg)" a
        // point is first rotated and then moved 10px, the order a CSS list implies.
        AffineTransform t = new AffineTransform();
        List<String> fns = Values.splitSpaces(value.trim());
        if (fns.isEmpty() || fns.get(0).equalsIgnoreCase("none")) return null;
        try {
            for (String f : fns) {
                int open = f.indexOf('(');
                // A token with no name before "(" or no closing ")", such as a bare number,
                // rejects the whole list.
                if (open <= 0 || !f.endsWith(")")) return null;
                String name = f.substring(0, open).trim().toLowerCase(Locale.ROOT);
                List<String> a = Values.splitCommas(f.substring(open + 1, f.length() - 1));
                int n = a.size();
                switch (name) {
                    // AffineTransform takes m00, m10, m01, m11, m02, m12, which is the same order
                    // as CSS matrix(a, b, c, d, e, f).
                    case "matrix" -> t.concatenate(new AffineTransform(num(a, 0, 6), num(a, 1, 6), num(a, 2, 6),
                            num(a, 3, 6), num(a, 4, 6), num(a, 5, 6)));
                    // Of the column-major sixteen values, only indices 0, 1, 4 and 5 (the 2D
                    // linear part) and 12 and 13 (x and y translation) are kept.
                    case "matrix3d" -> t.concatenate(new AffineTransform(num(a, 0, 16), num(a, 1, 16),
                            num(a, 4, 16), num(a, 5, 16), num(a, 12, 16), num(a, 13, 16)));
                    case "translate" -> t.translate(len(a, 0, w, s, 2), n > 1 ? len(a, 1, h, s, 2) : 0);
                    case "translate3d" -> {
                        // The z length is parsed only to validate it, and its value is dropped;
                        // translateZ, scale3d and scaleZ do the same.
                        len(a, 2, 0, s, 3);
                        t.translate(len(a, 0, w, s, 3), len(a, 1, h, s, 3));
                    }
                    case "translatex" -> t.translate(len(a, 0, w, s, 1), 0);
                    case "translatey" -> t.translate(0, len(a, 0, h, s, 1));
                    case "translatez" -> len(a, 0, 0, s, 1);
                    case "scale" -> {
                        double x = scale(a, 0, 2);
                        // With one argument both axes take it, so scale(2) acts as scale(2, 2).
                        t.scale(x, n > 1 ? scale(a, 1, 2) : x);
                    }
                    case "scale3d" -> {
                        scale(a, 2, 3);
                        t.scale(scale(a, 0, 3), scale(a, 1, 3));
                    }
                    case "scalex" -> t.scale(scale(a, 0, 1), 1);
                    case "scaley" -> t.scale(1, scale(a, 0, 1));
                    case "scalez" -> scale(a, 0, 1);
                    case "rotate", "rotatez" -> t.rotate(Math.toRadians(angle(a, 0, 1)));
                    // Tilting about x only shrinks the height. For rotateX(60deg) the y scale is
                    // cos 60° = 0.5, and at 90deg it is 0.
                    case "rotatex" -> t.scale(1, Math.cos(Math.toRadians(angle(a, 0, 1))));
                    case "rotatey" -> t.scale(Math.cos(Math.toRadians(angle(a, 0, 1))), 1);
                    // For skew(45deg) the x shear is tan 45° = 1, so each unit of y shifts x by
                    // one unit.
                    case "skew" -> t.shear(Math.tan(Math.toRadians(angle(a, 0, 2))),
                            n > 1 ? Math.tan(Math.toRadians(angle(a, 1, 2))) : 0);
                    case "skewx" -> t.shear(Math.tan(Math.toRadians(angle(a, 0, 1))), 0);
                    case "skewy" -> t.shear(0, Math.tan(Math.toRadians(angle(a, 0, 1))));
                    // perspective changes nothing in a flat view, but it still needs exactly one
                    // argument to be valid.
                    case "perspective" -> {
                        if (n != 1) return null;
                    }
                    default -> {
                        return null;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return t;
    }

    /** The transform-origin as an offset from the box's top-left; the centre when invalid. A third
     * (z) value is ignored. */
    static double[] origin(String value, double w, double h, Style s) {
        List<String> v = Values.splitSpaces(value.trim());
        if (v.size() > 2) v = v.subList(0, 2);
        try {
            return ClipPaths.position(String.join(" ", v), new Rectangle2D.Double(0, 0, w, h), s.context);
        } catch (IllegalArgumentException e) {
            return new double[]{w / 2, h / 2};
        }
    }

    /** Argument i of a function taking at most max arguments. */
    private static String arg(List<String> a, int i, int max) {
        // An extra argument also fails, so translateX(1px, 2px) is rejected because max is 1.
        if (a.size() > max || i >= a.size()) throw new IllegalArgumentException();
        return a.get(i);
    }

    private static double num(List<String> a, int i, int max) {
        Double v = Values.number(arg(a, i, max));
        if (v == null) throw new IllegalArgumentException();
        return v;
    }

    private static double len(List<String> a, int i, double basis, Style s, int max) {
        Len l = Len.parse(arg(a, i, max), s.context);
        if (l == null) throw new IllegalArgumentException();
        // Percentages resolve against basis: w for x, h for y, and 0 for the z lengths, which are
        // dropped anyway.
        return l.of(basis);
    }

    /** A scale factor: a number or a percentage. */
    private static double scale(List<String> a, int i, int max) {
        String v = arg(a, i, max).trim();
        if (v.endsWith("%")) {
            Double p = Values.number(v.substring(0, v.length() - 1));
            if (p == null) throw new IllegalArgumentException();
            // A percentage is a factor over 100, so scale(50%) gives 0.5.
            return p / 100;
        }
        return num(a, i, max);
    }

    private static double angle(List<String> a, int i, int max) {
        Double v = Values.angle(arg(a, i, max));
        if (v == null) throw new IllegalArgumentException();
        return v;
    }
}
