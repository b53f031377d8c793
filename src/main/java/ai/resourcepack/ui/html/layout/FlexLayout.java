/*
 * Lays out the children of a flex container and reports its content height. In-flow children are
 * wrapped in Item records, sorted by order and given base, min, max and hyp sizes before anything
 * else. The Items are then greedily packed into lines, flexed to a target main size, laid out once
 * to measure their cross size, and stretched. Finally each line is positioned by align-content and
 * its items by justify-content. Each call keeps its state in local Item lists, so the same
 * instance can lay out containers one after another; intrinsic is a separate formula-only pass
 * that returns {min, max} without laying anything out.
 */
package ai.resourcepack.ui.html.layout;

import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Flexbox main/cross algorithm: flex base size & hypothetical sizes, the
 * simplified multi-line algorithm with grow/shrink and flexible-length
 * freezing, cross-size determination with {@code stretch}/{@code baseline},
 * and main/cross placement within the content box.
 */
final class FlexLayout {
    /**
     * The only field; every call to layout or intrinsic keeps its working state in locals.
     */
    private final Layout L;

    FlexLayout(Layout layout) {
        L = layout;
    }

    /**
     * Per-child working record. base is the flex base size, hyp is base clamped into [min, max],
     * target is the resolved main size, cross is the outer cross size after layout, and align is
     * the resolved alignment keyword.
     */
    private static final class Item {
        final Box box;
        double base, hyp, min, max, target;
        double marginMain, marginCross;
        boolean frozen;
        double cross;
        String align;

        Item(Box box) {
            this.box = box;
        }

        /**
         * Main size plus both main-axis margins; this is the quantity summed when a line is
         * measured or placed.
         */
        double outerTarget() {
            return target + marginMain;
        }
    }

    /**
     * Matches both "row" and "row-reverse"; any other direction is treated as a column.
     */
    private static boolean isRow(Style s) {
        return s.flexDirection.startsWith("row");
    }

    /**
     * A null gap gives 0, and a negative resolved gap is floored to 0.
     */
    private static double gap(Len g, double basis) {
        return g == null ? 0 : Math.max(0, g.of(basis));
    }

