package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Grid formatting context: the explicit grid from {@code grid-template-*}
 * (lengths, percentages, {@code fr}, {@code auto}, {@code min-content}/{@code
 * max-content}, {@code minmax()} and {@code repeat()} with {@code auto-fill}),
 * named areas, line-based and auto placement with spans, implicit tracks from
 * {@code grid-auto-*}, the track sizing algorithm (intrinsic contributions,
 * maximizing, flexible tracks, stretched auto tracks), gaps, and content and
 * self alignment within the grid areas.
 */
final class GridLayout {
    private final Layout L;

    GridLayout(Layout layout) {
        L = layout;
    }

    private static final double INF = Double.POSITIVE_INFINITY;

    /** One row or column: its sizing functions, base size and growth limit. */
    private static final class Track {
        Len minLen, maxLen;                   // fixed sizing functions, null when intrinsic
        String minKw = "auto", maxKw = "auto"; // the intrinsic keyword when the length is null
        double fr;                            // flex factor of a flexible max sizing function
        double base, limit;
    }

    private static final class Item {
        final Box box;
        final int[] start = new int[2], span = new int[2]; // [row, column]; start -1 = auto
        double minC, maxC;                                  // contributions on the axis being sized

        Item(Box box) {
            this.box = box;
        }
    }

    private static double gap(Len g, double basis) {
        return g == null ? 0 : Math.max(0, g.of(basis));
    }

    double layout(Box box, double contentH) {
        Style s = box.style;
        double cw = box.contentW();
        double colGap = gap(s.columnGap, cw), rowGap = gap(s.rowGap, contentH);

        // 1. collect in-flow items (abspos children are static-positioned)
        List<Item> items = new ArrayList<>();
        for (Box c : box.children) {
            if (c.isOutOfFlow()) {
                c.staticX = box.contentX();
                c.staticY = box.contentY();
                L.defer(c);
            } else {
                items.add(new Item(c));
            }
        }
        items.sort(Comparator.comparingInt(i -> i.box.style.order));

        // 2. place the items and size the columns
        Track[][] grid = grid(box, items, cw, contentH, colGap, rowGap);
        Track[] cols = grid[1];
        widths(items);
        size(cols, items, 1, cw, colGap, false, stretches(s.justifyContent));
        double[] x = offsets(cols, colGap, cw, s.justifyContent);

        // 3. row contributions: each item laid out at the width of its area
        for (Item it : items) {
            Box b = it.box;
            double areaW = extent(cols, x, it, 1);
            L.edges(b, areaW);
            L.layout(b, areaW, Double.NaN, itemWidth(b, areaW, justifyOf(b, s)), Double.NaN);
            it.minC = it.maxC = b.h + b.m[0] + b.m[2];
        }
        Track[] rows = grid[0];
        size(rows, items, 0, contentH, rowGap, false, stretches(s.alignContent));
        // indefinite height: clamp the summed rows by min/max height and size them again
        if (Double.isNaN(contentH)) {
            double sum = total(rows, rowGap);
            double clamped = L.clampHeight(box, sum + L.vEdges(box), Double.NaN) - L.vEdges(box);
            if (Math.abs(clamped - sum) > 0.01) {
                contentH = clamped;
                rows = grid(box, items, cw, contentH, colGap, rowGap)[0];
                size(rows, items, 0, contentH, rowGap, false, stretches(s.alignContent));
            }
        }
        double[] y = offsets(rows, rowGap, contentH, s.alignContent);

        // 4. lay each item out in its area and align it there
        Box first = null;
        for (Item it : items) {
            Box b = it.box;
            Style is = b.style;
            double areaW = extent(cols, x, it, 1), areaH = extent(rows, y, it, 0);
            String justify = justifyOf(b, s), align = alignOf(b, s);
            L.edges(b, areaW);
            double h = Double.NaN;
            if (align.equals("stretch") && is.height == null && is.heightKeyword == null
                    && is.margin[0] != null && is.margin[2] != null) {
                h = L.clampHeight(b, areaH - b.m[0] - b.m[2], areaH);
            }
            L.layout(b, areaW, areaH, itemWidth(b, areaW, justify), h);
            b.x = box.contentX() + x[it.start[1]] + b.m[3] + offset(justify, areaW - b.w - b.m[1] - b.m[3],
                    is.margin[3] == null, is.margin[1] == null);
            b.y = box.contentY() + y[it.start[0]] + b.m[0] + offset(align, areaH - b.h - b.m[0] - b.m[2],
                    is.margin[0] == null, is.margin[2] == null);
            if (first == null && it.start[0] == 0) first = b;
        }

        // baseline of the first item in the first row
        if (first != null) {
            box.baseline = first.y + (Double.isNaN(first.baseline) ? first.h : first.baseline);
            box.lastBaseline = box.baseline;
        }
        return Double.isNaN(contentH) ? total(rows, rowGap) : contentH;
    }

