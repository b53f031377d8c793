package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.css.CssParser;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.res.Resources;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.style.Styler;
import ai.resourcepack.ui.libs.jsoup.nodes.Attribute;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;
import ai.resourcepack.ui.libs.jsoup.nodes.Node;
import ai.resourcepack.ui.libs.jsoup.nodes.TextNode;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styled DOM to box tree.
 *
 * <p>Turns the cascade's output into a tree of {@link Box}es. It generates
 * {@code ::before} and {@code ::after} boxes, numbers list items, and
 * resolves replaced-element artwork and form control state.</p>
 *
 * <h2>Anonymous boxes</h2>
 *
 * <p>A block container holding a mix of block and inline siblings gets each
 * inline run wrapped in an anonymous block, so its children are either all
 * block-level or all inline.</p>
 */
public final class BoxBuilder {

    private final Styler styler;
    private final Resources res;
    private final URI base;
    /** Per list: the last item counted and how many list items preceded it. */
    private final IdentityHashMap<Element, Object[]> counted = new IdentityHashMap<>();

    /** @param base the document's URL, used to resolve image references. */
    public BoxBuilder(Styler styler, Resources res, URI base) {
        this.styler = styler;
        this.res = res;
        this.base = base;
    }

    /** Build the box tree for {@code html}: a single block-level root. */
    public Box build(Element html) {
        // The root element must have a computed style here, since its display is read without a
        // null check.
        Style s = styler.styles.get(html);
        Box root = new Box(html, s);
        root.blockLevel = true;
        root.inner = innerOf(s.display, html);
        // innerOf gives REPLACED when html's tag is in the replaced list. The root is forced to
        // flow so its child nodes are still walked.
        if (root.inner == Box.Inner.REPLACED || root.inner == Box.Inner.TEXT) root.inner = Box.Inner.FLOW;
        children(html, root);
        fix(root);
        return root;
    }

    /** The inner mode a {@code display} value puts on a box. */
    private Box.Inner innerOf(String display, Element e) {
        if (isReplaced(e)) return Box.Inner.REPLACED;
        return switch (display) {
            case "flex", "inline-flex" -> Box.Inner.FLEX;
            case "grid", "inline-grid" -> Box.Inner.GRID;
            case "table", "inline-table" -> Box.Inner.TABLE;
            case "table-row-group", "table-header-group", "table-footer-group" -> Box.Inner.ROW_GROUP;
            case "table-row" -> Box.Inner.ROW;
            case "table-cell" -> Box.Inner.CELL;
            default -> Box.Inner.FLOW;
        };
    }

    /** Tags that are their own contents regardless of what's inside them. */
    private static boolean isReplaced(Element e) {
        return switch (e.normalName()) {
            case "img", "svg", "video", "canvas", "iframe", "embed", "object", "input", "select", "textarea",
                    "progress", "meter" -> true;
            default -> false;
        };
    }

    /** Add {@code e}'s children (pseudos included) as children of {@code parent}. */
    private void children(Element e, Box parent) {
        Style before = styler.before.get(e);
        if (before != null) pseudo(e, before, "before", parent);
        // A replaced element's own child nodes never get boxes, but its ::before and ::after still
        // do.
        if (parent.inner != Box.Inner.REPLACED) {
            for (Node n : e.childNodes()) {
                if (n instanceof TextNode t) {
                    String text = t.getWholeText();
                    // Empty runs are skipped. Blank ones are kept as-is:
                    // whether they collapse depends on their neighbours.
                    if (text.isEmpty()) continue;
                    // Text boxes have no element of their own. They take the containing element's
                    // style and record it as owner.
                    Style ts = styler.styles.get(e);
                    Box tb = new Box(null, ts);
                    tb.inner = Box.Inner.TEXT;
                    tb.text = transform(text, ts);
                    tb.owner = e;
                    add(parent, tb);
                } else if (n instanceof Element child) {
                    element(child, parent);
                }
            }
        }
        Style after = styler.after.get(e);
        if (after != null) pseudo(e, after, "after", parent);
    }