    /**
     * Returns the content height. For rows this is contentH, or the summed line cross sizes when
     * contentH is NaN. For columns it is contentH, or the widest line's main extent when contentH
     * is NaN.
     */
    double layout(Box box, double contentH) {
        Style s = box.style;
        boolean row = isRow(s);
        boolean reverse = s.flexDirection.endsWith("reverse");
        boolean wrap = !s.flexWrap.equals("nowrap");
        double cw = box.contentW();
        // For a column, a NaN contentH makes the main size indefinite, and steps 2, 4 and 7 then
        // take their indefinite branches.
        double mainSize = row ? cw : contentH;    // NaN when indefinite
        double crossSize = row ? contentH : cw;
        // Percentage gaps resolve against the content size of their own axis, which may be NaN for
        // the vertical axis.
        double gapMain = gap(row ? s.columnGap : s.rowGap, row ? cw : contentH);
        double gapCross = gap(row ? s.rowGap : s.columnGap, row ? contentH : cw);

        // 1. collect in-flow items (abspos children are static-positioned)
        List<Item> items = new ArrayList<>();
        // Out-of-flow children get the content-box origin as their static position and are handed
        // to L.defer, so they never join a line.
        for (Box c : box.children) {
            if (c.isOutOfFlow()) {
                c.staticX = box.contentX();
                c.staticY = box.contentY();
                L.defer(c);
            } else {
                items.add(new Item(c));
            }
        }
        // ArrayList.sort is stable, so items with equal order values keep their document order.
        items.sort(Comparator.comparingInt(i -> i.box.style.order));

        // baseSize must run first, because line splitting and flexing read hyp, min and max.
        for (Item it : items) baseSize(it, row, cw, contentH, mainSize);

        // 2. indefinite main size: clamp the summed hypothetical sizes by min/max height
        if (Double.isNaN(mainSize)) {
            // The sum adds every outer hyp plus the gaps. Vertical edges are added before
            // L.clampHeight and removed after. For example, three 100px items with a 10px gap give
            // 320; a clamp to 200 makes mainSize 200, and the items then flex to fit it.
            double sum = 0;
            for (Item it : items) sum += it.hyp + it.marginMain;
            sum += gapMain * Math.max(0, items.size() - 1);
            double clamped = L.clampHeight(box, sum + L.vEdges(box), Double.NaN) - L.vEdges(box);
            // Within 0.01 the main size stays NaN, and the items simply keep their hyp.
            if (Math.abs(clamped - sum) > 0.01) mainSize = clamped;
        }

        // 3. split into lines
        List<List<Item>> lines = new ArrayList<>();
        List<Item> cur = new ArrayList<>();
        double used = 0;
        // Greedy line breaking. A break happens only when wrapping is on, mainSize is definite and
        // the current line already holds an item, so an oversized item still sits alone on its own
        // line. For example, with mainSize 300 and gap 10, items of 150 and 150 need 310 > 300.01,
        // so the second item starts a new line.
        for (Item it : items) {
            double outer = it.hyp + it.marginMain;
            if (wrap && !Double.isNaN(mainSize) && !cur.isEmpty()
                    && used + gapMain + outer > mainSize + 0.01) {
                lines.add(cur);
                cur = new ArrayList<>();
                used = 0;
            }
            used += (cur.isEmpty() ? 0 : gapMain) + outer;
            cur.add(it);
        }
        if (!cur.isEmpty()) lines.add(cur);

        // 4. resolve flexible lengths per line
        for (List<Item> line : lines) {
            // With no definite main size there is no free space to distribute, so target equals
            // hyp.
            if (Double.isNaN(mainSize)) {
                for (Item it : line) it.target = it.hyp;
            } else {
                resolveFlexible(line, mainSize, gapMain);
            }
            // measure cross sizes (lays each item out)
            for (Item it : line) {
                // align must be set here, because step 5 reads it for the baseline and step 6
                // reads it for stretch.
                it.align = alignOf(it.box, s);
                // A NaN cross lets the item take its natural cross size; it includes the cross
                // margins in it.cross.
                layoutItem(it, row, cw, contentH, Double.NaN);
                it.cross = row ? it.box.h + it.marginCross : it.box.w + it.marginCross;
            }
        }

        // 5. cross sizes of lines
        double[] lineCross = new double[lines.size()];
        double[] lineBaseline = new double[lines.size()];
        // A line's cross size is the largest outer cross. In a row, baseline items are shifted to
        // share the largest baseline, so the line must also fit maxBase - itemBaseline + cross.
        // For example, A has baseline 20 and cross 30, and B has baseline 10 and cross 40: maxBase
        // is 20 and B needs 20 - 10 + 40 = 50.
        for (int li = 0; li < lines.size(); li++) {
            double max = 0, maxBase = 0;
            for (Item it : lines.get(li)) {
                max = Math.max(max, it.cross);
                if (row && it.align.equals("baseline")) maxBase = Math.max(maxBase, itemBaseline(it));
            }
            for (Item it : lines.get(li)) {
                if (row && it.align.equals("baseline")) max = Math.max(max, maxBase - itemBaseline(it) + it.cross);
            }
            lineCross[li] = max;
            lineBaseline[li] = maxBase;
        }
        // indefinite cross size: clamp the summed line sizes by min/max height
        if (row && Double.isNaN(crossSize)) {
            // Same clamp as step 2 but on the summed line cross sizes. When it changes the sum,
            // contentH also becomes definite, which affects the stretch clamps and the return
            // value.
            double sum = gapCross * Math.max(0, lines.size() - 1);
            for (double c : lineCross) sum += c;
            double clamped = L.clampHeight(box, sum + L.vEdges(box), Double.NaN) - L.vEdges(box);
            if (Math.abs(clamped - sum) > 0.01) {
                crossSize = clamped;
                contentH = clamped;
            }
        }
        // single line uses the definite cross size as line cross size
        if (lines.size() == 1 && !Double.isNaN(crossSize)) lineCross[0] = crossSize;

        // align-content distributes leftover cross space (multi-line, definite height)
        String alignContent = s.alignContent;
        // crossUsed counts the lines plus the gaps between them; step 7 uses it to find the free
        // cross space.
        double crossUsed = gapCross * Math.max(0, lines.size() - 1);
        for (double c : lineCross) crossUsed += c;
        // normal and stretch share the leftover evenly among the lines. For example, crossSize 300
        // with lines of 100 and 80 and a gap of 20 leaves 100, so the lines become 150 and 130.
        if (lines.size() > 1 && !Double.isNaN(crossSize) && crossSize > crossUsed
                && (alignContent.equals("normal") || alignContent.equals("stretch"))) {
            double extra = (crossSize - crossUsed) / lines.size();
            for (int i = 0; i < lineCross.length; i++) lineCross[i] += extra;
            crossUsed = crossSize;
        }

        // 6. stretch cross sizes
        for (int li = 0; li < lines.size(); li++) {
            // Only stretch items are considered; stretched items are placed at offset 0 later.
            for (Item it : lines.get(li)) {
                if (!it.align.equals("stretch")) continue;
                Style is = it.box.style;
                // Stretch applies only when the cross size has neither a length nor a keyword. A
                // null margin counts as auto, as in placeLine.
                boolean autoCross = row
                        ? is.height == null && is.heightKeyword == null
                        : is.width == null && is.widthKeyword == null;
                boolean autoMargin = row
                        ? (is.margin[0] == null || is.margin[2] == null)
                        : (is.margin[1] == null || is.margin[3] == null);
                if (!autoCross || autoMargin) continue;
                // The item fills the line minus its cross margins, clamped against the container's
                // content size. It is laid out again only if its size changes by more than 0.01,
                // but it.cross is updated in either case.
                double target = lineCross[li] - it.marginCross;
                target = row ? L.clampHeight(it.box, target, contentH) : L.clampWidth(it.box, target, cw);
                double have = row ? it.box.h : it.box.w;
                if (Math.abs(have - target) > 0.01) layoutItem(it, row, cw, contentH, target);
                it.cross = target + it.marginCross;
            }
        }

        // 7. main-axis placement
        double contentMain = Double.isNaN(mainSize) ? 0 : mainSize;
        // With an indefinite main size the widest line sets the extent. That line therefore has
        // zero free space when placeLine justifies it.
        if (Double.isNaN(mainSize)) {
            for (List<Item> line : lines) {
                double sum = gapMain * Math.max(0, line.size() - 1);
                for (Item it : line) sum += it.outerTarget();
                contentMain = Math.max(contentMain, sum);
            }
        }
        // After the even split above, crossUsed equals crossSize, so crossFree is 0 for normal and
        // stretch.
        double crossFree = Double.isNaN(crossSize) ? 0 : crossSize - crossUsed;
        double lineOffset = 0, lineGapExtra = 0;
        // Leftover cross space is distributed only with two or more lines. For example,
        // space-between over 2 lines with 40 free adds 40 between them; space-around over 2 lines
        // adds 20 between and starts at 10.
        if (lines.size() > 1 && crossFree > 0) {
            switch (alignContent) {
                case "flex-end" -> lineOffset = crossFree;
                case "center" -> lineOffset = crossFree / 2;
                case "space-between" -> lineGapExtra = crossFree / (lines.size() - 1);
                case "space-around" -> {
                    lineGapExtra = crossFree / lines.size();
                    lineOffset = lineGapExtra / 2;
                }
                case "space-evenly" -> {
                    lineGapExtra = crossFree / (lines.size() + 1);
                    lineOffset = lineGapExtra;
                }
                default -> {}
            }
        }
        // Total cross extent, used to mirror line positions for wrap-reverse.
        double crossTotal = Double.isNaN(crossSize) ? crossUsed : crossSize;
        boolean wrapReverse = s.flexWrap.equals("wrap-reverse");
        double linePos = lineOffset;
        for (int li = 0; li < lines.size(); li++) {
            List<Item> line = lines.get(li);
            // For wrap-reverse a line starts at crossTotal - linePos - lineCross. For example, a
            // total of 200 with the first line at 0 and a cross of 50 places that line at 150.
            placeLine(box, line, row, reverse, contentMain, gapMain, s.justifyContent,
                    wrapReverse ? crossTotal - linePos - lineCross[li] : linePos,
                    lineCross[li], lineBaseline[li]);
            linePos += lineCross[li] + gapCross + lineGapExtra;
        }

        // baseline of the first flex item
        if (!items.isEmpty()) {
            // The first item of the first line after sorting by order gives both baselines. If it
            // has no baseline, its bottom edge is used instead; first.y is already relative to the
            // container's border box.
            Box first = lines.get(0).get(0).box;
            double b = Double.isNaN(first.baseline) ? first.h : first.baseline;
            box.baseline = first.y + b;
            box.lastBaseline = box.baseline;
        }
        if (row) {
            return Double.isNaN(contentH) ? crossUsed : contentH;
        }
        return Double.isNaN(contentH) ? contentMain : contentH;
    }