    private static String justifyOf(Box item, Style container) {
        String a = item.style.justifySelf;
        if (a.equals("auto")) a = container.justifyItems;
        return normal(item, a);
    }

    private static String alignOf(Box item, Style container) {
        String a = item.style.alignSelf;
        if (a.equals("auto")) a = container.alignItems;
        return normal(item, a);
    }

    /** {@code normal} stretches, except replaced items, which keep their size at the start. */
    private static String normal(Box item, String a) {
        if (a.equals("normal") || a.equals("legacy")) return item.inner == Box.Inner.REPLACED ? "start" : "stretch";
        return a;
    }

    private static boolean stretches(String content) {
        return content.equals("normal") || content.equals("stretch");
    }

    /** Offset of an item in its area on one axis: auto margins take the free space, else the self-alignment. */
    private static double offset(String align, double free, boolean autoStart, boolean autoEnd) {
        if (autoStart || autoEnd) {
            free = Math.max(0, free);
            return autoStart && autoEnd ? free / 2 : autoStart ? free : 0;
        }
        return switch (align) {
            case "end", "flex-end", "self-end", "right" -> free;
            case "center" -> free / 2;
            default -> 0; // start and stretch
        };
    }

    /** The border-box width of an item in an area {@code areaW} wide (margins already resolved). */
    private double itemWidth(Box b, double areaW, String justify) {
        double spec = L.specifiedWidth(b, areaW);
        if (!Double.isNaN(spec)) return L.clampWidth(b, spec, areaW);
        double avail = areaW - b.m[1] - b.m[3];
        if (justify.equals("stretch") && b.style.margin[1] != null && b.style.margin[3] != null) {
            return L.clampWidth(b, avail, areaW);
        }
        return L.clampWidth(b, Math.max(L.minContent(b), Math.min(L.maxContent(b), avail)), areaW);
    }

    /** Column contributions: min-content and max-content widths plus fixed margins. */
    private void widths(List<Item> items) {
        for (Item it : items) {
            double margins = L.fixedMargins(it.box);
            it.minC = L.minContent(it.box) + margins;
            it.maxC = L.maxContent(it.box) + margins;
        }
    }

    // ---- the grid: templates, areas, placement ----

    /**
     * Builds the explicit grid from the templates, places the items (lines,
     * spans and named areas, then auto-placement) and adds the implicit tracks.
     *
     * @return {rows, columns}
     */
    private Track[][] grid(Box box, List<Item> items, double cw, double ch, double colGap, double rowGap) {
        Style s = box.style;
        int[] size = new int[2];
        Map<String, int[]> areas = areas(s.gridTemplateAreas, size);
        List<Track> rows = tracks(s.gridTemplateRows, s.context, ch, rowGap);
        List<Track> cols = tracks(s.gridTemplateColumns, s.context, cw, colGap);
        int[] explicit = {Math.max(size[0], rows.size()), Math.max(size[1], cols.size())};
        for (Item it : items) {
            Style is = it.box.style;
            String area = is.gridAreaName;
            for (int axis = 0; axis < 2; axis++) {
                String from = area != null ? area : axis == 0 ? is.gridRowStart : is.gridColumnStart;
                String to = area != null ? area : axis == 0 ? is.gridRowEnd : is.gridColumnEnd;
                resolve(it, axis, from, to, areas, explicit[axis]);
            }
        }
        int[] count = autoPlace(items, explicit, s.gridAutoFlow);
        return new Track[][]{
                implicit(rows, count[0], s.gridAutoRows, s.context, ch, rowGap),
                implicit(cols, count[1], s.gridAutoColumns, s.context, cw, colGap)};
    }

