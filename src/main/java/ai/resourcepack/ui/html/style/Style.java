package ai.resourcepack.ui.html.style;

import ai.resourcepack.ui.html.css.Values;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The computed style of one element, pseudo-element or anonymous box: the
 * value of every property that layout and painting read, made by
 * {@link #compute} from the element's cascaded declarations and its parent's
 * style.
 *
 * <p>Lengths that need a basis (percentages and expressions holding them)
 * stay {@link Len}s; everything else is resolved against {@link #context}.
 * Values that painters parse themselves (backgrounds, shadows, filters,
 * transforms, clip paths and the grid templates) are kept as written.
 * A {@code null} length means {@code auto} (or {@code none}, {@code normal},
 * as each field says). Styles are compared by identity only.
 */
public final class Style {

    /** Properties that take their parent's value when not declared. */
    public static final Set<String> INHERITED = Set.of(
            "color", "cursor", "direction", "font-family", "font-size", "font-style", "font-variant", "font-weight",
            "letter-spacing", "line-height", "list-style-image", "list-style-position", "list-style-type",
            "overflow-wrap", "word-wrap", "pointer-events", "quotes", "tab-size", "text-align", "text-indent",
            "text-shadow", "text-transform", "visibility", "white-space", "word-break", "word-spacing",
            "border-collapse", "border-spacing", "caption-side", "empty-cells", "-webkit-text-fill-color",
            /* decorations reach the text of descendants */
            "text-decoration-line", "text-decoration-style", "text-decoration-color",
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-dasharray", "stroke-dashoffset",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-opacity", "stroke-width",
            "marker-start", "marker-mid", "marker-end", "paint-order", "clip-rule", "text-anchor",
            "dominant-baseline", "shape-rendering");

    /** SVG presentation properties, kept in {@link #svg} as declared. */
    public static final Set<String> SVG = Set.of(
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-dasharray", "stroke-dashoffset",
            "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "stroke-opacity", "stroke-width",
            "marker-start", "marker-mid", "marker-end", "paint-order", "clip-rule", "text-anchor",
            "dominant-baseline", "shape-rendering", "stop-color", "stop-opacity", "vector-effect",
            "flood-color", "flood-opacity", "lighting-color");

    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    private static final String[] CORNERS = {"top-left", "top-right", "bottom-right", "bottom-left"};
    private static final Set<String> VERTICAL = Set.of(
            "baseline", "sub", "super", "middle", "top", "bottom", "text-top", "text-bottom");
    private static final Map<String, Double> FONT_SIZES = Map.of(
            "xx-small", 9.0, "x-small", 10.0, "small", 13.0, "medium", 16.0, "large", 18.0,
            "x-large", 24.0, "xx-large", 32.0, "xxx-large", 48.0);

    /** What lengths of this element are resolved with: its font size, the root's, the viewport. */
    public final Len.Context context;

    public final String display;
    public final String position;
    /** {@code float}. */
    public final String floatSide;
    public final Len width, height, minWidth, minHeight;
    /** {@code null} for {@code none}. */
    public final Len maxWidth, maxHeight;
    /** {@code min-content}, {@code max-content} or {@code fit-content} when the size is one, else null. */
    public final String widthKeyword, heightKeyword;
    /** [top, right, bottom, left]; an element is {@code null} for {@code auto}. */
    public final Len[] margin;
    public final Len[] padding;
    /** Used border widths in px, 0 where the side's style is none or hidden. */
    public final double[] borderWidth;
    public final String[] borderStyle;
    public final int[] borderColor;
    /** Horizontal and vertical radius of each corner: top-left, top-right, bottom-right, bottom-left. */
    public final Len[] borderRadius;
    /** {@code box-sizing: border-box}. */
    public final boolean borderBox;
    /** Width over height, {@code null} for {@code auto}. */
    public final Double aspectRatio;
    public final Len top, right, bottom, left;
    /** {@code null} for {@code auto}. */
    public final Integer zIndex;

    /** ARGB. */
    public final int color, backgroundColor;
    /** The layers of {@code background-image}, empty for {@code none}. */
    public final List<String> backgroundImages;
    public final List<String> backgroundPositions, backgroundSizes, backgroundRepeats, backgroundClips;
    public final String boxShadow, textShadow, filter, backdropFilter, transform, transformOrigin, clipPath;
    public final double opacity;
    public final String visibility, pointerEvents;

    public final String flexDirection, flexWrap;
    public final double flexGrow, flexShrink;
    /** {@code null} for {@code auto} and {@code content}. */
    public final Len flexBasis;
    public final boolean flexBasisContent;
    public final int order;
    public final String alignContent, alignItems, alignSelf, justifyContent, justifyItems, justifySelf;
    /** {@code null} for {@code normal}. */
    public final Len rowGap, columnGap;
    public final String gridTemplateColumns, gridTemplateRows, gridTemplateAreas;
    public final String gridAutoFlow, gridAutoColumns, gridAutoRows;
    public final String gridRowStart, gridRowEnd, gridColumnStart, gridColumnEnd;
    /** The name given by {@code grid-area: name}, or null. */
    public final String gridAreaName;

    public final List<String> fontFamilies;
    public final double fontSize;
    public final int fontWeight;
    public final boolean italic;
    public final double letterSpacing, wordSpacing;
    /** {@code line-height} in px, or NaN when it is {@code normal} or a factor. */
    private final double lineHeightPx;
    /** {@code line-height} as a factor of the font size, or NaN. */
    private final double lineHeightFactor;
    public final String whiteSpace, wordBreak, overflowWrap, textAlign, textTransform, textOverflow;
    public final Len textIndent;
    /** Lines shown before the rest is cut off with an ellipsis; 0 for none. */
    public final int lineClamp;
    public final String textDecorationLine, textDecorationStyle;
    /** {@code null} for {@code currentcolor}. */
    public final Integer textDecorationColor, textFillColor;
    /** A keyword, or {@code length} when {@link #verticalAlignLength} holds the value. */
    public final String verticalAlign;
    public final Len verticalAlignLength;
    public final String listStyleType, listStylePosition;
    public final String borderCollapse;
    public final Len borderSpacing;
    public final String objectFit, objectPosition;
    /** {@code content}, {@code null} for {@code normal} and {@code none}. */
    public final String content;
    /** The SVG presentation properties declared on this element. */
    public final Map<String, String> svg;
    /** {@code overflow-x} and {@code overflow-y}. */
    private final String overflowX, overflowY;

    /**
     * The computed style of an element.
     *
     * @param declared     its cascaded longhand declarations; {@code inherit},
     *                     {@code initial}, {@code unset} and {@code revert}
     *                     may remain ({@code revert} acts as {@code unset})
     * @param parent       the parent's style, {@code null} for the root
     * @param rootFontSize the root element's font size
     * @param vw           the viewport width in CSS px
     * @param vh           the viewport height in CSS px
     */
    public static Style compute(Map<String, String> declared, Style parent, double rootFontSize, double vw, double vh) {
        return new Style(new Cascade(declared, parent), parent, rootFontSize, vw, vh);
    }

    private Style(Cascade c, Style parent, double rootFontSize, double vw, double vh) {
        double parentSize = parent == null ? 16 : parent.fontSize;
        Len.Context up = new Len.Context(parentSize, rootFontSize, vw, vh);
        fontSize = c.get("font-size", 16.0, p -> p.fontSize, v -> {
            String l = v.toLowerCase(Locale.ROOT);
            if (l.equals("smaller")) return parentSize / 1.2;
            if (l.equals("larger")) return parentSize * 1.2;
            Double k = FONT_SIZES.get(l);
            Len len = k != null ? Len.px(k) : Len.parse(v, up);
            return len == null || len.of(parentSize) < 0 ? null : len.of(parentSize);
        });
        /* rem in the root's other properties is its own font size */
        context = new Len.Context(fontSize, parent == null ? fontSize : rootFontSize, vw, vh);
        Function<String, Len> len = v -> Len.parse(v, context);

        int parentColor = parent == null ? 0xFF000000 : parent.color;
        color = c.get("color", 0xFF000000, p -> p.color, v -> Values.color(v, parentColor));
        display = c.word("display", "inline", p -> p.display);
        position = c.word("position", "static", p -> p.position);
        floatSide = c.word("float", "none", p -> p.floatSide);

        width = c.get("width", null, p -> p.width, len);
        height = c.get("height", null, p -> p.height, len);
        widthKeyword = c.get("width", null, p -> p.widthKeyword, Style::sizeKeyword);
        heightKeyword = c.get("height", null, p -> p.heightKeyword, Style::sizeKeyword);
        minWidth = c.get("min-width", null, p -> p.minWidth, len);
        minHeight = c.get("min-height", null, p -> p.minHeight, len);
        maxWidth = c.get("max-width", null, p -> p.maxWidth, len);
        maxHeight = c.get("max-height", null, p -> p.maxHeight, len);
        borderBox = c.get("box-sizing", false, p -> p.borderBox, v -> v.equalsIgnoreCase("border-box"));
        aspectRatio = c.get("aspect-ratio", null, p -> p.aspectRatio, Style::ratio);
        top = c.get("top", null, p -> p.top, len);
        right = c.get("right", null, p -> p.right, len);
        bottom = c.get("bottom", null, p -> p.bottom, len);
        left = c.get("left", null, p -> p.left, len);
        zIndex = c.get("z-index", null, p -> p.zIndex, v -> {
            Double n = Values.number(v);
            return n == null ? null : (int) Math.round(n);
        });

        margin = new Len[4];
        padding = new Len[4];
        borderWidth = new double[4];
        borderStyle = new String[4];
        borderColor = new int[4];
        for (int i = 0; i < 4; i++) {
            int side = i;
            String m = "margin-" + SIDES[i];
            String v = c.value(m);
            Len parsed = v == null ? null : len.apply(v);
            margin[i] = c.inherits(m) ? parent.margin[i] : v != null && v.equalsIgnoreCase("auto") ? null
                    : parsed != null ? parsed : Len.ZERO;
            padding[i] = c.get("padding-" + SIDES[i], Len.ZERO, p -> p.padding[side], len);
            String b = "border-" + SIDES[i];
            borderStyle[i] = c.word(b + "-style", "none", p -> p.borderStyle[side]);
            borderColor[i] = c.get(b + "-color", color, p -> p.borderColor[side], x -> Values.color(x, color));
            double w = c.get(b + "-width", 3.0, p -> p.borderWidth[side], x -> switch (x.toLowerCase(Locale.ROOT)) {
                case "thin" -> 1.0;
                case "medium" -> 3.0;
                case "thick" -> 5.0;
                default -> {
                    Len l = len.apply(x);
                    yield l == null || l.relative() || l.of(0) < 0 ? null : l.of(0);
                }
            });
            borderWidth[i] = borderStyle[i].equals("none") || borderStyle[i].equals("hidden") ? 0 : w;
        }
        borderRadius = new Len[8];
        for (int i = 0; i < 4; i++) {
            int corner = i;
            Len[] r = c.get("border-" + CORNERS[i] + "-radius", new Len[]{Len.ZERO, Len.ZERO},
                    p -> new Len[]{p.borderRadius[2 * corner], p.borderRadius[2 * corner + 1]}, v -> {
                        List<String> parts = Values.splitSpaces(v);
                        Len x = parts.isEmpty() ? null : len.apply(parts.get(0));
                        Len y = parts.size() > 1 ? len.apply(parts.get(1)) : x;
                        return x == null || y == null || x.of(0) < 0 || y.of(0) < 0 ? null : new Len[]{x, y};
                    });
            borderRadius[2 * i] = r[0];
            borderRadius[2 * i + 1] = r[1];
        }

        backgroundColor = c.get("background-color", 0, p -> p.backgroundColor, v -> Values.color(v, color));
        backgroundImages = c.get("background-image", List.of(), p -> p.backgroundImages,
                v -> v.equalsIgnoreCase("none") ? List.of() : Values.splitCommas(v));
        backgroundPositions = c.get("background-position", List.of("0% 0%"), p -> p.backgroundPositions,
                Values::splitCommas);
        backgroundSizes = c.get("background-size", List.of("auto"), p -> p.backgroundSizes, Values::splitCommas);
        backgroundRepeats = c.get("background-repeat", List.of("repeat"), p -> p.backgroundRepeats,
                Values::splitCommas);
        backgroundClips = c.get("background-clip", List.of("border-box"), p -> p.backgroundClips,
                v -> Values.splitCommas(v.toLowerCase(Locale.ROOT)));
        boxShadow = c.text("box-shadow", "none", p -> p.boxShadow);
        textShadow = c.text("text-shadow", "none", p -> p.textShadow);
        filter = c.text("filter", "none", p -> p.filter);
        backdropFilter = c.text("backdrop-filter", "none", p -> p.backdropFilter);
        transform = c.text("transform", "none", p -> p.transform);
        transformOrigin = c.text("transform-origin", "50% 50%", p -> p.transformOrigin);
        clipPath = c.text("clip-path", "none", p -> p.clipPath);
        opacity = c.get("opacity", 1.0, p -> p.opacity, v -> {
            Double n = v.endsWith("%") ? Values.number(v.substring(0, v.length() - 1)) : Values.number(v);
            return n == null ? null : Math.max(0, Math.min(1, v.endsWith("%") ? n / 100 : n));
        });
        visibility = c.word("visibility", "visible", p -> p.visibility);
        pointerEvents = c.word("pointer-events", "auto", p -> p.pointerEvents);
        overflowX = c.word("overflow-x", "visible", p -> p.overflowX);
        overflowY = c.word("overflow-y", "visible", p -> p.overflowY);

        flexDirection = c.word("flex-direction", "row", p -> p.flexDirection);
        flexWrap = c.word("flex-wrap", "nowrap", p -> p.flexWrap);
        flexGrow = c.get("flex-grow", 0.0, p -> p.flexGrow, Style::nonNegative);
        flexShrink = c.get("flex-shrink", 1.0, p -> p.flexShrink, Style::nonNegative);
        flexBasis = c.get("flex-basis", null, p -> p.flexBasis, len);
        flexBasisContent = c.get("flex-basis", false, p -> p.flexBasisContent,
                v -> v.equalsIgnoreCase("content") || sizeKeyword(v) != null);
        order = c.get("order", 0, p -> p.order, v -> {
            Double n = Values.number(v);
            return n == null ? null : (int) Math.round(n);
        });
        alignContent = c.word("align-content", "normal", p -> p.alignContent);
        alignItems = c.word("align-items", "normal", p -> p.alignItems);
        alignSelf = c.word("align-self", "auto", p -> p.alignSelf);
        justifyContent = c.word("justify-content", "normal", p -> p.justifyContent);
        justifyItems = c.word("justify-items", "normal", p -> p.justifyItems);
        justifySelf = c.word("justify-self", "auto", p -> p.justifySelf);
        rowGap = c.get("row-gap", null, p -> p.rowGap, len);
        columnGap = c.get("column-gap", null, p -> p.columnGap, len);
        gridTemplateColumns = c.text("grid-template-columns", "none", p -> p.gridTemplateColumns);
        gridTemplateRows = c.text("grid-template-rows", "none", p -> p.gridTemplateRows);
        gridTemplateAreas = c.text("grid-template-areas", "none", p -> p.gridTemplateAreas);
        gridAutoFlow = c.word("grid-auto-flow", "row", p -> p.gridAutoFlow);
        gridAutoColumns = c.text("grid-auto-columns", "auto", p -> p.gridAutoColumns);
        gridAutoRows = c.text("grid-auto-rows", "auto", p -> p.gridAutoRows);
        gridRowStart = c.text("grid-row-start", "auto", p -> p.gridRowStart);
        gridRowEnd = c.text("grid-row-end", "auto", p -> p.gridRowEnd);
        gridColumnStart = c.text("grid-column-start", "auto", p -> p.gridColumnStart);
        gridColumnEnd = c.text("grid-column-end", "auto", p -> p.gridColumnEnd);
        gridAreaName = c.text("grid-area-name", null, p -> p.gridAreaName);

        fontFamilies = c.get("font-family", List.of("serif"), p -> p.fontFamilies, v -> {
            List<String> out = new ArrayList<>();
            for (String f : Values.splitCommas(v)) {
                out.add(f.length() >= 2 && (f.charAt(0) == '"' || f.charAt(0) == '\'') ? f.substring(1, f.length() - 1) : f);
            }
            return out;
        });
        int parentWeight = parent == null ? 400 : parent.fontWeight;
        fontWeight = c.get("font-weight", 400, p -> p.fontWeight, v -> switch (v.toLowerCase(Locale.ROOT)) {
            case "normal" -> 400;
            case "bold" -> 700;
            case "bolder" -> parentWeight < 350 ? 400 : parentWeight < 550 ? 700 : 900;
            case "lighter" -> parentWeight < 100 ? parentWeight : parentWeight < 550 ? 100 : parentWeight < 750 ? 400 : 700;
            default -> {
                Double n = Values.number(v);
                yield n == null || n < 1 || n > 1000 ? null : (int) Math.round(n);
            }
        });
        italic = c.get("font-style", false, p -> p.italic, v -> {
            String l = v.toLowerCase(Locale.ROOT);
            return l.startsWith("italic") || l.startsWith("oblique");
        });
        letterSpacing = c.get("letter-spacing", 0.0, p -> p.letterSpacing, v -> spacing(v, context));
        wordSpacing = c.get("word-spacing", 0.0, p -> p.wordSpacing, v -> spacing(v, context));
        double[] lh = c.get("line-height", new double[]{Double.NaN, Double.NaN},
                p -> new double[]{p.lineHeightPx, p.lineHeightFactor}, v -> {
                    if (v.equalsIgnoreCase("normal")) {
                        return new double[]{Double.NaN, Double.NaN};
                    }
                    Double n = Values.number(v);
                    Len l = n == null ? len.apply(v) : null;
                    double px = l == null ? Double.NaN : l.of(fontSize);
                    return n != null ? (n < 0 ? null : new double[]{Double.NaN, n})
                            : l == null || px < 0 ? null : new double[]{px, Double.NaN};
                });
        lineHeightPx = lh[0];
        lineHeightFactor = lh[1];
        whiteSpace = c.word("white-space", "normal", p -> p.whiteSpace);
        wordBreak = c.word("word-break", "normal", p -> p.wordBreak);
        overflowWrap = c.word(c.value("overflow-wrap") != null ? "overflow-wrap" : "word-wrap", "normal",
                p -> p.overflowWrap);
        String parentAlign = parent == null ? "start" : parent.textAlign;
        textAlign = c.get("text-align", "start", p -> p.textAlign, v -> {
            String l = v.toLowerCase(Locale.ROOT);
            return l.endsWith("match-parent") ? parentAlign : l;
        });
        textTransform = c.word("text-transform", "none", p -> p.textTransform);
        textOverflow = c.word("text-overflow", "clip", p -> p.textOverflow);
        textIndent = c.get("text-indent", Len.ZERO, p -> p.textIndent, len);
        lineClamp = c.get(c.value("line-clamp") != null ? "line-clamp" : "-webkit-line-clamp", 0, p -> p.lineClamp,
                v -> {
                    Double n = v.equalsIgnoreCase("none") ? Double.valueOf(0) : Values.number(v);
                    return n == null || n < 0 ? null : (int) Math.round(n);
                });
        textDecorationLine = c.word("text-decoration-line", "none", p -> p.textDecorationLine);
        textDecorationStyle = c.word("text-decoration-style", "solid", p -> p.textDecorationStyle);
        textDecorationColor = c.inherits("text-decoration-color") ? parent.textDecorationColor
                : explicitColor(c.value("text-decoration-color"), color);
        textFillColor = c.inherits("-webkit-text-fill-color") ? parent.textFillColor
                : explicitColor(c.value("-webkit-text-fill-color"), color);
        String va = c.value("vertical-align");
        if (c.inherits("vertical-align")) {
            verticalAlign = parent.verticalAlign;
            verticalAlignLength = parent.verticalAlignLength;
        } else if (va == null || VERTICAL.contains(va.toLowerCase(Locale.ROOT))) {
            verticalAlign = va == null ? "baseline" : va.toLowerCase(Locale.ROOT);
            verticalAlignLength = null;
        } else {
            verticalAlignLength = len.apply(va);
            verticalAlign = verticalAlignLength == null ? "baseline" : "length";
        }
        listStyleType = c.get("list-style-type", "disc", p -> p.listStyleType,
                v -> v.startsWith("\"") || v.startsWith("'") ? v : v.toLowerCase(Locale.ROOT));
        listStylePosition = c.word("list-style-position", "outside", p -> p.listStylePosition);
        borderCollapse = c.word("border-collapse", "separate", p -> p.borderCollapse);
        borderSpacing = c.get("border-spacing", Len.ZERO, p -> p.borderSpacing, v -> {
            List<String> parts = Values.splitSpaces(v);
            return parts.isEmpty() ? null : len.apply(parts.get(0));
        });
        objectFit = c.word("object-fit", "fill", p -> p.objectFit);
        objectPosition = c.text("object-position", "50% 50%", p -> p.objectPosition);
        // Styler draws a pseudo-element for any declared content but "none" and "normal" as written,
        // so a keyword that computes to no content leaves it empty rather than without any.
        String declaredContent = c.get("content", null, p -> p.content,
                v -> v.equalsIgnoreCase("normal") || v.equalsIgnoreCase("none") ? null : v);
        String written = c.declared.get("content");
        content = declaredContent == null && written != null && !written.equals("none") && !written.equals("normal")
                ? "" : declaredContent;

        Map<String, String> own = null;
        for (String prop : SVG) {
            String v = c.value(prop);
            if (v != null) {
                if (own == null) {
                    own = new HashMap<>();
                }
                own.put(prop, v);
            }
        }
        svg = own == null ? Map.of() : own;
    }

    /** The declarations of one element, read with CSS-wide keywords and inheritance applied. */
    private record Cascade(Map<String, String> declared, Style parent) {

        /** The declared value, trimmed; {@code null} when absent or a CSS-wide keyword. */
        String value(String prop) {
            String v = declared.get(prop);
            if (v == null) {
                return null;
            }
            v = v.trim();
            String l = v.toLowerCase(Locale.ROOT);
            return l.equals("inherit") || l.equals("initial") || l.equals("unset") || l.startsWith("revert")
                    || v.isEmpty() ? null : v;
        }

        /** Whether the property takes the parent's computed value. */
        boolean inherits(String prop) {
            if (parent == null) {
                return false;
            }
            String v = declared.get(prop);
            String l = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
            return l.equals("inherit") || INHERITED.contains(prop)
                    && (v == null || l.equals("unset") || l.startsWith("revert"));
        }

        /**
         * The computed value: the parent's when inherited, the parsed
         * declaration, or {@code initial}. A declaration that parses to
         * {@code null} is invalid and is treated as absent.
         */
        <T> T get(String prop, T initial, Function<Style, T> of, Function<String, T> parse) {
            if (inherits(prop)) {
                return of.apply(parent);
            }
            String v = value(prop);
            T t = v == null ? null : parse.apply(v);
            if (t == null && v != null && parent != null && INHERITED.contains(prop)) {
                return of.apply(parent);
            }
            return t != null ? t : initial;
        }

        /** A keyword, lower-cased. */
        String word(String prop, String initial, Function<Style, String> of) {
            return get(prop, initial, of, v -> v.toLowerCase(Locale.ROOT));
        }

        /** A value kept as written, except that {@code none} is always spelled so. */
        String text(String prop, String initial, Function<Style, String> of) {
            return get(prop, initial, of, v -> v.equalsIgnoreCase("none") ? "none" : v);
        }
    }

    private static String sizeKeyword(String v) {
        String l = v.toLowerCase(Locale.ROOT).replaceFirst("^-(webkit|moz)-", "");
        return l.equals("min-content") || l.equals("max-content") || l.equals("fit-content") ? l
                : l.startsWith("fit-content(") ? "fit-content" : null;
    }

    /** {@code aspect-ratio}: {@code w / h} or a number, {@code auto} ignored. */
    private static Double ratio(String v) {
        String[] parts = v.toLowerCase(Locale.ROOT).replace("auto", "").split("/");
        if (parts.length == 0) return null;
        Double w = parts[0].isBlank() ? null : Values.number(parts[0]);
        Double h = parts.length > 1 ? Values.number(parts[1]) : Double.valueOf(1);
        return w == null || h == null || w <= 0 || h <= 0 ? null : w / h;
    }

    private static Double nonNegative(String v) {
        Double n = Values.number(v);
        return n == null || n < 0 ? null : n;
    }

    /** {@code letter-spacing} or {@code word-spacing} in px; {@code normal} is 0. */
    private static Double spacing(String v, Len.Context c) {
        if (v.equalsIgnoreCase("normal")) {
            return 0.0;
        }
        Len l = Len.parse(v, c);
        return l == null ? null : l.of(c.fontSize());
    }

    /** A colour, or {@code null} for {@code currentcolor}, an absent or an invalid value. */
    private static Integer explicitColor(String v, int current) {
        return v == null || v.equalsIgnoreCase("currentcolor") ? null : Values.color(v, current);
    }

    /** Whether overflow clips: anything but {@code visible} on either axis. */
    public boolean clips() {
        return !overflowX.equals("visible") || !overflowY.equals("visible");
    }

    /** {@code visibility: hidden} or {@code collapse}: nothing is painted. */
    public boolean hidden() {
        return !visibility.equals("visible");
    }

    /** Positioned {@code absolute} or {@code fixed}. */
    public boolean isOutOfFlow() {
        return position.equals("absolute") || position.equals("fixed");
    }

    public boolean isPositioned() {
        return !position.equals("static");
    }

    /** Whether the box paints as a stacking context of its own. */
    public boolean createsStackingContext() {
        return isPositioned() && (zIndex != null || position.equals("fixed") || position.equals("sticky"))
                || opacity < 1 || !transform.equals("none") || !filter.equals("none")
                || !backdropFilter.equals("none") || !clipPath.equals("none");
    }

    /** The used line height in px, given the font's {@code normal} line height. */
    public double lineHeight(double normal) {
        return !Double.isNaN(lineHeightFactor) ? lineHeightFactor * fontSize
                : !Double.isNaN(lineHeightPx) ? lineHeightPx : normal;
    }

    /**
     * True when the two styles differ only in properties that neither the box
     * tree nor layout reads, so a laid-out tree may swap one for the other.
     */
    public static boolean sameLayout(Style a, Style b) {
        return Arrays.deepEquals(a.layout(), b.layout());
    }

    /** Every value the box builder and layout read. */
    private Object[] layout() {
        return new Object[]{display, position, floatSide, width, height, widthKeyword, heightKeyword,
                minWidth, minHeight, maxWidth, maxHeight, margin, padding, borderWidth, borderBox, aspectRatio,
                top, right, bottom, left, flexDirection, flexWrap, flexGrow, flexShrink, flexBasis,
                flexBasisContent, order, alignContent, alignItems, alignSelf, justifyContent, justifyItems,
                justifySelf, rowGap, columnGap, gridTemplateColumns, gridTemplateRows, gridTemplateAreas,
                gridAutoFlow, gridAutoColumns, gridAutoRows, gridRowStart, gridRowEnd, gridColumnStart,
                gridColumnEnd, gridAreaName, fontFamilies, fontSize, fontWeight, italic, letterSpacing,
                wordSpacing, lineHeightPx, lineHeightFactor, whiteSpace, wordBreak, overflowWrap, textAlign,
                textTransform, textOverflow, textIndent, lineClamp, verticalAlign, verticalAlignLength,
                listStyleType, listStylePosition, borderCollapse, borderSpacing, content, clips()};
    }
}