    /**
     * auto defers to the container's alignItems, and normal resolves to stretch.
     */
    private static String alignOf(Box item, Style container) {
        String a = item.style.alignSelf;
        if (a.equals("auto")) a = container.alignItems;
        if (a.equals("normal")) a = "stretch";
        return a;
    }

    /**
     * Measured from the top of the item's margin box: the top margin plus its baseline, or plus
     * its full height when it has none.
     */
    private double itemBaseline(Item it) {
        Box b = it.box;
        return b.m[0] + (Double.isNaN(b.baseline) ? b.h : b.baseline);
    }

    // ---- sizing ----

    private void baseSize(Item it, boolean row, double cw, double ch, double mainSize) {
        // marginMain and marginCross sum the two margins of each axis from the margin array, read
        // after L.edges has run.
        Box b = it.box;
        Style is = b.style;
        L.edges(b, cw);
        it.marginMain = row ? b.m[1] + b.m[3] : b.m[0] + b.m[2];
        it.marginCross = row ? b.m[0] + b.m[2] : b.m[1] + b.m[3];
        double edges = row ? L.hEdges(b) : L.vEdges(b);

        // flex base size
        double base = Double.NaN;
        // A flex-basis is used when it is absolute, or when mainSize is definite so that a
        // percentage can resolve. Without border-box sizing the edges are added, and the result is
        // floored at the edges. For example, 50% of 400 with 20px of edges gives 220.
        Len basis = is.flexBasis;
        if (basis != null && (!basis.relative() || !Double.isNaN(mainSize))) {
            base = basis.of(mainSize) + (is.borderBox ? 0 : edges);
            base = Math.max(base, edges);
        } else if (!is.flexBasisContent) {
            base = row ? L.specifiedWidth(b, cw) : L.specifiedHeight(b, ch);
        }
        double content = Double.NaN;
        // If the basis is still NaN, the content size is used, and it is kept so the min
        // calculation below can reuse it; for columns this saves a second layout.
        if (Double.isNaN(base)) {
            content = contentMain(it, row, cw);
            base = content;
        }
        it.base = base;

        // min/max clamps from min-width/min-height and max-*
        double min;
        Len minSpec = row ? is.minWidth : is.minHeight;
        // An explicit min length is resolved by clamping 0 through L.clampWidth or L.clampHeight,
        // so the result is the min itself.
        if (minSpec != null) {
            min = row ? L.clampWidth(b, 0, cw) : L.clampHeight(b, 0, ch);
        } else if (is.clips()) {
            min = edges;
        } else {
            // Otherwise the automatic minimum is the content size: min-content width for rows,
            // laid-out height for columns. It is capped by the specified size and by any
            // resolvable max size.
            double c = row ? L.minContent(b)
                    : Double.isNaN(content) ? contentMain(it, false, cw) : content;
            double spec = row ? L.specifiedWidth(b, cw) : L.specifiedHeight(b, ch);
            min = Double.isNaN(spec) ? c : Math.min(c, spec);
            Len maxSpec = row ? is.maxWidth : is.maxHeight;
            if (maxSpec != null && (!maxSpec.relative() || !Double.isNaN(row ? cw : ch))) {
                min = Math.min(min, maxSpec.of(row ? cw : ch) + (is.borderBox ? 0 : edges));
            }
        }
        // With no resolvable max length the item is effectively unbounded.
        double max = Double.MAX_VALUE;
        {
            Len maxSpec = row ? is.maxWidth : is.maxHeight;
            if (maxSpec != null && (!maxSpec.relative() || !Double.isNaN(row ? cw : ch))) {
                max = maxSpec.of(row ? cw : ch) + (is.borderBox ? 0 : edges);
            }
        }
        // The floors keep edges <= min <= max, so the clamp that gives hyp always has a valid
        // range.
        it.min = Math.max(edges, min);
        it.max = Math.max(it.min, max);
        it.hyp = Math.max(it.min, Math.min(it.max, base));
    }

