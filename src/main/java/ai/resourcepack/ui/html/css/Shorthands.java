/*
 * Expands CSS shorthand declarations into longhand property/value pairs, handing each pair to a
 * caller-supplied consumer instead of returning a collection. The public entry point trims the
 * value and flags a lone CSS-wide keyword. It then dispatches on the property name, either
 * emitting longhands inline or delegating to helpers for box sides, borders, radii, flex, font and
 * background. Logical properties are mapped to fixed physical sides (inline start to left, block
 * start to top) without consulting direction or writing mode. The class keeps only constant lookup
 * tables, and any property matching no case is passed through unchanged.
 */
package ai.resourcepack.ui.html.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Expands shorthand properties into longhand declarations.
 */
public final class Shorthands {

    private Shorthands() {}

    /**
     * Order in which the border shorthand emits sides; each side's three longhands are emitted
     * together before the next side.
     */
    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    /**
     * Lowercased tokens that border() classifies as the style part before testing for a color or
     * falling back to width.
     */
    private static final Set<String> BORDER_STYLES = Set.of(
            "none", "hidden", "dotted", "dashed", "solid", "double", "groove",
            "ridge", "inset", "outset");
    /**
     * When the whole trimmed value is one of these, the helpers copy it verbatim to every longhand
     * instead of parsing it.
     */
    private static final Set<String> WIDE = Set.of(
            "inherit", "initial", "unset", "revert", "revert-layer");