    /** The explicit tracks followed by implicit ones sized by the {@code grid-auto-*} list, cycled. */
    private static Track[] implicit(List<Track> explicit, int count, String auto, Len.Context c,
                                    double avail, double gap) {
        Track[] out = new Track[Math.max(count, explicit.size())];
        for (int i = 0; i < out.length; i++) {
            if (i < explicit.size()) {
                out[i] = explicit.get(i);
                continue;
            }
            List<Track> a = tracks(auto, c, avail, gap);
            out[i] = a.isEmpty() ? track("auto", c, avail) : a.get((i - explicit.size()) % a.size());
        }
        return out;
    }

    /**
     * Parses a track list: sizes, {@code minmax()}, {@code repeat()} with a
     * count or {@code auto-fill}/{@code auto-fit} (as many repetitions as fit
     * {@code avail}, one when it is indefinite); line names are skipped.
     */
    private static List<Track> tracks(String list, Len.Context c, double avail, double gap) {
        List<Track> out = new ArrayList<>();
        if (list.equals("none")) return out;
        int fillAt = -1;
        String fill = null;
        boolean names = false;
        for (String tok : Values.splitSpaces(list.toLowerCase(Locale.ROOT))) {
            if (tok.startsWith("[")) names = true;
            if (names) {
                names = !tok.endsWith("]");
                continue;
            }
            String rep = Values.fn(tok, "repeat");
            if (rep == null) {
                out.add(track(tok, c, avail));
                continue;
            }
            int comma = rep.indexOf(',');
            if (comma < 0) continue;
            String n = rep.substring(0, comma).trim(), body = rep.substring(comma + 1);
            if (n.startsWith("auto-")) {
                fillAt = out.size();
                fill = body;
                continue;
            }
            Double count = Values.number(n);
            for (int i = 0; count != null && i < count; i++) out.addAll(tracks(body, c, avail, gap));
        }
        if (fill != null) {
            // the repetitions that fit beside the other tracks, at least one
            double used = 0, per = 0;
            for (Track t : out) used += fixedSize(t, avail) + gap;
            List<Track> one = tracks(fill, c, avail, gap);
            for (Track t : one) per += fixedSize(t, avail) + gap;
            int count = Double.isNaN(avail) || per <= 0 ? 1 : Math.max(1, (int) ((avail - used + gap) / per));
            for (int i = 0; i < count; i++) out.addAll(fillAt + i * one.size(), tracks(fill, c, avail, gap));
        }
        return out;
    }

    /** The definite size of a track for counting auto-fill repetitions: its fixed max, else its fixed min. */
    private static double fixedSize(Track t, double avail) {
        return t.maxLen != null ? t.maxLen.of(avail) : t.minLen != null ? t.minLen.of(avail) : 0;
    }

    /** One track size: a breadth or {@code minmax(min, max)}. */
    private static Track track(String tok, Len.Context c, double avail) {
        Track t = new Track();
        String mm = Values.fn(tok, "minmax");
        List<String> args = mm == null ? List.of(tok) : Values.splitCommas(mm);
        breadth(t, args.get(0), true, c, avail);
        breadth(t, args.get(args.size() - 1), false, c, avail);
        return t;
    }

    /**
     * Sets one sizing function of a track: a length or percentage (one of an
     * indefinite size behaves as {@code auto}), a flex factor (a flexible min
     * is {@code auto}) or an intrinsic keyword.
     */
    private static void breadth(Track t, String s, boolean min, Len.Context c, double avail) {
        if (s.endsWith("fr")) {
            Double f = Values.number(s.substring(0, s.length() - 2));
            if (!min && f != null) t.fr = f;
            return;
        }
        Len l = s.equals("auto") || s.endsWith("-content") ? null : Len.parse(s, c);
        if (l != null && l.relative() && Double.isNaN(avail)) l = null;
        if (min) {
            t.minLen = l;
            if (l == null) t.minKw = s;
        } else {
            t.maxLen = l;
            if (l == null) t.maxKw = s;
        }
    }

    /**
     * The named areas of {@code grid-template-areas}: name to {row start, row
     * end, column start, column end}; {@code size} receives the {rows, columns}
     * the areas span.
     */
    private static Map<String, int[]> areas(String v, int[] size) {
        Map<String, int[]> out = new HashMap<>();
        if (v.equals("none")) return out;
        int r = 0;
        for (String row : Values.splitSpaces(v)) {
            String[] cells = row.substring(1, row.length() - 1).trim().split("\\s+");
            for (int col = 0; col < cells.length; col++) {
                if (cells[col].isEmpty() || cells[col].startsWith(".")) continue;
                int[] a = out.get(cells[col]);
                if (a == null) out.put(cells[col], new int[]{r, r + 1, col, col + 1});
                else {
                    a[0] = Math.min(a[0], r);
                    a[1] = Math.max(a[1], r + 1);
                    a[2] = Math.min(a[2], col);
                    a[3] = Math.max(a[3], col + 1);
                }
            }
            size[1] = Math.max(size[1], cells.length);
            r++;
        }
        size[0] = r;
        return out;
    }