    /** Content-based main size: width via formulas, height by actual layout. */
    private double contentMain(Item it, boolean row, double cw) {
        // For a column, this lays the item out at its future cross width and an indefinite height,
        // then reads the resulting height; the layout is a side effect of the measurement.
        Box b = it.box;
        if (row) {
            return L.maxContent(b);
        }
        double w = crossWidthFor(it, cw, Double.NaN);
        L.layout(b, cw, Double.NaN, w, Double.NaN);
        return b.h;
    }

    /** The cross size an item will receive in step 6 (used when measuring). */
    private double crossWidthFor(Item it, double cw, double stretchTo) {
        Box b = it.box;
        // A stretch target passed in from step 6 overrides every other rule.
        if (!Double.isNaN(stretchTo)) return stretchTo;
        double spec = L.specifiedWidth(b, cw);
        if (!Double.isNaN(spec)) return L.clampWidth(b, spec, cw);
        // alignment is resolved against the parent container's style
        String align = alignOf(b, b.parent == null ? b.style : b.parent.style);
        double avail = cw - b.m[1] - b.m[3];
        // Stretch fills the width left after the margins only when both horizontal margins are
        // non-auto.
        if (align.equals("stretch") && b.style.margin[1] != null && b.style.margin[3] != null) {
            return L.clampWidth(b, avail, cw);
        }
        // Otherwise the width shrinks to fit: the available width bounded by min-content and
        // max-content. For example, min 50, max 300 and avail 200 give 200.
        return L.clampWidth(b, Math.max(L.minContent(b), Math.min(L.maxContent(b), avail)), cw);
    }

