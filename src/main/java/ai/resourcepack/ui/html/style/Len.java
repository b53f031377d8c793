package ai.resourcepack.ui.html.style;

import ai.resourcepack.ui.html.css.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A CSS length resolved to pixels, except for the parts that need a basis: percentages, and
 * {@code calc()}, {@code min()}, {@code max()} and {@code clamp()} expressions containing them.
 * {@link #of(double)} resolves it against a basis once that is known.
 */
public abstract class Len {

    /** Resolved values are clamped to this magnitude. */
    static final double LIMIT = 33_554_432;

    /** Resolves this length against the given basis, in pixels. */
    public abstract double of(double basis);

    public abstract boolean relative();

    /**
     * NaN becomes 0 and infinities are pinned to ±LIMIT, so a resolved length is never NaN or
     * infinite.
     */
    static double clamp(double v) {
        if (Double.isNaN(v)) return 0;
        return Math.max(-LIMIT, Math.min(LIMIT, v));
    }

    public static final Len ZERO = px(0);

    public static Len px(double v) { return new Fixed(v); }
    public static Len pct(double v) { return new Percent(v); }

    /**
     * A length with no percentage inside is resolved to pixels when parsed, so the basis is
     * ignored.
     */
    private static final class Fixed extends Len {
        final double px;
        Fixed(double px) { this.px = clamp(px); }
        @Override public double of(double basis) { return px; }
        @Override public boolean relative() { return false; }
        @Override public String toString() { return px + "px"; }
        @Override public boolean equals(Object o) {
            return o instanceof Fixed f && Double.compare(f.px, px) == 0;
        }
        @Override public int hashCode() { return Double.hashCode(px); }
    }

    private static final class Percent extends Len {
        final double pct;
        Percent(double pct) { this.pct = pct; }
        /**
         * For example, 50% of a 640px basis is 320px. A NaN basis gives 0 instead of propagating.
         */
        @Override public double of(double basis) {
            return Double.isNaN(basis) ? 0 : clamp(basis * pct / 100);
        }
        @Override public boolean relative() { return true; }
        @Override public String toString() { return pct + "%"; }
        @Override public boolean equals(Object o) {
            return o instanceof Percent p && Double.compare(p.pct, pct) == 0;
        }
        /**
         * The +1 keeps a percentage's hash apart from a fixed length with the same number.
         */
        @Override public int hashCode() { return 31 * Double.hashCode(pct) + 1; }
    }

    /**
     * A combination of other lengths, evaluated only once the basis is known.
     */
    private static final class Expr extends Len {
        /** '+' (sum), '*' (scale the single term), 'm' (min) or 'M' (max). */
        final char op;
        final List<Len> terms;
        /** The scale applied by '*'. */
        final double factor;
        Expr(char op, List<Len> terms, double factor) {
            this.op = op;
            this.terms = terms;
            this.factor = factor;
        }
        /**
         * min starts from MAX_VALUE and max from -MAX_VALUE. Every Expr that parse builds has at
         * least one term.
         */
        @Override public double of(double basis) {
            double r;
            switch (op) {
                case '+' -> {
                    r = 0;
                    for (Len t : terms) r += t.of(basis);
                }
                case 'm' -> {
                    r = Double.MAX_VALUE;
                    for (Len t : terms) r = Math.min(r, t.of(basis));
                }
                case '*' -> r = terms.get(0).of(basis) * factor;
                // Covers 'M' (max).
                default -> {
                    r = -Double.MAX_VALUE;
                    for (Len t : terms) r = Math.max(r, t.of(basis));
                }
            }
            return clamp(r);
        }
        @Override public boolean relative() {
            for (Len t : terms) if (t.relative()) return true;
            return false;
        }
        @Override public boolean equals(Object o) {
            return o instanceof Expr x && x.op == op && Double.compare(x.factor, factor) == 0
                    && x.terms.equals(terms);
        }
        @Override public int hashCode() { return (op * 31 + Double.hashCode(factor)) * 31 + terms.hashCode(); }
    }

    /** The parts of resolving a length that we do know when the value is read. */
    public record Context(double fontSize, double rootFontSize, double viewportWidth, double viewportHeight) {}

    /** Maximum nesting of functions and parentheses in one expression. */
    private static final int MAX_NESTING = 32;

    public static Len parse(String s, Context c) {
        return parse(s, c, 0);
    }

    /**
     * depth counts the functions and parentheses already entered. The bound applies only to
     * function calls, since a plain unit cannot nest.
     */
    private static Len parse(String s, Context c, int depth) {
        s = s.trim();
        if (s.isEmpty()) return null;
        String lower = s.toLowerCase(Locale.ROOT);
        boolean function = lower.startsWith("calc(") || lower.startsWith("-webkit-calc(")
                || lower.startsWith("min(") || lower.startsWith("max(") || lower.startsWith("clamp(");
        if (function && depth >= MAX_NESTING) return null;

        if (lower.startsWith("calc(") || lower.startsWith("-webkit-calc(")) {
            // The body is everything between the first '(' and the last character.
            String inner = s.substring(s.indexOf('(') + 1, s.length() - 1);
            Object v = new Calc(inner, c, depth + 1).sum();
            if (v instanceof Len l) return l;
            // A plain number is not a length, except 0, which is taken as 0px. So calc(2 + 3)
            // gives null and calc(1 - 1) gives ZERO.
            if (v instanceof Double d && d == 0) return ZERO;
            return null;
        }

        for (String fn : new String[]{"min", "max", "clamp"}) {
            String inner = Values.fn(s, fn);
            // Null means s is not this function, so the next name is tried.
            if (inner == null) continue;
            List<Len> args = new ArrayList<>();
            for (String part : Values.splitCommas(inner)) {
                Object v = new Calc(part, c, depth + 1).sum();
                if (v instanceof Len l) {
                    args.add(l);
                } else if (v instanceof Double d && d == 0) {
                    args.add(ZERO);
                } else {
                    return null;
                }
            }
            if (args.isEmpty()) return null;
            return switch (fn) {
                case "min" -> new Expr('m', args, 1);
                case "max" -> new Expr('M', args, 1);
                // clamp(min, val, max) = max(min, min(val, max))
                default -> args.size() == 3 ? new Expr('M', List.of(args.get(0),
                        new Expr('m', List.of(args.get(1), args.get(2)), 1)), 1) : null;
            };
        }
        // No function matched, so the value must be a single number with a unit, read lower-cased.
        return unit(lower, c);
    }

    /** A number and its unit. Unknown units, and unitless numbers other than 0, give null. */
    static Len unit(String s, Context c) {
        // The number ends at the first character that cannot belong to it. 'e' counts only as an
        // exponent: it must not be first and must be followed by a digit or '-'. So "1em" stops
        // before the unit, while "1e3px" reads as 1000px.
        int i = 0;
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'
                || s.charAt(i) == '-' || s.charAt(i) == '+'
                || s.charAt(i) == 'e' && i > 0 && i + 1 < s.length()
                        && (Character.isDigit(s.charAt(i + 1)) || s.charAt(i + 1) == '-'))) i++;
        if (i == 0) return null;
        double v;
        try { v = Double.parseDouble(s.substring(0, i)); } catch (NumberFormatException e) { return null; }
        return switch (s.substring(i)) {
            case "px" -> px(v);
            case "%" -> pct(v);
            case "em" -> px(v * c.fontSize);
            case "rem" -> px(v * c.rootFontSize);
            // ex and ch are taken as half the font size. For example, 2ch at a 16px font is 16px.
            case "ex", "ch" -> px(v * c.fontSize * 0.5);
            case "lh" -> px(v * c.fontSize * 1.2);
            // Small, large and dynamic viewport units all use the one viewport size. For example,
            // 10vw at 1280px wide is 128px.
            case "vw", "svw", "lvw", "dvw" -> px(v * c.viewportWidth / 100);
            case "vh", "svh", "lvh", "dvh" -> px(v * c.viewportHeight / 100);
            case "vmin" -> px(v * Math.min(c.viewportWidth, c.viewportHeight) / 100);
            case "vmax" -> px(v * Math.max(c.viewportWidth, c.viewportHeight) / 100);
            // Absolute units use 96px per inch. So 12pt is 16px and 1cm is about 37.8px.
            case "pt" -> px(v * 4 / 3.0);
            case "pc" -> px(v * 16);
            case "in" -> px(v * 96);
            case "cm" -> px(v * 96 / 2.54);
            case "mm" -> px(v * 96 / 25.4);
            case "q" -> px(v * 96 / 101.6);
            // A unitless 0 is a length; any other unitless number is not.
            case "" -> v == 0 ? ZERO : null;
            default -> null;
        };
    }

    /**
     * Recursive-descent evaluator for an expression body. Each step yields a {@link Double} for
     * a plain number, a {@link Len} for a length, or null when the input is invalid.
     */
    private static final class Calc {
        private final String s;
        private final Context c;
        private int pos;
        /** Current nesting of parentheses and functions, bounded by {@link #MAX_NESTING}. */
        private int depth;
        Calc(String s, Context c, int depth) {
            this.s = s.trim();
            this.c = c;
            this.depth = depth;
        }

        /** A sum or difference of products. */
        Object sum() {
            Object left = product();
            List<Len> terms = null;
            while (true) {
                skip();
                if (pos >= s.length()) break;
                char op = s.charAt(pos);
                if (op != '+' && op != '-') break;
                pos++;
                Object right = product();
                if (left == null || right == null) return null;
                // Plain numbers fold only until a length appears. After that, a number term must
                // be 0 (see asLen). So "2 + 3" gives 5.0, and "10px + 2" gives null. "100% - 20px"
                // becomes the sum of 100% and 20px scaled by -1.
                if (terms == null && left instanceof Double a && right instanceof Double b) {
                    // Two plain numbers fold into one.
                    left = op == '+' ? a + b : a - b;
                    continue;
                }
                Len b = asLen(right);
                if (terms == null) {
                    Len a = asLen(left);
                    if (a == null) return null;
                    terms = new ArrayList<>();
                    terms.add(a);
                }
                if (b == null) return null;
                // subtracting is adding the term scaled by -1
                terms.add(op == '+' ? b : new Expr('*', List.of(b), -1));
            }
            // If no length appeared, the folded number goes back as a Double, and the caller
            // decides whether it is acceptable.
            return terms == null ? left : new Expr('+', terms, 1);
        }

        /** A length as is, a plain 0 as {@link #ZERO}, anything else null. */
        private static Len asLen(Object o) {
            if (o instanceof Len l) return l;
            if (o instanceof Double d && d == 0) return ZERO;
            return null;
        }

        /** Terms multiplied or divided; at least one side of each step must be a plain number. */
        private Object product() {
            Object left = atom();
            while (true) {
                skip();
                if (pos >= s.length()) return left;
                char op = s.charAt(pos);
                if (op != '*' && op != '/') return left;
                pos++;
                Object right = atom();
                if (left == null || right == null) return null;
                if (op == '/') {
                    // Division needs a non-zero plain number on the right. "50% / 2" becomes 50%
                    // scaled by 0.5, while "10px / 1px" gives null.
                    if (!(right instanceof Double d) || d == 0) return null;
                    left = left instanceof Double a ? a / d : new Expr('*', List.of((Len) left), 1 / d);
                    continue;
                }
                // Multiplying two lengths gives null.
                if (left instanceof Double a && right instanceof Double b) left = a * b;
                else if (left instanceof Double a) left = new Expr('*', List.of((Len) right), a);
                else if (right instanceof Double b) left = new Expr('*', List.of((Len) left), b);
                else return null;
            }
        }

        /** A number, a length, a function, or a parenthesised expression. */
        private Object atom() {
            skip();
            if (pos >= s.length()) return null;
            char ch = s.charAt(pos);
            if (ch == '(') {
                // Parentheses and nested functions share one depth bound.
                if (depth >= MAX_NESTING) return null;
                pos++;
                depth++;
                Object v = sum();
                depth--;
                skip();
                // A missing ')' at the end of the input is tolerated.
                if (pos < s.length() && s.charAt(pos) == ')') pos++;
                return v;
            }
            int start = pos;
            // a nested function is handed to Len.parse
            if (Character.isLetter(ch)) {
                while (pos < s.length() && s.charAt(pos) != '(') pos++;
                // The balanced scan moves pos past the ')' that closes the first '('. The whole
                // call, name included, goes to Len.parse at the current depth, and unknown names
                // come back null.
                int open = 0;
                while (pos < s.length()) {
                    if (s.charAt(pos) == '(') {
                        open++;
                    } else if (s.charAt(pos) == ')' && --open == 0) {
                        pos++;
                        break;
                    }
                    pos++;
                }
                return Len.parse(s.substring(start, pos), c, depth);
            }
            // A leading sign belongs to the token. The token then runs over letters, digits, '.'
            // and '%', so "-20px" and "50%" are each one token.
            if (ch == '+' || ch == '-') pos++;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos))
                    || s.charAt(pos) == '.' || s.charAt(pos) == '%')) pos++;
            String tok = s.substring(start, pos).toLowerCase(Locale.ROOT);
            // A token that reads as a plain number stays a Double; otherwise it is tried as a
            // number with a unit.
            Double num = Values.number(tok);
            if (num != null) return num;
            return Len.unit(tok, c);
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }
    }
}