    /** Resolves an item's placement on one axis from its start and end values into start (-1 = auto) and span. */
    private static void resolve(Item it, int axis, String from, String to, Map<String, int[]> areas, int explicit) {
        int s = line(from, areas, axis, true, explicit), e = line(to, areas, axis, false, explicit);
        int fromSpan = span(from), toSpan = span(to);
        if (s >= 0 && e >= 0) {
            it.start[axis] = Math.min(s, e);
            it.span[axis] = Math.max(1, Math.abs(e - s));
        } else if (s >= 0) {
            it.start[axis] = s;
            it.span[axis] = Math.max(1, toSpan);
        } else if (e >= 0) {
            it.span[axis] = Math.max(1, fromSpan);
            it.start[axis] = Math.max(0, e - it.span[axis]);
        } else {
            it.start[axis] = -1;
            it.span[axis] = fromSpan > 0 ? fromSpan : Math.max(1, toSpan);
        }
    }

    /**
     * A grid line (0-based) from a line number (negative counts from the end
     * of the explicit grid) or an area name ({@code name}, {@code name-start},
     * {@code name-end}); -1 for {@code auto}, spans and unknown names.
     */
    private static int line(String v, Map<String, int[]> areas, int axis, boolean start, int explicit) {
        if (v.equals("auto") || v.startsWith("span")) return -1;
        Double n = Values.number(v);
        if (n != null) {
            int i = n.intValue();
            return i > 0 ? i - 1 : i < 0 ? Math.max(0, explicit + 1 + i) : -1;
        }
        String name = v;
        if (v.endsWith("-start") || v.endsWith("-end")) {
            start = v.endsWith("-start");
            name = v.substring(0, v.lastIndexOf('-'));
        }
        int[] a = areas.get(name);
        return a == null ? -1 : a[axis * 2 + (start ? 0 : 1)];
    }

    /** The count of {@code span N} ({@code span} alone is 1), 0 when the value is no span. */
    private static int span(String v) {
        if (!v.startsWith("span")) return 0;
        Double n = Values.number(v.substring(4));
        return n == null ? 1 : Math.max(1, n.intValue());
    }

    /**
     * The auto-placement algorithm: items with both lines set stay, items
     * locked to a major line find the first free minor position in it, the
     * rest follow the cursor (reset for every item when {@code dense}).
     *
     * @return the {rows, columns} of the implicit grid
     */
    private static int[] autoPlace(List<Item> items, int[] explicit, String flow) {
        int major = flow.contains("column") ? 1 : 0, minor = 1 - major;
        boolean dense = flow.contains("dense");
        Set<Long> taken = new HashSet<>();
        int minorCount = explicit[minor];
        for (Item it : items) minorCount = Math.max(minorCount, Math.max(0, it.start[minor]) + it.span[minor]);
        for (Item it : items) if (it.start[0] >= 0 && it.start[1] >= 0) occupy(taken, it);
        for (Item it : items) {
            if (it.start[major] < 0 || it.start[minor] >= 0) continue;
            int m = 0;
            while (!free(taken, it, major, it.start[major], m)) m++;
            it.start[minor] = m;
            occupy(taken, it);
        }
        int curMajor = 0, curMinor = 0;
        for (Item it : items) {
            if (it.start[major] >= 0) continue;
            if (dense) {
                curMajor = 0;
                curMinor = 0;
            }
            if (it.start[minor] >= 0) {
                if (it.start[minor] < curMinor) curMajor++;
                curMinor = it.start[minor];
                while (!free(taken, it, major, curMajor, curMinor)) curMajor++;
            } else {
                while (true) {
                    if (curMinor + it.span[minor] > minorCount) {
                        curMajor++;
                        curMinor = 0;
                    }
                    if (free(taken, it, major, curMajor, curMinor)) break;
                    curMinor++;
                }
                it.start[minor] = curMinor;
            }
            it.start[major] = curMajor;
            occupy(taken, it);
            if (!dense) curMinor += it.span[minor];
        }
        int[] count = explicit.clone();
        for (Item it : items) {
            for (int axis = 0; axis < 2; axis++) count[axis] = Math.max(count[axis], it.start[axis] + it.span[axis]);
        }
        return count;
    }