    /**
     * The value must be non-null because it is trimmed first. The wide test compares the entire
     * lowercased value, so "INHERIT" counts as wide but "1px inherit" does not. Results arrive
     * only through out, in the order each branch calls it.
     */
    public static void expand(String prop, String value, java.util.function.BiConsumer<String, String> out) {
        String v = value.trim();
        boolean wide = WIDE.contains(v.toLowerCase(Locale.ROOT));

        switch (prop) {
            // The pattern keeps a %s slot that box() fills with each side name. For example,
            // "margin: 1px 2px" yields margin-top 1px, margin-right 2px, margin-bottom 1px and
            // margin-left 2px.
            case "margin", "padding" -> box(prop + "-%s", v, wide, out);
            // The bare "%s" pattern makes box() emit the plain properties top, right, bottom and
            // left.
            case "inset" -> box("%s", v, wide, out);

            case "border-width", "border-style", "border-color" -> {
                // kind is "width", "style" or "color", giving patterns such as "border-%s-width".
                String kind = prop.substring("border-".length());
                box("border-%s-" + kind, v, wide, out);
            }
            // Every side parses the same value independently, so "border: 1px solid" produces
            // identical width, style and color triples on all four sides.
            case "border" -> { for (String s : SIDES) border("border-" + s, v, wide, out); }
            case "border-top", "border-right", "border-bottom", "border-left" ->
                    border(prop, v, wide, out);

            case "border-inline", "border-block" -> {
                // The inline axis becomes left then right, and the block axis becomes top then
                // bottom.
                String[] s = prop.endsWith("inline") ? new String[]{"left", "right"} : new String[]{"top", "bottom"};
                for (String side : s) border("border-" + side, v, wide, out);
            }
            case "border-inline-start" -> border("border-left", v, wide, out);
            case "border-inline-end"   -> border("border-right", v, wide, out);
            case "border-block-start"  -> border("border-top", v, wide, out);
            case "border-block-end"    -> border("border-bottom", v, wide, out);

            case "border-radius" -> radius(v, wide, out);

            case "margin-inline", "padding-inline", "margin-block", "padding-block" -> {
                // The text before the first hyphen is "margin" or "padding", which prefixes the
                // physical side names.
                String base = prop.substring(0, prop.indexOf('-'));
                List<String> p = Values.splitSpaces(v);
                // A single token is repeated for the end side; if splitting yields nothing, the
                // raw value is used for both sides.
                String a = p.isEmpty() ? v : p.get(0);
                String b = p.size() > 1 ? p.get(1) : a;
                boolean inline = prop.endsWith("inline");
                out.accept(base + (inline ? "-left" : "-top"), a);
                out.accept(base + (inline ? "-right" : "-bottom"), b);
            }
            case "margin-inline-start", "padding-inline-start" ->
                    out.accept(prop.substring(0, prop.indexOf('-')) + "-left", v);
            case "margin-inline-end", "padding-inline-end" ->
                    out.accept(prop.substring(0, prop.indexOf('-')) + "-right", v);
            case "margin-block-start", "padding-block-start" ->
                    out.accept(prop.substring(0, prop.indexOf('-')) + "-top", v);
            case "margin-block-end", "padding-block-end" ->
                    out.accept(prop.substring(0, prop.indexOf('-')) + "-bottom", v);

            case "inset-inline" -> {
                List<String> p = Values.splitSpaces(v);
                // inset-inline and inset-block follow the same one-or-two-token rule, emitting the
                // bare left/right or top/bottom properties.
                out.accept("left", p.isEmpty() ? v : p.get(0));
                out.accept("right", p.size() > 1 ? p.get(1) : (p.isEmpty() ? v : p.get(0)));
            }
            case "inset-block" -> {
                List<String> p = Values.splitSpaces(v);
                out.accept("top", p.isEmpty() ? v : p.get(0));
                out.accept("bottom", p.size() > 1 ? p.get(1) : (p.isEmpty() ? v : p.get(0)));
            }

            case "inline-size" -> out.accept("width", v);
            case "block-size"  -> out.accept("height", v);
            case "min-inline-size" -> out.accept("min-width", v);
            case "max-inline-size" -> out.accept("max-width", v);
            case "min-block-size"  -> out.accept("min-height", v);
            case "max-block-size"  -> out.accept("max-height", v);

            case "background" -> background(v, wide, out);
            case "font" -> font(v, wide, out);
            case "flex" -> flex(v, wide, out);
            // Any token containing "wrap" goes to flex-wrap and every other token, including
            // unrecognised ones, goes to flex-direction, so "row wrap" gives flex-direction row
            // and flex-wrap wrap.
            case "flex-flow" -> {
                for (String part : Values.splitSpaces(v)) {
                    String l = part.toLowerCase(Locale.ROOT);
                    if (l.contains("wrap")) out.accept("flex-wrap", part);
                    else out.accept("flex-direction", part);
                }
            }

            case "gap", "grid-gap" -> {
                List<String> p = Values.splitSpaces(v);
                // The first token is row-gap and the second is column-gap, or the first again when
                // only one is given.
                out.accept("row-gap", p.isEmpty() ? v : p.get(0));
                out.accept("column-gap", p.size() > 1 ? p.get(1) : (p.isEmpty() ? v : p.get(0)));
            }
            case "grid-row-gap" -> out.accept("row-gap", v);
            case "grid-column-gap" -> out.accept("column-gap", v);

            // pair() puts the first token on the align- longhand and repeats it for justify- when
            // no second token exists. For example, "center start" gives align-items center and
            // justify-items start.
            case "place-items" -> pair("align-items", "justify-items", v, out);
            case "place-content" -> pair("align-content", "justify-content", v, out);
            case "place-self" -> pair("align-self", "justify-self", v, out);

            case "grid-column", "grid-row" -> {
                // Splitting on the slash turns "2 / 4" into start 2 and end 4. With no slash, the
                // end copies the start only when it begins with "span" or is a wide keyword, so
                // "3" yields end auto while "span 2" yields end "span 2".
                String[] p = v.split("/");
                out.accept(prop + "-start", p[0].trim());
                out.accept(prop + "-end", p.length > 1 ? p[1].trim()
                        : (p[0].trim().startsWith("span") || wide ? p[0].trim() : "auto"));
            }
            case "grid-area" -> {
                String[] p = v.split("/");
                // A lone value that is not a signed integer, a case-sensitive "span…" or "auto" is
                // treated as an area name. It is emitted under the longhand grid-area-name, and
                // break leaves the switch before any placement longhands are emitted.
                if (p.length == 1 && !(p[0].trim().matches("-?\\d+|span.*|auto"))) {
                    out.accept("grid-area-name", p[0].trim());
                    break;
                }
                // Slash parts map in the order row-start, column-start, row-end, column-end, with
                // missing parts set to "auto". For example, "1 / 2" gives row-start 1,
                // column-start 2, and auto for both ends.
                out.accept("grid-row-start", p[0].trim());
                out.accept("grid-column-start", p.length > 1 ? p[1].trim() : "auto");
                out.accept("grid-row-end", p.length > 2 ? p[2].trim() : "auto");
                out.accept("grid-column-end", p.length > 3 ? p[3].trim() : "auto");
            }
            case "grid-template" -> {
                String[] p = v.split("/");
                // Rows are always emitted; columns are emitted only when a slash is present.
                out.accept("grid-template-rows", p[0].trim());
                if (p.length > 1) out.accept("grid-template-columns", p[1].trim());
            }

            case "overflow" -> {
                List<String> p = Values.splitSpaces(v);
                // One token applies to both axes, while "hidden auto" gives overflow-x hidden and
                // overflow-y auto.
                out.accept("overflow-x", p.isEmpty() ? v : p.get(0));
                out.accept("overflow-y", p.size() > 1 ? p.get(1) : (p.isEmpty() ? v : p.get(0)));
            }
            case "list-style" -> {
                for (String part : Values.splitSpaces(v)) {
                    String l = part.toLowerCase(Locale.ROOT);
                    // Each token is emitted on its own: position keywords are lowercased, url(
                    // tokens keep their case as the image, and everything else, "none" included,
                    // becomes the type.
                    if (l.equals("inside") || l.equals("outside")) out.accept("list-style-position", l);
                    else if (l.startsWith("url(")) out.accept("list-style-image", part);
                    else out.accept("list-style-type", part);
                }
            }
            case "text-decoration" -> {
                // Line keywords are collected rather than emitted immediately, so several can
                // combine into one text-decoration-line value. That value is emitted after any
                // style, color or thickness from the same shorthand.
                StringBuilder lines = new StringBuilder();
                for (String part : Values.splitSpaces(v)) {
                    String l = part.toLowerCase(Locale.ROOT);
                    if (Set.of("underline", "overline", "line-through", "none").contains(l)) lines.append(l).append(' ');
                    else if (Set.of("solid", "double", "dotted", "dashed", "wavy").contains(l))
                        out.accept("text-decoration-style", l);
                    else if (Values.color(part, 0) != null)
                        out.accept("text-decoration-color", part);
                    else out.accept("text-decoration-thickness", part);
                }
                // text-decoration-line is emitted only if at least one line keyword appeared; "red
                // wavy" alone leaves it unset.
                if (!lines.isEmpty()) out.accept("text-decoration-line", lines.toString().trim());
            }
            case "outline" -> {
                // not supported: ignored
            }
            case "columns" -> {
                // single-column fallback: ignored
            }
            case "animation" -> ai.resourcepack.ui.html.style.Motion.expandAnimation(v, out);
            case "transition" -> ai.resourcepack.ui.html.style.Motion.expandTransition(v, out);
            case "-webkit-text-fill-color" -> out.accept("-webkit-text-fill-color", v);
            // Longhands and unknown properties reach the consumer unchanged, with the value
            // already trimmed.
            default -> out.accept(prop, v);
        }
    }