    /** Build one child box. */
    private void element(Element e, Box parent) {
        Style s = styler.styles.get(e);
        // Elements with no computed style get no box, the same as display none.
        if (s == null || s.display.equals("none")) return;
        if (s.display.equals("contents")) {                // its children behave as if in its parent
            children(e, parent);
            return;
        }
        // This covers both table-column and table-column-group.
        if (s.display.startsWith("table-column")) return;  // columns get no box
        if (e.normalName().equals("br")) {
            Box br = new Box(e, s);
            br.inner = Box.Inner.BREAK;
            add(parent, br);
            return;
        }

        Box box = new Box(e, s);
        box.inner = innerOf(s.display, e);
        // Flex and grid items, and anything out of flow or floated, are
        // blockified.
        boolean blockified = parent.inner == Box.Inner.FLEX || parent.inner == Box.Inner.GRID
                || s.isOutOfFlow() || !s.floatSide.equals("none");
        String d = s.display;
        box.blockLevel = blockified || d.equals("block") || d.equals("list-item") || d.equals("flex")
                || d.equals("grid") || d.equals("table") || d.equals("table-caption") || d.equals("flow-root")
                || d.equals("table-row-group") || d.equals("table-header-group") || d.equals("table-footer-group")
                || d.equals("table-row") || d.equals("table-cell");
        // An inline-level box with a flex, grid, table or replaced inner, or any inline-* display,
        // is atomic and laid out as one unit in the line.
        box.atomic = !box.blockLevel && (box.inner != Box.Inner.FLOW
                || d.equals("inline-block") || d.startsWith("inline-"));

        if (box.inner == Box.Inner.REPLACED) replaced(e, box);
        // This runs before children(), so an inside marker becomes the item's first child.
        if (d.equals("list-item")) marker(e, box);

        children(e, box);
        add(parent, box);
    }

    /** Attach {@code child} to {@code parent}'s children. Anonymous wrapping happens later in {@link #fix}. */
    private void add(Box parent, Box child) {
        child.parent = parent;
        parent.children.add(child);
    }

    /** Generate a {@code ::before}/{@code ::after} box unless its display is {@code none}. */
    private void pseudo(Element e, Style s, String which, Box parent) {
        if (s.display.equals("none")) return;
        Box box = new Box(null, s);
        box.pseudo = which;
        box.owner = e;
        // innerOf tests the owner's tag, so a pseudo on an img would come back REPLACED. Pseudos
        // stay flow unless a url() in their content loads an image below.
        box.inner = innerOf(s.display, e) == Box.Inner.REPLACED ? Box.Inner.FLOW : innerOf(s.display, e);
        // Unlike an element, a floated pseudo is not blockified here.
        boolean blockified = parent.inner == Box.Inner.FLEX || parent.inner == Box.Inner.GRID || s.isOutOfFlow();
        box.blockLevel = blockified || s.display.equals("block") || s.display.equals("flex")
                || s.display.equals("grid") || s.display.equals("list-item");
        box.atomic = !box.blockLevel && !s.display.equals("inline");

        // Walk the content list: quoted strings are literal text, attr()
        // looks the value up on the element, open-quote/close-quote are the
        // curly quotes, and url() turns the box into a replaced image.
        StringBuilder text = new StringBuilder();
        for (String part : Values.splitSpaces(s.content)) {
            String l = part.toLowerCase(Locale.ROOT);
            if (part.length() >= 2 && (part.charAt(0) == '"' || part.charAt(0) == '\'')) {
                text.append(cssString(part));
            } else if (l.startsWith("attr(")) {
                // The text between the parentheses is the attribute name, and an absent attribute
                // adds nothing.
                text.append(e.attr(part.substring(5, part.length() - 1).trim()));
            } else if (l.equals("open-quote")) {
                text.append('\u201c');
            } else if (l.equals("close-quote")) {
                text.append('\u201d');
            } else if (l.startsWith("url(")) {
                String uri = part.substring(4, part.length() - 1).trim();
                box.picture = res.image(stripQuotes(uri));
                // If the image can't be loaded, the box keeps its flow inner and its text content.
                if (box.picture != null) {
                    box.inner = Box.Inner.REPLACED;
                    box.atomic = !box.blockLevel;
                }
            }
        }
        if (!text.isEmpty()) {
            Box tb = new Box(null, s);
            tb.inner = Box.Inner.TEXT;
            tb.text = transform(text.toString(), s);
            tb.owner = e;
            add(box, tb);
        }
        add(parent, box);
    }