    private static long cell(int row, int col) {
        return (long) row << 32 | col;
    }

    /** Whether the item fits with its major start at {@code a} and minor start at {@code b}. */
    private static boolean free(Set<Long> taken, Item it, int major, int a, int b) {
        int row = major == 0 ? a : b, col = major == 0 ? b : a;
        for (int r = row; r < row + it.span[0]; r++) {
            for (int c = col; c < col + it.span[1]; c++) if (taken.contains(cell(r, c))) return false;
        }
        return true;
    }

    private static void occupy(Set<Long> taken, Item it) {
        for (int r = it.start[0]; r < it.start[0] + it.span[0]; r++) {
            for (int c = it.start[1]; c < it.start[1] + it.span[1]; c++) taken.add(cell(r, c));
        }
    }

    // ---- track sizing ----

    /**
     * The track sizing algorithm on one axis with the items' {@code minC}/{@code maxC}
     * contributions. {@code avail} is the definite content size, or NaN to size
     * under a max-content constraint; {@code minContent} sizes under a
     * min-content constraint (no growing to limits, no flexible expansion).
     */
    private static void size(Track[] t, List<Item> items, int axis, double avail, double gap,
                             boolean minContent, boolean stretch) {
        for (Track k : t) {
            k.base = k.minLen == null ? 0 : k.minLen.of(avail);
            k.limit = k.maxLen == null ? INF : Math.max(k.base, k.maxLen.of(avail));
        }

        // 1. intrinsic tracks fit the items that cross no flexible track, by growing span
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingInt(i -> i.span[axis]));
        for (Item it : sorted) {
            int s = it.start[axis], n = it.span[axis];
            if (flexible(t, s, n)) continue;
            double bases = gap * (n - 1), limits = bases;
            int minTracks = 0, maxTracks = 0;
            boolean minByMax = false, maxByMin = false;
            for (int i = s; i < s + n; i++) {
                Track k = t[i];
                bases += k.base;
                limits += k.limit == INF ? k.base : k.limit;
                if (k.minLen == null) {
                    minTracks++;
                    minByMax |= k.minKw.equals("max-content");
                }
                if (k.maxLen == null) {
                    maxTracks++;
                    maxByMin |= k.maxKw.equals("min-content");
                }
            }
            double extraBase = (minByMax ? it.maxC : it.minC) - bases;
            double extraLimit = (maxByMin ? it.minC : it.maxC) - limits;
            for (int i = s; i < s + n; i++) {
                Track k = t[i];
                if (k.maxLen == null && extraLimit > 0) k.limit = (k.limit == INF ? k.base : k.limit) + extraLimit / maxTracks;
                if (k.minLen == null && extraBase > 0) k.base += extraBase / minTracks;
            }
        }
        // 2. items crossing flexible tracks grow those with an intrinsic min, by flex factor
        for (Item it : items) {
            int s = it.start[axis], n = it.span[axis];
            if (!flexible(t, s, n)) continue;
            double bases = gap * (n - 1), fr = 0;
            for (int i = s; i < s + n; i++) {
                bases += t[i].base;
                if (t[i].fr > 0 && t[i].minLen == null) fr += t[i].fr;
            }
            double extra = it.minC - bases;
            if (extra <= 0 || fr == 0) continue;
            for (int i = s; i < s + n; i++) {
                if (t[i].fr > 0 && t[i].minLen == null) t[i].base += extra * t[i].fr / fr;
            }
        }
        for (Track k : t) if (k.limit == INF || k.limit < k.base) k.limit = k.base;
        if (minContent) return;

        // 3. maximize: grow the base sizes equally towards the growth limits
        if (Double.isNaN(avail)) {
            for (Track k : t) k.base = k.limit;
        } else {
            double free = avail - total(t, gap);
            while (free > 0.01) {
                int open = 0;
                for (Track k : t) if (k.base < k.limit) open++;
                if (open == 0) break;
                double share = free / open;
                for (Track k : t) {
                    double add = Math.min(share, k.limit - k.base);
                    if (add <= 0) continue;
                    k.base += add;
                    free -= add;
                }
            }
        }