    /** Lays an item out at its target main size (and the cross size when known). */
    private void layoutItem(Item it, boolean row, double cw, double ch, double cross) {
        Box b = it.box;
        if (row) {
            // For a row, target is the width and cross is the height; a NaN cross leaves the
            // height open.
            L.layout(b, cw, ch, it.target, cross);
        } else {
            // For a column, target is the height and the width comes from crossWidthFor.
            L.layout(b, cw, ch, crossWidthFor(it, cw, cross), it.target);
        }
    }

    // ---- flexible length resolution (simplified loop) ----

    private void resolveFlexible(List<Item> line, double mainSize, double gap) {
        // The line grows only when its outer hyp sum is strictly below mainSize; an exact fit
        // takes the shrink path.
        double outerHyp = gap * Math.max(0, line.size() - 1);
        for (Item it : line) outerHyp += it.hyp + it.marginMain;
        boolean grow = outerHyp < mainSize;
        for (Item it : line) {
            it.target = it.hyp;
            double factor = grow ? it.box.style.flexGrow : it.box.style.flexShrink;
            // Items with a zero factor are frozen at once. So is a growing item whose base exceeds
            // hyp, or a shrinking item whose base is below hyp, because its clamp already pushes
            // it the wrong way.
            it.frozen = factor == 0 || (grow ? it.base > it.hyp : it.base < it.hyp);
        }
        // Frozen items count at hyp and unfrozen items at base.
        double initialFree = mainSize - outerSum(line, gap, true);
        // The loop runs at most line.size() + 1 rounds, and ends early once no item is unfrozen.
        for (int round = 0; round <= line.size(); round++) {
            boolean anyUnfrozen = false;
            for (Item it : line) if (!it.frozen) anyUnfrozen = true;
            if (!anyUnfrozen) break;
            double free = mainSize - outerSum(line, gap, false);
            double sumGrow = 0, sumShrink = 0;
            for (Item it : line) {
                if (it.frozen) continue;
                sumGrow += it.box.style.flexGrow;
                sumShrink += it.box.style.flexShrink;
            }
            double sum = grow ? sumGrow : sumShrink;
            // When the unfrozen factors sum below 1, only that fraction of the initial free space
            // is used. For example, a total of 0.5 with 100 initial free distributes at most 50.
            if (sum < 1 && Math.abs(initialFree * sum) < Math.abs(free)) free = initialFree * sum;
            // target sizes
            double scaledShrink = 0;
            // Shrinking is weighted by flexShrink times base. For example, bases of 100 and 200
            // with shrink 1 and -60 free lose 20 and 40.
            for (Item it : line) if (!it.frozen) scaledShrink += it.box.style.flexShrink * it.base;
            double violation = 0;
            for (Item it : line) {
                if (it.frozen) continue;
                double t = grow
                        ? it.base + (sumGrow > 0 ? free * it.box.style.flexGrow / sumGrow : 0)
                        : it.base + (scaledShrink > 0
                        ? free * it.box.style.flexShrink * it.base / scaledShrink : 0);
                // violation sums the clamp corrections: a positive value means min clamps
                // dominated, a negative value means max clamps did.
                double clamped = Math.max(it.min, Math.min(it.max, t));
                violation += clamped - t;
                it.target = clamped;
            }
            // With no net violation all remaining items freeze. Otherwise only the items sitting
            // at the clamp of the dominant side freeze, and the rest are redistributed in the next
            // round.
            for (Item it : line) {
                if (it.frozen) continue;
                if (Math.abs(violation) < 0.001) it.frozen = true;
                else if (violation > 0 && it.target <= it.min + 0.001) it.frozen = true;
                else if (violation < 0 && it.target >= it.max - 0.001) it.frozen = true;
            }
        }
    }