    private static void box(String pattern, String v, boolean wide,
                            java.util.function.BiConsumer<String, String> out) {
        // A wide keyword is kept as one token so it fills every side. An empty token list emits
        // nothing at all.
        List<String> p = wide ? List.of(v) : Values.splitSpaces(v);
        if (p.isEmpty()) return;
        // This applies the one-to-four value rule: bottom falls back to top and left falls back to
        // right. For example, "1px 2px 3px" gives top 1px, right 2px, bottom 3px and left 2px.
        String t = p.get(0);
        String r = p.size() > 1 ? p.get(1) : t;
        String b = p.size() > 2 ? p.get(2) : t;
        String l = p.size() > 3 ? p.get(3) : r;
        out.accept(String.format(pattern, "top"), t);
        out.accept(String.format(pattern, "right"), r);
        out.accept(String.format(pattern, "bottom"), b);
        out.accept(String.format(pattern, "left"), l);
    }

    private static void border(String side, String v, boolean wide,
                               java.util.function.BiConsumer<String, String> out) {
        if (wide) {
            out.accept(side + "-width", v);
            out.accept(side + "-style", v);
            out.accept(side + "-color", v);
            return;
        }
        // Tokens not given keep these defaults. Each token is tested as a style keyword, then as a
        // color via Values.color, and otherwise becomes the width. A later token of the same kind
        // overwrites an earlier one, so "1px 3px" ends with width 3px.
        String width = "medium", style = "none", color = "currentcolor";
        for (String part : Values.splitSpaces(v)) {
            String l = part.toLowerCase(Locale.ROOT);
            if (BORDER_STYLES.contains(l)) style = l;
            else if (Values.color(part, 0) != null) color = part;
            else width = part;
        }
        out.accept(side + "-width", width);
        out.accept(side + "-style", style);
        out.accept(side + "-color", color);
    }

