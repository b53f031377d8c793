/*
 * Evaluates a CSS media query list against a viewport width and height. `parse` splits the text on
 * commas into lowercased queries, and `and` links a nested rule's media to an outer one, so
 * `evaluate` needs the outer chain to match before any single query can match. Each query is split
 * on the word "and" into media types and parenthesised features. Features are tested by name or
 * through the comparison-operator range syntax, with lengths turned into pixels. `matches` keeps
 * the last size and its answer per instance in a volatile field.
 */
package ai.resourcepack.ui.html.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Media {
    private final List<String> queries;
    /**
     * Enclosing media that must also match; null at the top of a chain.
     */
    private final Media and;
    /**
     * Size and result sit in one immutable record, so a reader sees a consistent triple without
     * locking.
     */
    private volatile Answer last;

    private Media(List<String> queries, Media and) {
        this.queries = queries;
        this.and = and;
    }

    public static Media parse(String text) {
        List<String> qs = new ArrayList<>();
        for (String q : Values.splitCommas(text)) {
            // Blank entries, such as one after a trailing comma, are dropped; an empty list then
            // matches every viewport.
            if (!q.isBlank()) {
                qs.add(q.trim().toLowerCase(java.util.Locale.ROOT));
            }
        }
        return new Media(qs, null);
    }

    /**
     * Only inner's queries are kept and its own link is replaced by outer; a null outer returns
     * inner unchanged.
     */
    static Media and(Media outer, Media inner) {
        if (outer == null) {
            return inner;
        }
        return new Media(inner.queries, outer);
    }

    /** memoised evaluation for the last viewport size */
    public boolean matches(double width, double height) {
        Answer cached = last;
        // Doubles are compared exactly, so any change in size triggers a fresh evaluation.
        if (cached != null && cached.width == width && cached.height == height) {
            return cached.matches;
        }
        boolean matched = evaluate(width, height);
        last = new Answer(width, height, matched);
        return matched;
    }

    private record Answer(double width, double height, boolean matches) {
    }

    private boolean evaluate(double width, double height) {
        // Recurses up the chain through the outer media's own cached `matches`.
        if (and != null && !and.matches(width, height)) {
            return false;
        }
        if (queries.isEmpty()) {
            return true;
        }
        for (String q : queries) {
            if (query(q, width, height)) {
                return true;
            }
        }
        return false;
    }

    private static boolean query(String q, double width, double height) {
        boolean not = false;
        String s = q;
        // "not " negates the whole query result; "only " is stripped and has no other effect.
        if (s.startsWith("not ")) {
            not = true;
            s = s.substring(4);
        } else if (s.startsWith("only ")) {
            s = s.substring(5);
        }
        boolean result = true;
        // Word boundaries stop "and" inside a word from splitting, e.g. "landscape" stays whole.
        for (String part : s.split("\\band\\b")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            if (part.startsWith("(")) {
                // Takes the text between "(" and the last ")", or to the end when there is no
                // closing parenthesis.
                String feature = part.substring(1, part.lastIndexOf(')') > 0
                        ? part.lastIndexOf(')') : part.length()).trim();
                result = result && feature(feature, width, height);
            } else {
                // Any media type other than all or screen, e.g. print, fails the query.
                result = result && (part.equals("all") || part.equals("screen"));
            }
        }
        return not ? !result : result;
    }

    /**
     * Handles {@code (min-width: N)}, {@code (width >= N)} and the Media
     * Queries level 4 range syntax.
     */
    private static boolean feature(String feature, double width, double height) {
        if (feature.contains("<") || feature.contains(">")) {
            return range(feature, width, height);
        }
        int colon = feature.indexOf(':');
        String name = colon < 0 ? feature : feature.substring(0, colon).trim();
        String value = colon < 0 ? "" : feature.substring(colon + 1).trim();
        // A missing or unparsable value becomes 0, so "(min-width)" means width >= 0.
        double px = length(value);
        return switch (name) {
            case "min-width" -> width >= px;
            case "max-width" -> width <= px;
            // Exact width and height tests accept a difference of under half a pixel.
            case "width" -> Math.abs(width - px) < 0.5;
            case "min-height" -> height >= px;
            case "max-height" -> height <= px;
            case "height" -> Math.abs(height - px) < 0.5;
            case "orientation" -> value.equals("landscape") == (width >= height);
            // These features answer with fixed preferences: light scheme, reduced motion, hover
            // and a fine pointer. The boolean form without a value also passes for hover and
            // pointer.
            case "prefers-color-scheme" -> value.equals("light");
            case "prefers-reduced-motion" -> value.equals("reduce");
            case "hover", "any-hover" -> value.equals("hover") || value.isEmpty();
            case "pointer", "any-pointer" -> value.equals("fine") || value.isEmpty();
            case "color" -> true;
            case "min-aspect-ratio" -> width / height >= ratio(value);
            case "max-aspect-ratio" -> width / height <= ratio(value);
            default -> false;
        };
    }

    private static boolean range(String feature, double width, double height) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Tokenises into operands and operators, e.g. "400px <= width < 800px" gives [400px, <=,
        // width, <, 800px].
        for (int i = 0; i < feature.length(); i++) {
            char ch = feature.charAt(i);
            if (ch == '<' || ch == '>' || ch == '=') {
                if (!cur.toString().isBlank()) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                String op = String.valueOf(ch);
                // "<=" and ">=" become one token, but "==" does not. Its second "=" becomes its
                // own operator, the count comes out even, and the match fails.
                if ((ch == '<' || ch == '>' || ch == '=')
                        && i + 1 < feature.length() && feature.charAt(i + 1) == '=') {
                    if (ch != '=') {
                        op += "=";
                        i++;
                    }
                }
                parts.add(op);
            } else {
                cur.append(ch);
            }
        }
        if (!cur.toString().isBlank()) {
            parts.add(cur.toString().trim());
        }
        if (parts.size() < 3 || parts.size() % 2 == 0) {
            // expects operands alternating with operators; anything else is no match
            return false;
        }
        double[] values = new double[parts.size()];
        // Operands sit at even indices; the odd slots of values are left unused.
        for (int i = 0; i < parts.size(); i += 2) {
            String token = parts.get(i);
            values[i] = token.equals("width") ? width
                    : token.equals("height") ? height : length(token);
        }
        // Each adjacent pair is compared and all must hold. For width 600 the example above checks
        // 400 <= 600 and then 600 < 800.
        for (int i = 1; i + 1 < parts.size(); i += 2) {
            double left = values[i - 1];
            double right = values[i + 1];
            boolean ok = switch (parts.get(i)) {
                case "<" -> left < right;
                case "<=" -> left <= right;
                case ">" -> left > right;
                case ">=" -> left >= right;
                case "=" -> Math.abs(left - right) < 0.5;
                default -> false;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static double ratio(String value) {
        String[] nums = value.split("/");
        try {
            return nums.length == 2
                    ? Double.parseDouble(nums[0].trim()) / Double.parseDouble(nums[1].trim())
                    : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // An unparsable ratio counts as 1.
            return 1;
        }
    }

    private static double length(String text) {
        try {
            if (text.endsWith("px")) {
                return Double.parseDouble(text.substring(0, text.length() - 2));
            }
            if (text.endsWith("rem") || text.endsWith("em")) {
                // Both em and rem count as 16 pixels per unit, so "2em" gives 32.
                return Double.parseDouble(text.replaceAll("r?em$", "")) * 16;
            }
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            // Unparsable lengths, including the empty string, become 0.
            return 0;
        }
    }
}