    /**
     * The hypothetical sum uses hyp for frozen items; the other mode uses target. Unfrozen items
     * count at base in both.
     */
    private static double outerSum(List<Item> line, double gap, boolean hypothetical) {
        double s = gap * Math.max(0, line.size() - 1);
        for (Item it : line) {
            double size = hypothetical ? (it.frozen ? it.hyp : it.base) : (it.frozen ? it.target : it.base);
            s += size + it.marginMain;
        }
        return s;
    }

    // ---- placement ----

    private void placeLine(Box box, List<Item> line, boolean row, boolean reverse,
                           double mainSize, double gap, String justify,
                           double linePos, double lineCross, double lineBaseline) {
        // Null margins on the main axis are auto and are counted one per side.
        double used = gap * Math.max(0, line.size() - 1);
        int autoMargins = 0;
        for (Item it : line) {
            used += it.outerTarget();
            Style is = it.box.style;
            if (row) {
                if (is.margin[3] == null) autoMargins++;
                if (is.margin[1] == null) autoMargins++;
            } else {
                if (is.margin[0] == null) autoMargins++;
                if (is.margin[2] == null) autoMargins++;
            }
        }
        double free = mainSize - used;
        double offset = 0, between = gap, perAuto = 0;
        // Positive free space goes entirely to the auto margins, so justify-content then sees
        // zero. For example, 200 free and one item with both margins auto gives 100 per side,
        // which centres the item.
        if (autoMargins > 0 && free > 0) {
            perAuto = free / autoMargins;
            free = 0;
        }
        int n = line.size();
        // Negative free space still shifts flex-end and center. space-around and space-evenly fall
        // back to centering, and space-between stays at the start.
        switch (justify) {
            case "flex-end" -> offset = free;
            case "center" -> offset = free / 2;
            case "space-between" -> {
                if (n > 1 && free > 0) between += free / (n - 1);
            }
            case "space-around" -> {
                if (free > 0) {
                    between += free / n;
                    offset = free / n / 2;
                } else {
                    offset = free / 2;
                }
            }
            case "space-evenly" -> {
                if (free > 0) {
                    between += free / (n + 1);
                    offset = free / (n + 1);
                } else {
                    offset = free / 2;
                }
            }
            default -> {}
        }

        double pos = offset;
        for (Item it : line) {
            Box b = it.box;
            Style is = b.style;
            // Auto sides take perAuto; other sides keep their resolved margin.
            double before = row ? (is.margin[3] == null ? perAuto : b.m[3])
                    : (is.margin[0] == null ? perAuto : b.m[0]);
            double after = row ? (is.margin[1] == null ? perAuto : b.m[1])
                    : (is.margin[2] == null ? perAuto : b.m[2]);
            double size = row ? b.w : b.h;
            double mainPos = pos + before;
            // In reverse directions the item is mirrored within the main size. For example, with
            // mainSize 500, mainPos 10 and size 100 it lands at 390.
            if (reverse) mainPos = mainSize - mainPos - size;

            // lineBaseline minus the item's baseline aligns every baseline item on the line's
            // largest baseline.
            double crossOffset = switch (it.align) {
                case "flex-end" -> lineCross - it.cross;
                case "center" -> (lineCross - it.cross) / 2;
                case "baseline" -> row ? lineBaseline - itemBaseline(it) : 0;
                default -> 0; // start and stretch
            };
            // auto margins on the cross axis absorb free space
            boolean autoStart = row ? is.margin[0] == null : is.margin[3] == null;
            boolean autoEnd = row ? is.margin[2] == null : is.margin[1] == null;
            if (autoStart || autoEnd) {
                double room = lineCross - (row ? b.h : b.w)
                        - (row ? (autoStart ? 0 : b.m[0]) + (autoEnd ? 0 : b.m[2])
                        : (autoStart ? 0 : b.m[3]) + (autoEnd ? 0 : b.m[1]));
                crossOffset = autoStart && autoEnd ? room / 2 : autoStart ? room : 0;
            }
            // Added separately because crossOffset never includes the start margin.
            double crossMarginStart = row ? (autoStart ? 0 : b.m[0]) : (autoStart ? 0 : b.m[3]);

            // Positions are offsets from the container's border box. The used main-axis margins,
            // including resolved auto margins, are written back into the margin array.
            if (row) {
                b.x = box.contentX() + mainPos;
                b.y = box.contentY() + linePos + crossOffset + crossMarginStart;
                b.m[3] = before;
                b.m[1] = after;
            } else {
                b.y = box.contentY() + mainPos;
                b.x = box.contentX() + linePos + crossOffset + crossMarginStart;
                b.m[0] = before;
                b.m[2] = after;
            }
            // The advance includes the justify spacing that is held in between.
            pos += before + size + after + between;
        }
    }