    private static void radius(String v, boolean wide,
                               java.util.function.BiConsumer<String, String> out) {
        // The corner order follows the four-value order top-left, top-right, bottom-right,
        // bottom-left that four() expands into.
        String[] corners = {"border-top-left-radius", "border-top-right-radius",
                "border-bottom-right-radius", "border-bottom-left-radius"};
        if (wide) {
            for (String c : corners) out.accept(c, v);
            return;
        }
        // The slash separates horizontal from vertical radii, and without it the vertical list
        // equals the horizontal one. Each corner gets one value when both match, otherwise "h v";
        // for example, "10px / 20px" sets every corner to "10px 20px".
        String[] halves = v.split("/");
        List<String> h = Values.splitSpaces(halves[0].trim());
        List<String> vert = halves.length > 1 ? Values.splitSpaces(halves[1].trim()) : h;
        String[] hs = four(h), vs = four(vert);
        for (int i = 0; i < 4; i++) {
            out.accept(corners[i], hs[i].equals(vs[i]) ? hs[i] : hs[i] + " " + vs[i]);
        }
    }

    private static String[] four(List<String> p) {
        // An empty list yields all zeros. Otherwise the third value falls back to the first and
        // the fourth to the second, so "1px 2px" becomes 1px 2px 1px 2px.
        if (p.isEmpty()) return new String[]{"0", "0", "0", "0"};
        String a = p.get(0), b = p.size() > 1 ? p.get(1) : a, c = p.size() > 2 ? p.get(2) : a,
                d = p.size() > 3 ? p.get(3) : b;
        return new String[]{a, b, c, d};
    }

    private static void pair(String first, String second, String v,
                             java.util.function.BiConsumer<String, String> out) {
        List<String> p = Values.splitSpaces(v);
        out.accept(first, p.isEmpty() ? v : p.get(0));
        out.accept(second, p.size() > 1 ? p.get(1) : (p.isEmpty() ? v : p.get(0)));
    }

    private static void flex(String v, boolean wide,
                             java.util.function.BiConsumer<String, String> out) {
        String l = v.toLowerCase(Locale.ROOT);
        if (wide) { out.accept("flex-grow", v); out.accept("flex-shrink", v); out.accept("flex-basis", v); return; }
        switch (l) {
            // The none and auto keywords map to fixed grow, shrink and basis triples.
            case "none" -> { out.accept("flex-grow", "0"); out.accept("flex-shrink", "0"); out.accept("flex-basis", "auto"); }
            case "auto" -> { out.accept("flex-grow", "1"); out.accept("flex-shrink", "1"); out.accept("flex-basis", "auto"); }
            case "initial" -> { out.accept("flex-grow", "0"); out.accept("flex-shrink", "1"); out.accept("flex-basis", "auto"); }
            default -> {
                List<String> p = Values.splitSpaces(v);
                // These defaults apply to tokens not given. Tokens that Values.number accepts fill
                // grow and then shrink, with any third number dropped, and each other token
                // overwrites basis. For example, "2" gives 2, 1, 0%, and "1 1 200px" gives 1, 1,
                // 200px.
                String grow = "1", shrink = "1", basis = "0%";
                List<String> numbers = new ArrayList<>();
                for (String part : p) {
                    if (Values.number(part) != null) numbers.add(part);
                    else basis = part;
                }
                if (!numbers.isEmpty()) grow = numbers.get(0);
                if (numbers.size() > 1) shrink = numbers.get(1);
                out.accept("flex-grow", grow);
                out.accept("flex-shrink", shrink);
                out.accept("flex-basis", basis);
            }
        }
    }

