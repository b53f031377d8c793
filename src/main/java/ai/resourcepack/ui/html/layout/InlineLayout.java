/*
 * Lays out the inline content of one block, and also measures its min-content and max-content
 * widths. flatten turns the block's child boxes, recursing into inline boxes, into one ordered
 * list of atoms: words, spaces, start and end edges of inline boxes, atomic inline boxes, forced
 * breaks and out-of-flow boxes. intrinsic walks that list for the two widths; layout passes it to
 * breakLines for greedy line breaking, then to place for each line, and to ellipsize for
 * line-clamp and text-overflow. Fonts are cached per Style instance. The carried list links
 * successive place calls, so layout resets it first and places lines strictly in order.
 */
package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.text.Fonts;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The inline formatting context of a block. */
final class InlineLayout {

    private final Layout L;
    /**
     * Keyed by Style identity rather than equals, so two equal but distinct Style objects each get
     * their own entry; the cached font already includes letter spacing.
     */
    private final Map<Style, Font> fonts = new IdentityHashMap<>();
    /**
     * Inline boxes whose fragment was still open at the end of the previous placed line; place
     * reopens them at the start of the next line and then replaces this list.
     */
    private List<Box> carried = new ArrayList<>();

    InlineLayout(Layout layout) { this.L = layout; }

    /**
     * The first call for a style picks a font from its families, weight, italic flag and size,
     * then applies its letter spacing through the shaper; later calls return the cached font.
     */
    Font font(Style s) {
        return fonts.computeIfAbsent(s, st -> L.shaper.withSpacing(
            L.shaper.fonts().font(st.fontFamilies, st.fontWeight, st.italic, st.fontSize),
            st.letterSpacing));
    }

    double textWidth(String text, Style s) { return L.shaper.width(text, font(s)); }

    Fonts.Metrics metrics(Style s) { return L.shaper.fonts().metrics(font(s)); }

    // ---------------------------------------------------------------- atoms

    private enum Kind { WORD, SPACE, START, END, ATOMIC, BREAK, ABS }

    /**
     * Which fields matter depends on kind: w is the in-flow width, minW and maxW are set only for
     * ATOMIC atoms while measuring, wrap means a line may break after the atom, and collapsible
     * marks spaces from collapsing white-space.
     */
    private static final class Atom {
        Kind kind;
        String text;
        Box box;
        Style style;
        Font font;
        double w;
        double minW, maxW;
        boolean wrap;
        boolean collapsible;
    }

    private List<Atom> flatten(Box block, double avail, boolean measuring) {
        List<Atom> out = new ArrayList<>();
        // Starts true so collapsible whitespace at the very start of the block is dropped; it is a
        // one-element array so text and the recursive calls share one flag across box boundaries.
        boolean[] lastSpace = {true};
        flatten(block, out, avail, measuring, lastSpace);
        return out;
    }

    private void flatten(Box parent, List<Atom> out, double avail, boolean measuring,
                         boolean[] lastSpace) {
        for (Box c : parent.children) {
            if (c.isText()) {
                text(c, out, lastSpace);
            } else if (c.inner == Box.Inner.BREAK) {
                Atom a = new Atom();
                a.kind = Kind.BREAK;
                a.box = c;
                a.style = c.style;
                out.add(a);
                lastSpace[0] = true;
            } else if (c.isOutOfFlow()) {
                Atom a = new Atom();
                a.kind = Kind.ABS;
                a.box = c;
                out.add(a);
            } else if (c.isInline()) {
                // Runs before the start and end widths below are read from the m, b and p arrays;
                // place uses index 3 as the start side and index 1 as the end side.
                L.edges(c, avail);
                Atom start = new Atom();
                start.kind = Kind.START;
                start.box = c;
                start.style = c.style;
                // For example margin 2, border 1 and padding 4 on the start side give a START
                // width of 7.
                start.w = c.m[3] + c.b[3] + c.p[3];
                out.add(start);
                // Recursing between START and END keeps the children's atoms nested inside the
                // box's edges, and the shared flag carries across them.
                flatten(c, out, avail, measuring, lastSpace);
                Atom end = new Atom();
                end.kind = Kind.END;
                end.box = c;
                end.style = c.style;
                end.w = c.m[1] + c.b[1] + c.p[1];
                out.add(end);
                // Only edges with width separate spaces; a span with no margin, border or padding
                // leaves the flag as its children left it, so spaces on both sides of it still
                // collapse into one.
                if (start.w > 0 || end.w > 0) lastSpace[0] = false;
            } else {
                Atom a = new Atom();
                a.kind = Kind.ATOMIC;
                a.box = c;
                a.style = c.style;
                // When measuring, no layout runs: the atom carries min-content and max-content
                // widths with fixed margins added; otherwise the box is laid out at the available
                // width and its outer width is used.
                if (measuring) {
                    double margins = L.fixedMargins(c);
                    a.minW = L.minContent(c) + margins;
                    a.maxW = L.maxContent(c) + margins;
                } else {
                    L.layout(c, avail, Double.NaN, Double.NaN, Double.NaN);
                    a.w = c.outerW();
                }
                out.add(a);
                // Text after an atomic box keeps its leading space.
                lastSpace[0] = false;
            }
        }
    }