    /** Strip the surrounding quotes from a content/url value. */
    private static String stripQuotes(String s) {
        if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'')) return s.substring(1, s.length() - 1);
        return s;
    }

    /** Unquote and unescape a quoted CSS string. */
    static String cssString(String s) {
        // The string needs at least two characters. The first and last are dropped as quotes
        // without checking that they match.
        String inner = s.substring(1, s.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '\\' && i + 1 < inner.length()) {
                // CSS hex escape: up to six hex digits, optionally one space
                int j = i + 1;
                // At most six hex digits are read, so the parsed value always fits an int.
                while (j < inner.length() && j < i + 7
                        && Character.digit(inner.charAt(j), 16) >= 0) j++;
                if (j > i + 1) {
                    int cp = Integer.parseInt(inner.substring(i + 1, j), 16);
                    // Zero, surrogates and values above U+10FFFF become U+FFFD.
                    sb.appendCodePoint(cp == 0 || cp > 0x10FFFF || cp >= 0xD800 && cp <= 0xDFFF ? 0xFFFD : cp);
                    // One space after a hex escape ends it and is dropped, so "\2022 x" gives a
                    // bullet directly followed by x.
                    if (j < inner.length() && inner.charAt(j) == ' ') j++;
                    i = j - 1;
                } else {
                    // A backslash before a non-hex character keeps that character, so \" gives a
                    // quote. A backslash at the very end is kept as it is.
                    i++;
                    sb.append(inner.charAt(i));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Apply {@code text-transform}. */
    private static String transform(String text, Style s) {
        return switch (s.textTransform) {
            case "uppercase" -> text.toUpperCase(Locale.ROOT);
            case "lowercase" -> text.toLowerCase(Locale.ROOT);
            case "capitalize" -> {
                StringBuilder sb = new StringBuilder(text.length());
                boolean start = true;
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    sb.append(start && Character.isLetter(c) ? Character.toUpperCase(c) : c);
                    // A letter is capitalised at the start of a text run or after whitespace or a
                    // hyphen, so "foo-bar baz" gives "Foo-Bar Baz".
                    start = Character.isWhitespace(c) || c == '-';
                }
                yield sb.toString();
            }
            default -> text;
        };
    }

    /**
     * Generate a list item's marker: a bullet or number, or nothing for
     * {@code none}. For {@code inside} the marker becomes the first inline box
     * of the item, so it flows with the first line of text; otherwise it is
     * stored on the box.
     */
    private void marker(Element e, Box box) {
        String type = box.style.listStyleType;
        if (type.equals("none")) return;
        int index = 1;
        Element list = e.parent();
        if (list != null && list.normalName().equals("ol") && list.hasAttr("start")) {
            try {
                index = Integer.parseInt(list.attr("start").trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // For example, in <ol start="5"> the third list item gets 5 + 2 = 7. Only siblings with
        // display list-item are counted.
        if (list != null) index += itemsBefore(list, e);
        // A value attribute replaces the computed number outright, while an unparseable one keeps
        // it.
        if (e.hasAttr("value")) {
            try {
                index = Integer.parseInt(e.attr("value").trim());
            } catch (NumberFormatException ignored) {
            }
        }
        String text = switch (type) {
            case "disc" -> "\u2022";
            case "circle" -> "\u25E6";
            case "square" -> "\u25AA";
            case "decimal" -> index + ".";
            case "decimal-leading-zero" -> (index < 10 ? "0" : "") + index + ".";
            // Numbers below 1 have no letters and roman needs 1 to 3999, so values outside those
            // ranges fall back to decimal.
            case "lower-alpha", "lower-latin" -> (index < 1 ? Integer.toString(index) : alpha(index, 'a')) + ".";
            case "upper-alpha", "upper-latin" -> (index < 1 ? Integer.toString(index) : alpha(index, 'A')) + ".";
            case "lower-roman" -> (index < 1 || index > 3999 ? Integer.toString(index)
                    : roman(index).toLowerCase(Locale.ROOT)) + ".";
            case "upper-roman" -> (index < 1 || index > 3999 ? Integer.toString(index) : roman(index)) + ".";
            case "disclosure-closed" -> "\u25B8";
            case "disclosure-open" -> "\u25BE";
            // A quoted-string style is used as the marker text itself.
            default -> type.startsWith("\"") || type.startsWith("'") ? cssString(type) : "\u2022"; // unknown styles fall back to disc
        };
        Style ms = styler.marker.get(e);
        if (box.style.listStylePosition.equals("inside")) {
            // The ::marker style is used when there is one, otherwise the item's own.
            Box tb = new Box(null, ms != null ? ms : box.style);
            tb.inner = Box.Inner.TEXT;
            // The trailing space separates an inside marker from the first line of text.
            tb.text = text + " ";
            tb.owner = e;
            add(box, tb);
        } else {
            box.marker = text;
            box.markerStyle = ms;
        }
    }

    /**
     * Number of list items before {@code e} in {@code list}. Counting
     * continues from the last item counted in the same list, so numbering
     * the items in order stays linear.
     */
    private int itemsBefore(Element list, Element e) {
        Object[] last = counted.get(list);
        Element from = list.firstElementChild();
        int n = 0;
        // The cache is used only while the last counted item is still a child of this list.
        if (last != null && ((Element) last[0]).parent() == list) {
            Element prev = (Element) last[0];
            Style prevStyle = styler.styles.get(prev);
            from = prev.nextElementSibling();
            // The cached count covers the items before the previous one, so one is added for that
            // item when it is itself a list item. The walk then resumes at its next sibling.
            n = (int) last[1] + (prevStyle != null && prevStyle.display.equals("list-item") ? 1 : 0);
        }
        Element sib = from;
        while (sib != null && sib != e) {
            Style sibStyle = styler.styles.get(sib);
            if (sibStyle != null && sibStyle.display.equals("list-item")) n++;
            sib = sib.nextElementSibling();
        }
        // Reaching the end without meeting e means e lies before the cached item, so the count
        // restarts from the list's first child.
        if (sib == null) {
            // 'e' was not reached from the last counted item; recount from the start.
            n = 0;
            sib = list.firstElementChild();
            while (sib != null && sib != e) {
                Style sibStyle = styler.styles.get(sib);
                if (sibStyle != null && sibStyle.display.equals("list-item")) n++;
                sib = sib.nextElementSibling();
            }
        }
        // Items are built in document order, so the next item of this list walks only the siblings
        // between the two.
        counted.put(list, new Object[]{e, n});
        return n;
    }

    /** Bijective base-26 letters (a..z, aa, ab...), the way {@code lower-alpha} works. */
    private static String alpha(int n, char base) {
        StringBuilder sb = new StringBuilder();
        while (n > 0) {
            n--;
            // Letters are bijective: 1 is a, 26 is z, 27 is aa. For 28, n becomes 27, giving b and
            // leaving n = 1, then a, so the result is ab.
            sb.insert(0, (char) (base + n % 26));
            n /= 26;
        }
        return sb.toString();
    }

    private static String roman(int n) {
        // Greedy over descending values: 1994 gives M, CM, XC, IV, that is MCMXCIV. Callers keep n
        // within 1 to 3999.
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length && n > 0; i++) {
            while (n >= values[i]) {
                sb.append(symbols[i]);
                n -= values[i];
            }
        }
        return sb.toString();
    }

    /** Resolve a replaced element's artwork / control state once, at build time. */
    private void replaced(Element e, Box box) {
        String tag = e.normalName();
        switch (tag) {
            case "img" -> {
                String src = e.attr("src");
                // This takes the first candidate URL in srcset: for "a.png 1x, b.png 2x" it is
                // a.png.
                if (src.isBlank() && e.hasAttr("srcset")) src = e.attr("srcset").trim().split("[\\s,]")[0];
                box.picture = src.isBlank() ? null : res.image(CssParser.resolve(base, src));
            }
            case "video" -> box.picture = e.hasAttr("poster") ? res.image(CssParser.resolve(base, e.attr("poster"))) : null;
            case "svg" -> {
                box.svgSource = svgMarkup(e, styler.styles);
                box.picture = res.svg(box.svgSource);
            }
            case "object", "embed" -> {
                String src = e.hasAttr("data") ? e.attr("data") : e.attr("src");
                box.picture = src.isBlank() ? null : res.image(CssParser.resolve(base, src));
            }
            // Form controls have no artwork; only their state is recorded.
            case "input" -> {
                String type = e.attr("type").toLowerCase(Locale.ROOT);
                switch (type) {
                    case "checkbox", "radio" -> {
                        box.control = type;
                        box.controlValue = e.hasAttr("checked") ? 1 : 0;
                    }
                    case "range" -> {
                        box.control = "range";
                        double min = num(e.attr("min"), 0), max = num(e.attr("max"), 100);
                        double value = num(e.attr("value"), (min + max) / 2);
                        // The value becomes a fraction of the range: min 0, max 100 and value 25
                        // give 0.25, and with no value the midpoint gives 0.5. An empty or
                        // reversed range gives 0 instead of dividing by zero.
                        box.controlValue = max > min ? (value - min) / (max - min) : 0;
                    }
                    case "submit", "button", "reset" -> {
                        box.control = "button";
                        box.controlText = e.hasAttr("value") ? e.attr("value")
                                : type.equals("reset") ? "Reset" : type.equals("submit") ? "Submit" : "";
                    }
                    case "color" -> {
                        box.control = "color";
                        box.controlText = e.attr("value").isEmpty() ? "#000000" : e.attr("value");
                    }
                    default -> text(e, box, type.equals("password"));
                }
            }
            case "textarea" -> {
                box.control = "textarea";
                String v = e.wholeText();
                box.controlPlaceholder = v.isEmpty();
                box.controlText = v.isEmpty() ? e.attr("placeholder") : v;
            }
            case "select" -> {
                box.control = "select";
                // The first option marked selected is used, otherwise the first option, otherwise
                // empty text.
                Element chosen = e.selectFirst("option[selected]");
                if (chosen == null) chosen = e.selectFirst("option");
                box.controlText = chosen == null ? "" : chosen.text();
            }
            case "progress", "meter" -> {
                box.control = "progress";
                double max = num(e.attr("max"), 1);
                double min = tag.equals("meter") ? num(e.attr("min"), 0) : 0;
                // Progress always starts at 0 and defaults max to 1, so value 0.75 gives 0.75.
                // Meter also reads min.
                box.controlValue = max > min ? (num(e.attr("value"), 0) - min) / (max - min) : 0;
            }
            default -> {}
        }
    }

    private static void text(Element e, Box box, boolean password) {
        box.control = "text";
        String v = e.attr("value");
        box.controlPlaceholder = v.isEmpty();
        // A password shows one bullet per char of its value. An empty value shows the placeholder,
        // flagged by controlPlaceholder.
        box.controlText = v.isEmpty() ? e.attr("placeholder") : password ? "\u2022".repeat(v.length()) : v;
    }

    /** A number attribute, falling back when blank or not a number. */
    private static double num(String s, double fallback) {
        try {
            // Blank or unparseable text gives the fallback.
            return s.isBlank() ? fallback : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Inline {@code <svg>} to standalone markup for rasterisation, with styles
     * resolved at build time and written into the markup:
     *
     * <ul>
     *   <li>computed {@link Style#svg} values become per-element {@code style}
     *       declarations, and the root also gets inherited ones from its
     *       ancestors;</li>
     *   <li>{@code currentColor} becomes the computed color of the element,
     *       or of the svg root;</li>
     *   <li>the root color's alpha becomes an {@code opacity} on the svg, and
     *       descendants' CSS transforms become {@code transform} attributes;</li>
     *   <li>definitions referenced by id elsewhere in the document are copied in.</li>
     * </ul>
     */
    public static String svgMarkup(Element e, Map<Element, Style> styles) {
        Style own = styles.get(e);
        int color = own == null ? 0xFF000000 : own.color;
        // hex keeps only the RGB bytes. The alpha is applied as an opacity on the root below.
        String hex = hex(color);
        // The top byte is alpha. For 0x80 this gives 128 / 255 ≈ 0.502.
        double alpha = (color >>> 24) / 255.0;

        Element copy = e.clone();
        // The copy is rendered on its own, outside the HTML document, so it needs the SVG
        // namespace declared.
        if (!copy.hasAttr("xmlns")) copy.attr("xmlns", "http://www.w3.org/2000/svg");
        cascade(e, copy, styles, color, true);
        // This runs before the currentColor replacement below, so borrowed definitions also get
        // the root colour where cascade left currentColor.
        borrowDefs(e, copy, styles, color);
        // Remaining currentColor references take the svg's own color.
        String markup = copy.outerHtml()
                .replace("currentColor", hex).replace("currentcolor", hex);
        // outerHtml begins with the root's own tag, so the first "<svg" is the root.
        if (alpha < 1) markup = markup.replaceFirst("<svg", "<svg opacity=\"" + alpha + "\"");
        return markup;
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }

    /** SVG properties that don't inherit, so are never copied down from ancestors onto the root. */
    private static final Set<String> SVG_NOT_INHERITED = Set.of("stop-color", "stop-opacity",
            "vector-effect", "flood-color", "flood-opacity", "lighting-color");

    /**
     * Write each element's computed SVG properties into its copy as style
     * declarations, walking the original and the copy in step.
     */
    private static void cascade(Element from, Element to, Map<Element, Style> styles, int rootColor, boolean root) {
        Style st = styles.get(from);
        if (st != null) {
            StringBuilder css = new StringBuilder();
            for (Map.Entry<String, String> decl : st.svg.entrySet()) {
                css.append(decl.getKey()).append(':').append(svgValue(decl.getValue(), st.color)).append(';');
            }
            if (root) {
                // The rasteriser starts its cascade fresh at the root, so
                // bring inherited properties down from the ancestors by hand,
                // nearest ancestor wins.
                for (String prop : Style.SVG) {
                    // A property the root sets in its own style or as a presentation attribute is
                    // not overridden by an ancestor's value.
                    if (SVG_NOT_INHERITED.contains(prop) || st.svg.containsKey(prop) || from.hasAttr(prop)) continue;
                    for (Element ancestor = from.parent(); ancestor != null; ancestor = ancestor.parent()) {
                        Style a = styles.get(ancestor);
                        String v = a == null ? null : a.svg.get(prop);
                        if (v != null) {
                            css.append(prop).append(':').append(svgValue(v, a.color)).append(';');
                            break;
                        }
                    }
                }
            } else {
                // Only non-root elements get display, visibility, opacity and transform written.
                // Visibility is written only where it differs from the parent's, since it inherits
                // within the drawing.
                Style parent = styles.get(from.parent());
                if (st.display.equals("none")) css.append("display:none;");
                if (parent != null && !st.visibility.equals(parent.visibility)) {
                    css.append("visibility:").append(st.visibility).append(';');
                }
                if (st.opacity < 1) css.append("opacity:").append(st.opacity).append(';');
                if (!st.transform.equals("none")) {
                    String t = svgTransform(st.transform);
                    if (t != null) to.attr("transform", t);
                }
                // Elements whose color differs from the svg root resolve
                // currentColor to their own color here; the rest are replaced
                // with the root's color afterwards.
                if (st.color != rootColor) {
                    for (Attribute attr : to.attributes()) {
                        String v = attr.getValue();
                        if (v.contains("currentColor") || v.contains("currentcolor")) {
                            attr.setValue(v.replace("currentColor", hex(st.color))
                                    .replace("currentcolor", hex(st.color)));
                        }
                    }
                }
            }
            if (!css.isEmpty()) {
                String was = to.attr("style").trim();
                // Declarations go after any existing inline style, separated by a semicolon, so
                // the computed values win on conflict.
                to.attr("style", was.isEmpty() ? css.toString() : was + (was.endsWith(";") ? "" : ";") + css);
            }
        }
        List<Element> fromKids = from.children();
        List<Element> toKids = to.children();
        // Pairing is by position, so any difference in child counts stops the walk here.
        if (fromKids.size() != toKids.size()) return;       // the trees no longer pair up
        for (int i = 0; i < fromKids.size(); i++) cascade(fromKids.get(i), toKids.get(i), styles, rootColor, false);
    }

    /** A {@code url()} reference resolved against the page; captures its fragment. */
    private static final Pattern RESOLVED_URL = Pattern.compile("url\\(\\s*[\"']?[^\"')]*#([^\"')\\s]+)[\"']?\\s*\\)", Pattern.CASE_INSENSITIVE);

    /**
     * Prepare a computed value for a standalone SVG: turn resolved
     * {@code url()} references back into {@code url(#fragment)}, write
     * {@code currentcolor} as the given color, and drop semicolons so the
     * value cannot end its style declaration early.
     */
    private static String svgValue(String v, int color) {
        // Computed url() values are resolved against the page. For example, url("page.html#g")
        // becomes url(#g), which points into the standalone drawing.
        String out = v.contains("url(") ? RESOLVED_URL.matcher(v).replaceAll("url(#$1)") : v;
        return out.replaceAll("(?i)currentcolor", hex(color)).replace(";", "");
    }

    private static final Pattern TRANSFORM_FN = Pattern.compile("([a-zA-Z]+)\\(([^)]*)\\)");

    /**
     * Translate a CSS {@code transform} to an SVG {@code transform} attribute,
     * or null if any part of it has no exact SVG form. Arguments may be bare
     * numbers or carry {@code px} or {@code deg}, which are dropped.
     */
    static String svgTransform(String css) {
        // For example, "translate(10px, 20px) rotate(45deg)" gives "translate(10 20) rotate(45)",
        // while "translate(1em)" gives null.
        Matcher m = TRANSFORM_FN.matcher(css);
        StringBuilder out = new StringBuilder();
        int end = 0;
        while (m.find()) {
            // Non-blank text before a function, between two functions or after the last one means
            // the value has no exact translation.
            if (!css.substring(end, m.start()).isBlank()) return null;      // unmatched text
            end = m.end();
            String fn = m.group(1).toLowerCase(Locale.ROOT);
            List<String> args = new ArrayList<>();
            for (String a : m.group(2).split("[,\\s]+")) {
                if (a.isBlank()) continue;
                String l = a.trim().toLowerCase(Locale.ROOT);
                String n = l.endsWith("px") ? l.substring(0, l.length() - 2)
                        : l.endsWith("deg") ? l.substring(0, l.length() - 3) : l;
                try {
                    Double.parseDouble(n);
                } catch (NumberFormatException e) {
                    return null;                        // other units are not translated
                }
                args.add(n);
            }
            if (args.isEmpty()) return null;
            String a0 = args.get(0), a1 = args.size() > 1 ? args.get(1) : null;
            String piece = switch (fn) {
                case "translate" -> "translate(" + a0 + " " + (a1 == null ? "0" : a1) + ")";
                case "translatex" -> "translate(" + a0 + " 0)";
                case "translatey" -> "translate(0 " + a0 + ")";
                // A single scale argument scales both axes, and a single translate argument leaves
                // y at 0.
                case "scale" -> "scale(" + a0 + " " + (a1 == null ? a0 : a1) + ")";
                case "scalex" -> "scale(" + a0 + " 1)";
                case "scaley" -> "scale(1 " + a0 + ")";
                case "rotate" -> args.size() == 1 ? "rotate(" + a0 + ")" : null;
                case "skewx" -> "skewX(" + a0 + ")";
                case "skewy" -> "skewY(" + a0 + ")";
                case "matrix" -> args.size() == 6 ? "matrix(" + String.join(" ", args) + ")" : null;
                default -> null;
            };
            if (piece == null) return null;
            if (!out.isEmpty()) out.append(' ');
            out.append(piece);
        }
        if (!css.substring(end).isBlank()) return null;
        // A value with no function at all also gives null.
        return out.isEmpty() ? null : out.toString();
    }

    /** A reference to an element in the same document: a bare fragment, or a url(). */
    private static final Pattern SVG_REF = Pattern.compile("^#([^\\s)]+)$|url\\(\\s*['\"]?#([^'\")\\s]+)");

    /** Bounds how many definitions are copied into one drawing. */
    private static final int MAX_BORROWED = 64;

    /**
     * Copy the elements the drawing references by id ({@code #id} or
     * {@code url(#id)}) from the host document into a {@code <defs>} block of
     * the standalone copy, each with its computed styles written in.
     * References inside copied definitions are followed too.
     */
    private static void borrowDefs(Element original, Element copy, Map<Element, Style> styles, int rootColor) {
        Document doc = original.ownerDocument();
        // A detached element has no document to borrow definitions from.
        if (doc == null) return;
        Set<String> have = new HashSet<>();
        // Ids already inside the drawing are never copied in again.
        for (Element el : copy.getAllElements()) if (el.hasAttr("id")) have.add(el.id());
        ArrayDeque<Element> scan = new ArrayDeque<>(List.of(copy));
        Element defs = null;
        int borrowed = 0;
        while (!scan.isEmpty()) {
            for (Element el : scan.poll().getAllElements()) {
                for (Attribute attr : el.attributes()) {
                    // The value is trimmed first. A bare reference must be the whole value, as in
                    // href="#a", while url(#id) is found anywhere in it.
                    Matcher m = SVG_REF.matcher(attr.getValue().trim());
                    while (m.find()) {
                        String id = m.group(1) != null ? m.group(1) : m.group(2);
                        // The id is recorded even when it is missing or the bound is reached, so
                        // each id is looked up at most once and reference cycles end.
                        if (!have.add(id) || borrowed >= MAX_BORROWED) continue;    // already present, or over the bound
                        Element found = doc.getElementById(id);
                        if (found == null) continue;
                        // The defs block is created only once a referenced element is actually
                        // found.
                        if (defs == null) defs = copy.prependElement("defs");
                        Element taken = found.clone();
                        // Borrowed elements get their styles written like the drawing's non-root
                        // elements.
                        cascade(found, taken, styles, rootColor, false);
                        for (Element inner : taken.getAllElements()) {
                            if (inner.hasAttr("id")) have.add(inner.id());
                        }
                        defs.appendChild(taken);
                        // Queued so that references made from inside a copied definition are
                        // followed too.
                        scan.add(taken);
                        borrowed++;
                    }
                }
            }
        }
    }

    /**
     * Bottom up: an inline box holding an in-flow block becomes block-level;
     * a flow box or cell mixing block and inline children gets each inline run
     * wrapped in an anonymous block. Flex and grid containers wrap their
     * inline runs when they have any, and otherwise drop whitespace-only
     * children.
     */
    private void fix(Box box) {
        // Children are fixed first, so a child promoted to block-level is already seen as a block
        // when this box decides whether to wrap.
        for (Box c : box.children) fix(c);
        if (box.inner == Box.Inner.TEXT || box.inner == Box.Inner.BREAK || box.inner == Box.Inner.REPLACED) return;
        // An inline box with an in-flow block child becomes block-level, but out-of-flow block
        // children don't count. The root has no parent and is skipped.
        if (box.isInline() && box.parent != null) {
            for (Box c : box.children) {
                if (c.blockLevel && !c.isOutOfFlow()) {
                    box.blockLevel = true;
                    break;
                }
            }
        }
        boolean container = box.inner == Box.Inner.FLEX || box.inner == Box.Inner.GRID;
        boolean anyBlock = false, anyInline = false;
        for (Box c : box.children) {
            // Out-of-flow children take no part in deciding.
            if (c.isOutOfFlow()) continue;
            if (c.blockLevel) anyBlock = true;
            else if (!isCollapsibleSpace(c)) anyInline = true;
        }
        // Flex and grid containers wrap when they have any non-space inline child. Flow boxes and
        // cells wrap only when they also hold a block child. For example, text "a", a p and text
        // "b" in a div become anon(a), p, anon(b).
        if ((container || box.inner == Box.Inner.FLOW || box.inner == Box.Inner.CELL)
                && (container ? anyInline : anyBlock)) {
            List<Box> out = new ArrayList<>();
            List<Box> run = new ArrayList<>();
            for (Box c : box.children) {
                // Out-of-flow children join an open inline run; outside one
                // they stay unwrapped.
                if (c.blockLevel || c.isOutOfFlow() && run.isEmpty()) {
                    flushRun(box, run, out);
                    out.add(c);
                } else {
                    run.add(c);
                }
            }
            flushRun(box, run, out);
            box.children.clear();
            box.children.addAll(out);
        } else if (container) {
            // A flex or grid container with no inline content loses its whitespace-only text
            // children.
            dropSpace(box);
        }
    }

    /**
     * Wrap an inline run in an anonymous block, unless it is only collapsible
     * whitespace, which is dropped. Out-of-flow children in a whitespace-only
     * run are kept, just not wrapped.
     */
    private void flushRun(Box parent, List<Box> run, List<Box> out) {
        if (run.isEmpty()) return;
        boolean onlySpace = true;
        // Out-of-flow boxes don't stop a run from counting as whitespace-only.
        for (Box c : run) if (!isCollapsibleSpace(c) && !c.isOutOfFlow()) onlySpace = false;
        if (onlySpace) {
            for (Box c : run) if (c.isOutOfFlow()) out.add(c);
            run.clear();
            return;
        }
        // The anonymous block has no declarations of its own and inherits everything from the
        // parent's style.
        Box anon = new Box(null, Style.compute(Map.of(), parent.style, parent.style.context.rootFontSize(),
                parent.style.context.viewportWidth(), parent.style.context.viewportHeight()));
        anon.blockLevel = true;
        anon.inner = Box.Inner.FLOW;
        anon.owner = parent.owner;
        anon.parent = parent;
        for (Box c : run) {
            c.parent = anon;
            anon.children.add(c);
        }
        out.add(anon);
        run.clear();
    }

    /** Remove the collapsible whitespace children. */
    private static void dropSpace(Box box) {
        box.children.removeIf(BoxBuilder::isCollapsibleSpace);
    }

    /**
     * A text box of blank text whose whitespace collapses.
     * {@code white-space: pre*} and {@code break-spaces} keep their whitespace.
     */
    static boolean isCollapsibleSpace(Box c) {
        if (!c.isText()) return false;
        // Any white-space value starting with pre, and break-spaces, never counts as collapsible.
        if (c.style.whiteSpace.startsWith("pre") || c.style.whiteSpace.equals("break-spaces")) return false;
        return c.text.isBlank();
    }
}