        // 4. expand flexible tracks
        boolean any = false;
        for (Track k : t) any |= k.fr > 0;
        if (any) {
            double fr;
            if (Double.isNaN(avail)) {
                fr = 0;
                for (Track k : t) if (k.fr > 0) fr = Math.max(fr, k.base / Math.max(1, k.fr));
                for (Item it : items) {
                    int s = it.start[axis], n = it.span[axis];
                    if (flexible(t, s, n)) fr = Math.max(fr, frSize(t, s, s + n, it.maxC, gap));
                }
            } else {
                fr = frSize(t, 0, t.length, avail, gap);
            }
            for (Track k : t) if (k.fr > 0) k.base = Math.max(k.base, fr * k.fr);
        }

        // 5. stretch auto tracks over the remaining space
        if (stretch && !Double.isNaN(avail)) {
            double free = avail - total(t, gap);
            int n = 0;
            for (Track k : t) if (autoMax(k)) n++;
            if (free > 0 && n > 0) for (Track k : t) if (autoMax(k)) k.base += free / n;
        }
    }

    private static boolean autoMax(Track k) {
        return k.maxLen == null && k.fr == 0 && k.maxKw.equals("auto");
    }

    private static boolean flexible(Track[] t, int start, int span) {
        for (int i = start; i < start + span; i++) if (t[i].fr > 0) return true;
        return false;
    }

    /** The size of {@code 1fr} for the tracks [from, to) to fill {@code space}; tracks too big for it turn inflexible. */
    private static double frSize(Track[] t, int from, int to, double space, double gap) {
        boolean[] fixed = new boolean[to - from];
        while (true) {
            double left = space - gap * (to - from - 1), flex = 0;
            for (int i = from; i < to; i++) {
                if (t[i].fr > 0 && !fixed[i - from]) flex += t[i].fr;
                else left -= t[i].base;
            }
            double hyp = Math.max(0, left) / Math.max(1, flex);
            boolean again = false;
            for (int i = from; i < to; i++) {
                if (t[i].fr > 0 && !fixed[i - from] && t[i].base > hyp * t[i].fr) {
                    fixed[i - from] = true;
                    again = true;
                }
            }
            if (!again) return hyp;
        }
    }

    private static double total(Track[] t, double gap) {
        double sum = gap * Math.max(0, t.length - 1);
        for (Track k : t) sum += k.base;
        return sum;
    }

    // ---- placement ----

    /** Start offset of each track after the content distribution ({@code justify-content}/{@code align-content}). */
    private static double[] offsets(Track[] t, double gap, double size, String align) {
        int n = t.length;
        double free = Double.isNaN(size) ? 0 : size - total(t, gap);
        double pos = 0, between = gap;
        if (free > 0 && n > 0) {
            switch (align) {
                case "end", "flex-end" -> pos = free;
                case "center" -> pos = free / 2;
                case "space-between" -> {
                    if (n > 1) between += free / (n - 1);
                }
                case "space-around" -> {
                    between += free / n;
                    pos = free / n / 2;
                }
                case "space-evenly" -> {
                    between += free / (n + 1);
                    pos = free / (n + 1);
                }
                default -> {}
            }
        }
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = pos;
            pos += t[i].base + between;
        }
        return out;
    }

    /** Size of an item's grid area on one axis, from its first track's start to its last track's end. */
    private static double extent(Track[] t, double[] at, Item it, int axis) {
        int last = it.start[axis] + it.span[axis] - 1;
        return at[last] + t[last].base - at[it.start[axis]];
    }

    // ---- intrinsic sizes ----

    double[] intrinsic(Box box) {
        Style s = box.style;
        double colGap = gap(s.columnGap, Double.NaN);
        List<Item> items = new ArrayList<>();
        for (Box c : box.children) if (!c.isOutOfFlow()) items.add(new Item(c));
        items.sort(Comparator.comparingInt(i -> i.box.style.order));
        Track[] cols = grid(box, items, Double.NaN, Double.NaN, colGap, gap(s.rowGap, Double.NaN))[1];
        widths(items);
        size(cols, items, 1, Double.NaN, colGap, true, false);
        double min = total(cols, colGap);
        size(cols, items, 1, Double.NaN, colGap, false, false);
        return new double[]{min, total(cols, colGap)};
    }
}