    private void text(Box t, List<Atom> out, boolean[] lastSpace) {
        Style s = t.style;
        String ws = s.whiteSpace;
        // The flags per white-space value: normal collapses and wraps; nowrap collapses only;
        // pre-line collapses, keeps newlines and wraps; pre keeps newlines and does not wrap; any
        // other value keeps spaces and newlines and wraps.
        boolean collapse = ws.equals("normal") || ws.equals("nowrap") || ws.equals("pre-line");
        boolean newlines = !ws.equals("normal") && !ws.equals("nowrap");
        boolean wrap = !ws.equals("nowrap") && !ws.equals("pre");
        Font font = font(s);
        String text = t.text;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            // A kept newline becomes a forced BREAK, and whitespace after it collapses when
            // collapsing is on.
            if (c == '\n' && newlines) {
                Atom a = new Atom();
                a.kind = Kind.BREAK;
                a.box = t;
                a.style = s;
                out.add(a);
                lastSpace[0] = true;
                i++;
            } else if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
                // The whitespace run stops at a kept newline, so the next iteration turns that
                // newline into its own BREAK.
                int j = i;
                StringBuilder spaces = new StringBuilder();
                while (j < n) {
                    char d = text.charAt(j);
                    if (d == '\n' && newlines) break;
                    if (d != ' ' && d != '\t' && d != '\n' && d != '\r' && d != '\f') break;
                    // Without collapsing, a tab expands to eight spaces and every other whitespace
                    // character to one, so a tab plus a space under pre makes nine spaces.
                    spaces.append(d == '\t' && !collapse ? "        " : " ");
                    j++;
                }
                i = j;
                // When collapsing, the whole run shrinks to one space, or disappears if a space,
                // break or block start came just before; i has already moved past the run, so
                // continue cannot loop.
                if (collapse) {
                    if (lastSpace[0]) continue;
                    spaces.setLength(1);
                }
                Atom a = new Atom();
                a.kind = Kind.SPACE;
                a.text = spaces.toString();
                a.box = t;
                a.style = s;
                a.font = font;
                // Word spacing is added once per space character: three kept spaces shaped at 12
                // with word-spacing 2 give 12 + 2 * 3 = 18.
                a.w = L.shaper.width(a.text, font) + s.wordSpacing * a.text.length();
                a.wrap = wrap;
                a.collapsible = collapse;
                out.add(a);
                lastSpace[0] = true;
            } else {
                int j = i;
                while (j < n) {
                    char d = text.charAt(j);
                    if (d == ' ' || d == '\t' || d == '\n' || d == '\r' || d == '\f') break;
                    j++;
                }
                // Non-space text goes to words, which may cut it into several WORD atoms.
                words(text.substring(i, j), t, s, font, wrap, out);
                lastSpace[0] = false;
                i = j;
            }
        }
    }

    /**
     * Cuts a run after every CJK character (and before it when other text precedes), after a
     * hyphen, em dash or a slash that is not first when a letter or digit follows, and after every
     * character under break-all. Each piece but the last takes the white-space wrap flag; the last
     * gets none, so whatever follows the run decides. "well-known" gives "well-" with wrap and
     * "known" without.
     */
    private void words(String run, Box t, Style s, Font font, boolean wrap, List<Atom> out) {
        int start = 0;
        for (int k = 0; k < run.length(); k++) {
            char ch = run.charAt(k);
            boolean cjk = isCjk(ch);
            boolean split = (ch == '-' || ch == '\u2014' || ch == '/' && k > 0)
                && k + 1 < run.length() && Character.isLetterOrDigit(run.charAt(k + 1));
            if (cjk || split || s.wordBreak.equals("break-all")) {
                // Text before a CJK character is flushed as its own word, so "ab" followed by a
                // CJK character yields "ab" and then the character alone.
                if (cjk && k > start) {
                    word(run.substring(start, k), t, s, font, wrap, out);
                    start = k;
                }
                word(run.substring(start, k + 1), t, s, font, wrap, out);
                start = k + 1;
            }
        }
        if (start < run.length()) {
            Atom last = word(run.substring(start), t, s, font, false, out);
            last.wrap = false; // no wrap opportunity after the run's last piece
        }
    }

    /**
     * Builds one WORD atom with its shaped width; breakAfter becomes its wrap flag.
     */
    private Atom word(String text, Box t, Style s, Font font, boolean breakAfter, List<Atom> out) {
        Atom a = new Atom();
        a.kind = Kind.WORD;
        a.text = text;
        a.box = t;
        a.style = s;
        a.font = font;
        a.w = L.shaper.width(text, font);
        a.wrap = breakAfter;
        out.add(a);
        return a;
    }

    /**
     * Tests one UTF-16 code unit against the kana, CJK ideograph, Hangul syllable and
     * compatibility ideograph ranges; characters outside the basic plane arrive as surrogates and
     * never match.
     */
    private static boolean isCjk(char c) {
        return c >= 0x3040 && c <= 0x30ff
            || c >= 0x3400 && c <= 0x9fff
            || c >= 0xac00 && c <= 0xd7af
            || c >= 0xf900 && c <= 0xfaff;
    }

    // ------------------------------------------------------- intrinsic sizes

    /** [min-content, max-content] of the block's own content. */
    double[] intrinsic(Box block) {
        // NaN width because measuring does not depend on a containing width, and atomic boxes
        // report their intrinsic sizes instead of being laid out.
        List<Atom> atoms = flatten(block, Double.NaN, true);
        // max is the widest line between forced breaks; min is the widest stretch with no wrap
        // opportunity, built in unbreakable; trailingSpace holds the width of a final collapsible
        // space, which the line width leaves out.
        double min = 0, max = 0, line = 0, unbreakable = 0;
        boolean lineHasContent = false;
        double trailingSpace = 0;
        for (Atom a : atoms) {
            switch (a.kind) {
                case WORD -> {
                    line += a.w;
                    trailingSpace = 0;
                    lineHasContent = true;
                    unbreakable += a.w;
                    // A wrapping word closes its stretch: for "well-" at 30 and "known" at 35, min
                    // becomes 30 and "known" starts a new stretch that runs on until the next wrap
                    // opportunity.
                    if (a.wrap) { min = Math.max(min, unbreakable); unbreakable = 0; }
                }
                case SPACE -> {
                    // Collapsible spaces at a line's start add nothing, while kept spaces always
                    // count; a non-wrapping space joins the current stretch instead of ending it.
                    if (lineHasContent || !a.collapsible) {
                        line += a.w;
                        trailingSpace = a.collapsible ? a.w : 0;
                        if (a.wrap) { min = Math.max(min, unbreakable); unbreakable = 0; }
                        else unbreakable += a.w;
                    }
                }
                // Edges widen both the line and the stretch they fall in.
                case START, END -> { line += a.w; unbreakable += a.w; }
                case ATOMIC -> {
                    // An atomic box adds its max-content width to the line and its min-content
                    // width to min, and counts as a wrap opportunity on both sides.
                    line += a.maxW;
                    trailingSpace = 0;
                    lineHasContent = true;
                    min = Math.max(min, unbreakable);
                    min = Math.max(min, a.minW);
                    unbreakable = 0;
                }
                case BREAK -> {
                    // A forced break closes the line, leaving out its trailing collapsible space.
                    max = Math.max(max, line - trailingSpace);
                    line = 0;
                    trailingSpace = 0;
                    lineHasContent = false;
                    min = Math.max(min, unbreakable);
                    unbreakable = 0;
                }
                default -> { }
            }
        }
        max = Math.max(max, line - trailingSpace);
        min = Math.max(min, unbreakable);
        // Text indent is resolved against 0, as no width is known, and a negative indent is
        // ignored: indent 20 turns [50, 200] into [70, 220].
        double indent = block.style.textIndent.of(0);
        return new double[] {min + Math.max(0, indent), max + Math.max(0, indent)};
    }

    // -------------------------------------------------------------- layout

    /** Lay out the block's inline content and return the content height. */
    double layout(Box block, double contentH) {
        double avail = block.contentW();
        List<Atom> atoms = flatten(block, avail, false);

        // Break into lines.
        List<List<Atom>> lines = breakLines(atoms, avail, block.style.textIndent.of(avail));
        block.lines = new ArrayList<>();
        // Reset so boxes left open by an earlier layout of any block do not reopen on this block's
        // first line.
        carried = new ArrayList<>();
        double y = block.contentY();
        boolean first = true;
        int clamp = block.style.lineClamp;
        for (int li = 0; li < lines.size(); li++) {
            List<Atom> atomsOfLine = lines.get(li);
            // A line ending in a forced break counts as a last line, so justify does not stretch
            // it.
            boolean last = li == lines.size() - 1 || endsWithBreak(atomsOfLine);
            // Indent goes only to the first line from breakLines; first turns false even when that
            // line is dropped.
            Box.Line line = place(block, atomsOfLine, avail, y, first ? block.style.textIndent.of(avail) : 0, last);
            first = false;
            // place returns null for a line holding only out-of-flow boxes; it adds no height and
            // does not count toward the clamp.
            if (line != null) {
                block.lines.add(line);
                y += line.h;
                // With line-clamp 2 and five lines, the second placed line gets an ellipsis and
                // the other three are never placed.
                if (clamp > 0 && block.lines.size() == clamp && li < lines.size() - 1) {
                    ellipsize(line, avail);
                    break;
                }
            }
        }
        // Applies only when the block clips; a line wider than the content box by more than half a
        // unit is cut.
        if (block.style.textOverflow.equals("ellipsis") && block.style.clips()) {
            for (Box.Line line : block.lines) {
                if (line.w > avail + 0.5) ellipsize(line, avail);
            }
        }
        // Baselines stay as they were when no line was placed.
        if (!block.lines.isEmpty()) {
            Box.Line f = block.lines.get(0);
            Box.Line l = block.lines.get(block.lines.size() - 1);
            block.baseline = f.y + f.baseline;
            block.lastBaseline = l.y + l.baseline;
        }
        // The result is the sum of the placed line heights.
        return y - block.contentY();
    }

    private static boolean endsWithBreak(List<Atom> line) {
        return !line.isEmpty() && line.get(line.size() - 1).kind == Kind.BREAK;
    }

    /**
     * Greedy breaking: x starts at the first-line indent and content stays false until a word or
     * atomic box is on the line, so the first item never forces a break and no empty line appears;
     * 0.01 absorbs rounding.
     */
    private List<List<Atom>> breakLines(List<Atom> atoms, double avail, double indent) {
        List<List<Atom>> lines = new ArrayList<>();
        List<Atom> cur = new ArrayList<>();
        double x = indent;
        boolean content = false;
        for (int i = 0; i < atoms.size(); i++) {
            Atom a = atoms.get(i);
            switch (a.kind) {
                case WORD, ATOMIC -> {
                    // A break needs a non-empty line, an overflow and a wrap opportunity before
                    // the atom.
                    if (content && x + a.w > avail + 0.01 && canBreakBefore(cur, a)) {
                        // Carry trailing starts + their width across the break.
                        List<Atom> carry = new ArrayList<>();
                        // Trailing START atoms move to the new line so an inline box's opening
                        // edge stays with its first content; x restarts at their total width,
                        // while trailing spaces stay behind for place to trim.
                        while (!cur.isEmpty() && cur.get(cur.size() - 1).kind == Kind.START) {
                            carry.add(0, cur.remove(cur.size() - 1));
                        }
                        lines.add(cur);
                        cur = new ArrayList<>(carry);
                        x = 0;
                        for (Atom c : carry) x += c.w;
                        content = false;
                    }
                    // A word still too wide, even at the start of a line, is cut when
                    // overflow-wrap or word-break allows it and it has more than one character;
                    // the first piece gets the room left on the line.
                    if (a.kind == Kind.WORD && x + a.w > avail + 0.01 && mayBreakWord(a) && a.text.length() > 1) {
                        // Word does not fit on the line: split it into pieces across lines.
                        for (Atom piece : split(a, avail - x, avail)) {
                            // Later pieces start new lines whenever they overflow.
                            if (content && x + piece.w > avail + 0.01) {
                                lines.add(cur);
                                cur = new ArrayList<>();
                                x = 0;
                            }
                            cur.add(piece);
                            x += piece.w;
                            content = true;
                        }
                    } else {
                        cur.add(a);
                        x += a.w;
                        content = true;
                    }
                }
                case SPACE -> {
                    // Collapsible spaces at the start of a line, such as after a forced break, are
                    // dropped.
                    if (!content && a.collapsible) break;
                    cur.add(a);
                    x += a.w;
                }
                // Edges and out-of-flow atoms always stay where they are; ABS atoms add no width.
                case START, END, ABS -> {
                    cur.add(a);
                    x += a.w;
                }
                // The BREAK stays as the line's last atom, which endsWithBreak relies on.
                case BREAK -> {
                    cur.add(a);
                    lines.add(cur);
                    cur = new ArrayList<>();
                    x = 0;
                    content = false;
                }
                default -> { }
            }
        }
        // A final empty list is skipped, so a trailing forced break adds no extra line.
        if (!cur.isEmpty()) lines.add(cur);
        return lines;
    }

    private static boolean canBreakBefore(List<Atom> cur, Atom next) {
        // Break before `next` if the nearest word, space or atomic before it
        // on the current line offers a wrap opportunity.
        for (int k = cur.size() - 1; k >= 0; k--) {
            Atom p = cur.get(k);
            switch (p.kind) {
                // A word without a wrap flag still allows a break before an atomic box unless the
                // word's white-space is nowrap or pre.
                case WORD: return p.wrap || next.kind == Kind.ATOMIC && !p.style.whiteSpace.equals("nowrap") && !p.style.whiteSpace.equals("pre");
                case SPACE: return p.wrap;
                case START, END, ABS: continue;
                case ATOMIC: {
                    // After an atomic, the next atom's white-space decides.
                    String ws = next.style == null ? "normal" : next.style.whiteSpace;
                    return !ws.equals("nowrap") && !ws.equals("pre");
                }
                default: return false;
            }
        }
        // Nothing on the line to break after.
        return false;
    }

    private static boolean mayBreakWord(Atom a) {
        String ow = a.style.overflowWrap;
        String wb = a.style.wordBreak;
        return ow.equals("anywhere") || ow.equals("break-word")
            || wb.equals("break-all") || wb.equals("break-word");
    }

    /**
     * Each piece grows one character at a time while the next prefix still fits, so every piece
     * has at least one character and the loop always ends. The first piece uses first as its room,
     * later ones the full width, and every piece may wrap after it. With room 30, width 100 and
     * 15-wide letters, "abcdefgh" becomes "ab" and "cdefgh".
     */
    private List<Atom> split(Atom a, double first, double avail) {
        List<Atom> out = new ArrayList<>();
        String text = a.text;
        int start = 0, n = text.length();
        double room = Math.max(first, 0);
        while (start < n) {
            int k = 1;
            while (k < n - start && L.shaper.width(text.substring(start, start + k + 1), a.font) <= room) k++;
            // When not even one character fits in the leftover room, the first piece is retried
            // with a full line's width; room then equals avail, so this happens at most once.
            if (k == 1 && room < avail && out.isEmpty()
                && L.shaper.width(text.substring(start, start + 1), a.font) > room) {
                // Not even one character fits in the remaining room: use a full line's width.
                room = avail;
                continue;
            }
            Atom p = new Atom();
            p.kind = Kind.WORD;
            p.text = text.substring(start, start + k);
            p.box = a.box;
            p.style = a.style;
            p.font = a.font;
            p.w = L.shaper.width(p.text, a.font);
            p.wrap = true;
            out.add(p);
            start += k;
            room = avail;
        }
        return out;
    }

    // -------------------------------------------------------- line placement

    private Box.Line place(Box block, List<Atom> atoms, double avail, double y, double indent,
                           boolean lastLine) {
        // Trim trailing spaces and the forced break.
        int end = atoms.size();
        while (end > 0) {
            Atom a = atoms.get(end - 1);
            if (a.kind == Kind.SPACE && a.collapsible) end--;
            else if (a.kind == Kind.BREAK) { end--; break; }
            else break;
        }
        // A copy, so the list from breakLines stays whole for the endsWithBreak check below.
        List<Atom> line = new ArrayList<>(atoms.subList(0, end));
        // Keep END and ABS atoms from the trimmed tail.
        while (end < atoms.size()) {
            Atom a = atoms.get(end++);
            if (a.kind == Kind.END || a.kind == Kind.ABS) line.add(a);
        }

        // Words, atomic boxes, kept spaces and edges with width make a line real.
        boolean hasContent = false;
        for (Atom a : line) {
            if (a.kind == Kind.WORD || a.kind == Kind.ATOMIC
                || a.kind == Kind.SPACE && !a.collapsible) hasContent = true;
            if ((a.kind == Kind.START || a.kind == Kind.END) && a.w > 0) hasContent = true;
        }
        boolean forcedBreak = endsWithBreak(atoms);
        // An empty line ending in a forced break is still placed, so it takes the strut's height.
        if (!hasContent && !forcedBreak) {
            // Only out-of-flow boxes: give them their static position.
            for (Atom a : line) {
                if (a.kind == Kind.ABS) {
                    // Out-of-flow boxes on a dropped line get the content start, plus indent, at
                    // the current y.
                    a.box.staticX = block.contentX() + indent;
                    a.box.staticY = y;
                    L.defer(a.box);
                }
            }
            return null;
        }

        // Width includes the indent, and every space atom is counted for justification.
        double width = indent;
        int spaces = 0;
        for (Atom a : line) {
            width += a.w;
            if (a.kind == Kind.SPACE) spaces++;
        }
        double offset = switch (block.style.textAlign) {
            case "right", "end", "-webkit-right" -> avail - width;
            case "center", "-webkit-center" -> (avail - width) / 2;
            default -> 0;
        };
        // A negative offset clamps to 0, so an overflowing line starts at the left edge; centering
        // 240 in 300 gives 30, and right alignment with indent 20 and 200 of atoms in 300 starts
        // at 80 + 20 = 100.
        offset = Math.max(0, offset) + indent;
        // Extra width is spread over the spaces on lines that are not last: 300 available, 280
        // used and 4 spaces give 5 per space.
        double extra = block.style.textAlign.equals("justify") && !lastLine && spaces > 0
            && width < avail ? (avail - width) / spaces : 0;

        // Strut: line metrics from the block's font.
        Style bs = block.style;
        Fonts.Metrics strutMetrics = metrics(bs);
        double strutL = bs.lineHeight(strutMetrics.normalLineHeight());
        // Half-leading splits the line height evenly: line-height 24 with ascent 14 and descent 4
        // gives 3 on each side, so ascent 17 and descent 7.
        double strutHalf = (strutL - strutMetrics.ascent() - strutMetrics.descent()) / 2;
        double ascent = strutMetrics.ascent() + strutHalf;
        double descent = strutMetrics.descent() + strutHalf;
        boolean onlyAtomics = true;
        for (Atom a : line) if (a.kind == Kind.WORD || a.kind == Kind.SPACE) onlyAtomics = false;

        Box.Line out = new Box.Line();
        out.x = block.contentX();
        out.y = y;
        // Line width excludes the indent but includes justification.
        out.w = width + extra * spaces - indent;
        double x = block.contentX() + offset;

        // Reopen inline boxes carried over from the previous line.
        Map<Box, Box.Fragment> open = new LinkedHashMap<>();
        Map<Box, Double> openShift = new HashMap<>();
        List<Box.Fragment> fragments = new ArrayList<>();
        List<Box> fragmentBoxes = new ArrayList<>();
        List<Atom> atomics = new ArrayList<>();
        List<Double> atomicShift = new ArrayList<>();
        Box.Item item = null;
        StringBuilder itemText = null;
        double shift = 0;
        // Carried boxes reopen at the line's aligned start without the first flag, and their
        // shifts add up in nesting order.
        for (Box c : carried) {
            Box.Fragment f = new Box.Fragment();
            f.x = x;
            open.put(c, f);
            shift += baselineShift(c.style, ascent);
            openShift.put(c, shift);
        }

        for (Atom a : line) {
            switch (a.kind) {
                case WORD, SPACE -> {
                    // A space atom gains extra once whatever its length: a three-space run gets
                    // extra * 3 / 3.
                    double w = a.w + (a.kind == Kind.SPACE ? extra * a.text.length() / Math.max(1, a.text.length()) : 0);
                    // Without justification, consecutive words and spaces of the same box and
                    // style merge into one item; the text builder is made only when a second atom
                    // joins, and item.text is written whenever the run ends.
                    if (item != null && item.box == a.box && item.style == a.style && extra == 0) {
                        if (itemText == null) itemText = new StringBuilder(item.text);
                        itemText.append(a.text);
                        item.w += w;
                    } else {
                        if (itemText != null) item.text = itemText.toString();
                        itemText = null;
                        item = new Box.Item();
                        item.box = a.box;
                        item.text = a.text;
                        item.font = a.font;
                        item.style = a.style;
                        item.x = x;
                        item.w = w;
                        // Holds only the baseline shift for now; it becomes an absolute y once the
                        // line's ascent is known.
                        item.baselineY = shift;
                        out.items.add(item);
                    }
                    if (a.kind == Kind.WORD) {
                        Fonts.Metrics m = metrics(a.style);
                        double lh = a.style.lineHeight(m.normalLineHeight());
                        double half = (lh - m.ascent() - m.descent()) / 2;
                        // Only words grow the line box; a positive shift, as for sub, lowers the
                        // text and so needs more descent.
                        ascent = Math.max(ascent, m.ascent() + half - shift);
                        descent = Math.max(descent, m.descent() + half + shift);
                    }
                    x += w;
                }
                case START -> {
                    Box.Fragment f = new Box.Fragment();
                    f.first = true;
                    // Fragment starts after the left margin, so its background covers border and
                    // padding only.
                    f.x = x + a.box.m[3];
                    open.put(a.box, f);
                    // The box's own font metrics count even when the box holds no text.
                    shift += baselineShift(a.style, ascent);
                    openShift.put(a.box, shift);
                    x += a.w;
                    if (itemText != null) item.text = itemText.toString();
                    itemText = null;
                    item = null;
                    Fonts.Metrics m = metrics(a.style);
                    double lh = a.style.lineHeight(m.normalLineHeight());
                    double half = (lh - m.ascent() - m.descent()) / 2;
                    ascent = Math.max(ascent, m.ascent() + half - shift);
                    descent = Math.max(descent, m.descent() + half + shift);
                }
                case END -> {
                    Box.Fragment f = open.remove(a.box);
                    // With no open fragment for the box, one starts at the line's aligned start.
                    if (f == null) {
                        f = new Box.Fragment();
                        f.x = block.contentX() + offset;
                    }
                    f.last = true;
                    x += a.w;
                    // Width ends before the right margin.
                    f.w = x - a.box.m[1] - f.x;
                    fragments.add(f);
                    fragmentBoxes.add(a.box);
                    Double s = openShift.remove(a.box);
                    shift -= baselineShift(a.style, ascent);
                    // The box's accumulated shift is parked in baseline until its fragment's y is
                    // computed below.
                    if (s != null) a.box.baseline = s; // reuse as pending baseline
                    if (itemText != null) item.text = itemText.toString();
                    itemText = null;
                    item = null;
                }
                case ATOMIC -> {
                    Box.Item it = new Box.Item();
                    it.box = a.box;
                    it.x = x;
                    it.w = a.w;
                    it.style = a.style;
                    out.items.add(it);
                    atomics.add(a);
                    atomicShift.add(shift);
                    double[] ad = atomicAscentDescent(a.box, block.style);
                    String va = a.box.style.verticalAlign;
                    // Top and bottom aligned boxes stay out of ascent and descent and are handled
                    // once the height is known.
                    if (!va.equals("top") && !va.equals("bottom")) {
                        ascent = Math.max(ascent, ad[0] - shift);
                        descent = Math.max(descent, ad[1] + shift);
                    }
                    a.box.x = x + a.box.m[3]; // y is set once the line height is known
                    x += a.w;
                    if (itemText != null) item.text = itemText.toString();
                    itemText = null;
                    item = null;
                }
                case ABS -> {
                    // Static position is the current pen x at the line's top.
                    a.box.staticX = x;
                    a.box.staticY = y;
                    L.defer(a.box);
                }
                default -> { }
            }
        }
        if (itemText != null) item.text = itemText.toString();

        // Fragments still open close at the end of the line.
        List<Box> next = new ArrayList<>();
        // Fragments still open take the rest of the line, and their boxes, in opening order,
        // become the carried list for the next place call.
        for (var e : open.entrySet()) {
            Box.Fragment f = e.getValue();
            f.w = x - f.x;
            fragments.add(f);
            fragmentBoxes.add(e.getKey());
            next.add(e.getKey());
        }
        carried = next;

        // A line of only atomic boxes with zero strut line height loses the strut's ascent and
        // descent.
        if (onlyAtomics && !atomics.isEmpty() && strutL == 0) { ascent = 0; descent = 0; }
        double h = ascent + descent;
        // top/bottom aligned atomics can only make the line taller
        for (Atom a : atomics) {
            String va = a.box.style.verticalAlign;
            if (va.equals("top") || va.equals("bottom"))
                h = Math.max(h, a.box.outerH());
        }
        out.h = h;
        out.baseline = ascent;

        // Baselines of text items, atomics and inline fragments.
        double baselineY = y + ascent;
        for (Box.Item it : out.items)
            if (it.text != null) it.baselineY = baselineY + it.baselineY;
        for (int k = 0; k < atomics.size(); k++) {
            Box ab = atomics.get(k).box;
            String va = ab.style.verticalAlign;
            // Top aligned boxes sit at the line top, bottom aligned ones at its bottom, and the
            // rest put their own baseline on the shifted line baseline, each offset by its top
            // margin.
            if (va.equals("top")) ab.y = y + ab.m[0];
            else if (va.equals("bottom")) ab.y = y + h - ab.outerH() + ab.m[0];
            else ab.y = baselineY + atomicShift.get(k)
                - atomicAscentDescent(ab, block.style)[0] + ab.m[0];
        }
        for (int k = 0; k < fragments.size(); k++) {
            Box fb = fragmentBoxes.get(k);
            Box.Fragment f = fragments.get(k);
            Fonts.Metrics m = metrics(fb.style);
            // Fragments closed only at the line end stored no shift and use 0.
            double s = Double.isNaN(fb.baseline) ? 0 : fb.baseline;
            // A fragment covers the font's ascent and descent plus vertical padding and border,
            // not the line height, positioned from the baseline.
            f.y = baselineY + s - m.ascent() - fb.p[0] - fb.b[0];
            f.h = m.ascent() + m.descent() + fb.p[0] + fb.p[2] + fb.b[0] + fb.b[2];
            if (fb.fragments == null) fb.fragments = new ArrayList<>();
            fb.fragments.add(f);
            // Cleared so a parked shift never reaches a later line.
            fb.baseline = Double.NaN;
        }
        return out;
    }

    /**
     * For font size 16, sub shifts down by 4 and super up by 6.4; a vertical-align length resolves
     * against the line height (font size times 1.2 as normal) and is negated so positive lengths
     * raise the box.
     */
    private double baselineShift(Style s, double ascent) {
        return switch (s.verticalAlign) {
            case "sub" -> s.fontSize * 0.25;
            case "super" -> -s.fontSize * 0.4;
            case "length" -> s.verticalAlignLength == null ? 0
                : -s.verticalAlignLength.of(s.lineHeight(s.fontSize * 1.2));
            case "middle" -> 0;
            default -> 0;
        };
    }

    /**
     * Returns the ascent and descent of an atomic box around the line baseline. middle centers the
     * box half an x-height above the baseline, so height 40 with x-height 8 gives [24, 16].
     * Otherwise the baseline is the top margin plus the last baseline, or first for flex and grid,
     * when the box does not clip and is not replaced; failing that the bottom margin edge, giving
     * [outer, 0].
     */
    private double[] atomicAscentDescent(Box b, Style parent) {
        double outer = b.outerH();
        String va = b.style.verticalAlign;
        if (va.equals("middle")) {
            double xh = metrics(parent).xHeight();
            return new double[] {outer / 2 + xh / 2, outer / 2 - xh / 2};
        }
        boolean hasBaseline = !Double.isNaN(b.lastBaseline)
            && !b.style.clips() && b.inner != Box.Inner.REPLACED;
        double base = hasBaseline
            ? b.m[0] + (b.inner == Box.Inner.FLEX || b.inner == Box.Inner.GRID
                ? b.baseline : b.lastBaseline)
            : outer;
        if (Double.isNaN(base)) base = outer;
        if (va.equals("text-bottom")) {
            Fonts.Metrics m = metrics(parent);
            return new double[] {outer - m.descent(), m.descent()};
        }
        if (va.equals("text-top")) {
            Fonts.Metrics m = metrics(parent);
            return new double[] {m.ascent(), outer - m.ascent()};
        }
        return new double[] {base, outer - base};
    }

    /**
     * Finds the longest prefix whose width fits room, doubling a guess until it fails and then
     * bisecting, assuming width grows with prefix length; it returns 0 when even one character
     * does not fit.
     */
    private int fitting(String t, Font font, double room) {
        int lo = 0, hi = 1;
        while (hi <= t.length() && L.shaper.width(t.substring(0, hi), font) <= room) {
            lo = hi;
            hi *= 2;
        }
        hi = Math.min(hi, t.length() + 1);
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (L.shaper.width(t.substring(0, mid), font) <= room) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    private void ellipsize(Box.Line line, double avail) {
        // Cut the line at the first item that crosses the limit and end it
        // with an ellipsis in the font of the last text item.
        Box.Item lastText = null;
        for (Box.Item it : line.items) if (it.text != null) lastText = it;
        if (lastText == null) return;
        Font f = lastText.font;
        double dots = L.shaper.width("\u2026", f);
        // The limit keeps room for the ellipsis at the line's right end.
        double limit = line.x + avail - dots;
        List<Box.Item> keep = new ArrayList<>();
        for (Box.Item it : line.items) {
            if (it.x + it.w <= limit) keep.add(it);
            else if (it.text != null && it.x < limit) {
                String t = it.text.substring(0, fitting(it.text, it.font, limit - it.x));
                it.text = t.stripTrailing() + "\u2026";
                it.w = L.shaper.width(it.text, it.font);
                keep.add(it);
                break;
            } else break;
        }
        // When no cut text already ends with an ellipsis, a separate ellipsis item follows the
        // last kept item, styled like the last text item.
        if (keep.isEmpty() || keep.get(keep.size() - 1).text == null
            || !keep.get(keep.size() - 1).text.endsWith("\u2026")) {
            Box.Item dotsItem = new Box.Item();
            dotsItem.box = lastText.box;
            dotsItem.style = lastText.style;
            dotsItem.font = f;
            dotsItem.text = "\u2026";
            dotsItem.w = dots;
            dotsItem.baselineY = lastText.baselineY;
            dotsItem.x = keep.isEmpty() ? line.x
                : keep.get(keep.size() - 1).x + keep.get(keep.size() - 1).w;
            keep.add(dotsItem);
        }
        line.items.clear();
        line.items.addAll(keep);
        // Items after the cut are dropped, and width is capped at the available width.
        line.w = Math.min(line.w, avail);
    }
}