    private static void font(String v, boolean wide,
                             java.util.function.BiConsumer<String, String> out) {
        String l = v.toLowerCase(Locale.ROOT).trim();
        if (wide) {
            for (String p : new String[]{"font-style", "font-weight", "font-size", "line-height", "font-family"})
                out.accept(p, v);
            return;
        }
        // System-font keywords map to a fixed family and size, and no style, weight or line-height
        // is emitted for them.
        if (Set.of("caption", "icon", "menu", "message-box", "small-caption", "status-bar").contains(l)) {
            out.accept("font-family", "system-ui");
            out.accept("font-size", "13px");
            return;
        }
        List<String> p = Values.splitSpaces(v);
        int i = 0;
        String style = "normal", weight = "normal", lineHeight = "normal", size = null;
        // Leading style and weight keywords (weights 100 to 900 by the regex) are consumed, and
        // normal or small-caps are skipped. The first token that is none of these stops the loop
        // and is taken as the size.
        while (i < p.size()) {
            String part = p.get(i), pl = part.toLowerCase(Locale.ROOT);
            if (pl.equals("italic") || pl.equals("oblique")) style = pl;
            else if (pl.equals("bold") || pl.equals("bolder") || pl.equals("lighter") || pl.matches("[1-9]00")) weight = pl;
            else if (pl.equals("normal") || pl.equals("small-caps")) { /* ignore */ }
            else break;
            i++;
        }
        if (i < p.size()) {
            size = p.get(i++);
            // Line height is accepted either as a separate "/" token followed by a value, or
            // joined to the size as in "12px/1.4".
            if (i < p.size() && p.get(i).equals("/")) {
                i++;
                if (i < p.size()) lineHeight = p.get(i++);
            } else if (size.contains("/")) {
                String[] s = size.split("/");
                size = s[0];
                lineHeight = s[1];
            }
        }
        // All remaining tokens are rejoined with single spaces as the family. For example, "bold
        // 12px/1.4 serif" gives weight bold, size 12px, line-height 1.4 and family serif.
        StringBuilder family = new StringBuilder();
        while (i < p.size()) family.append(family.isEmpty() ? "" : " ").append(p.get(i++));
        out.accept("font-style", style);
        out.accept("font-weight", weight);
        // Style, weight and line-height are always emitted, falling back to "normal"; size and
        // family are emitted only when found.
        if (size != null) out.accept("font-size", size);
        out.accept("line-height", lineHeight);
        if (!family.isEmpty()) out.accept("font-family", family.toString());
    }

    private static void background(String v, boolean wide,
                                   java.util.function.BiConsumer<String, String> out) {
        if (wide) {
            for (String p : new String[]{"background-color", "background-image", "background-position",
                    "background-size", "background-repeat"}) out.accept(p, v);
            return;
        }
        // Comma-separated layers; only the last layer can carry a background-color.
        List<String> layers = Values.splitCommas(v);
        List<String> images = new ArrayList<>();
        List<String> positions = new ArrayList<>();
        List<String> sizes = new ArrayList<>();
        List<String> repeats = new ArrayList<>();
        List<String> clips = new ArrayList<>();
        String color = "transparent";
        for (int li = 0; li < layers.size(); li++) {
            String image = "none", position = "0% 0%", size = "auto", repeat = "repeat";
            String clip = "border-box";
            List<String> parts = Values.splitSpaces(layers.get(li));
            StringBuilder pos = new StringBuilder();
            boolean afterSlash = false;
            StringBuilder sz = new StringBuilder();
            for (String part : parts) {
                String pl = part.toLowerCase(Locale.ROOT);
                // After a bare "/" token, any token that is not a keyword, image or color goes to
                // size instead of position.
                if (pl.equals("/")) { afterSlash = true; continue; }
                // A color is recognised only in the last layer; a color-like token in an earlier
                // layer falls through to position or size.
                if (pl.startsWith("url(") || pl.contains("gradient(") || pl.startsWith("image-set(")) image = part;
                else if (pl.equals("none")) {
                    // clears the image only; a color given elsewhere in the shorthand still applies
                    image = "none";
                } else if (pl.startsWith("repeat") || pl.equals("no-repeat") || pl.equals("space") || pl.equals("round"))
                    repeat = repeat.equals("repeat") ? pl : repeat + " " + pl;
                else if (pl.equals("fixed") || pl.equals("scroll") || pl.equals("local")) { /* attachment: ignore */ }
                else if (pl.equals("border-box") || pl.equals("padding-box") || pl.equals("content-box") || pl.equals("text"))
                    clip = pl;
                else if (li == layers.size() - 1 && Values.color(part, 0) != null) color = part;
                else if (afterSlash) sz.append(sz.isEmpty() ? "" : " ").append(part);
                else pos.append(pos.isEmpty() ? "" : " ").append(part);
            }
            // The position and size defaults survive only when the layer supplied no tokens for
            // them.
            if (!pos.isEmpty()) position = pos.toString();
            if (!sz.isEmpty()) size = sz.toString();
            images.add(image);
            positions.add(position);
            sizes.add(size);
            repeats.add(repeat);
            clips.add(clip);
        }
        // Every per-layer list is joined with ", ", so entry i of each longhand belongs to layer
        // i. For example, "url(a.png) no-repeat, red" gives image "url(a.png), none", repeat
        // "no-repeat, repeat" and color red, provided Values.color accepts it.
        out.accept("background-color", color);
        out.accept("background-image", String.join(", ", images));
        out.accept("background-position", String.join(", ", positions));
        out.accept("background-size", String.join(", ", sizes));
        out.accept("background-repeat", String.join(", ", repeats));
        out.accept("background-clip", String.join(", ", clips));
    }
}