    // ---- intrinsic sizes ----

    double[] intrinsic(Box box) {
        // Returns {min, max} content widths from the children's intrinsic sizes without laying
        // anything out. Gaps resolve against NaN here.
        Style s = box.style;
        boolean row = isRow(s);
        boolean wrap = !s.flexWrap.equals("nowrap");
        double gap = gap(row ? s.columnGap : s.rowGap, Double.NaN);
        double min = 0, max = 0;
        int n = 0;
        for (Box c : box.children) {
            if (c.isOutOfFlow()) continue;
            // Only fixed margins are included, added to both the min and max of each child.
            double margins = L.fixedMargins(c);
            double cmin = L.minContent(c) + margins;
            double cmax = L.maxContent(c) + margins;
            // A row's max is the sum of its children. Its min is the largest child when wrapping,
            // and the sum when not. A column takes the largest child for both.
            if (row) {
                max += cmax;
                min = wrap ? Math.max(min, cmin) : min + cmin;
            } else {
                max = Math.max(max, cmax);
                min = Math.max(min, cmin);
            }
            n++;
        }
        // Gaps fall between children, so n - 1 of them. They join the min only when the row cannot
        // wrap.
        if (row && n > 1) {
            max += gap * (n - 1);
            if (!wrap) min += gap * (n - 1);
        }
        return new double[]{min, max};
    }
}
