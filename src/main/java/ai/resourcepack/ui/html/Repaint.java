package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.css.Values;
import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.html.paint.PixelPool;
import ai.resourcepack.ui.html.style.Len;
import ai.resourcepack.ui.html.style.Motion;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Partial repaint: repaints only the region that changed elements touch,
 * or reports why that is not possible.
 */
public final class Repaint {

    private Repaint() {}

    public enum Why {
        PARTIAL, SIBLING_STATES, NO_REGION, TOO_BIG, GREW_TOO_BIG, LAYOUT_MOVED, PICTURE_EDGE
    }

    /** @param changed   region replaced on screen, in css px
     *  @param paint     region painted, covering at least `changed` */
    public record Result(HtmlRenderer.Frame frame, Rectangle2D changed, Why why, Rectangle2D paint) {
    }

    /** Default margin in css px added around the changed boxes. */
    public static final double DIRTY_MARGIN = 48.0;

    /** Slack in css px added to shadow and blur reaches. */
    public static final double MOTION_MARGIN = 2.0;

    /**
     * Repaints only the region the moved elements touch on top of `before`'s
     * picture. The result's frame is null when that is not safe; `why` then
     * tells the reason.
     */
    public static Result partial(Page page, Document doc, int cssWidth, int viewportHeight,
                                 double scale, double scrollY, Selector.State state, HtmlRenderer.Frame before,
                                 Set<Element> moved, long timeoutMs) {
        return partial(page, doc, cssWidth, viewportHeight, scale, scrollY, state,
                before, moved, DIRTY_MARGIN, timeoutMs);
    }

    /** Same as above with an explicit margin around the changed boxes. */
    public static Result partial(Page page, Document doc, int cssWidth, int viewportHeight,
                                 double scale, double scrollY, Selector.State state,
                                 HtmlRenderer.Frame before, Set<Element> moved, double margin, long timeoutMs) {
        // Each supplier call makes a new budget, so a second render starts with the full timeout.
        return partial(page, doc, cssWidth, viewportHeight, scale, scrollY, state,
                before, moved, margin, () -> RenderBudget.of(timeoutMs), null, false);
    }

    /** Like partial, but also repaints the elements whose boxes moved in the
     *  new layout. */
    public static Result retext(Page page, Document doc, int cssWidth, int viewportHeight,
                                double scale, double scrollY, Selector.State state,
                                HtmlRenderer.Frame before, Set<Element> moved, long timeoutMs) {
        return partial(page, doc, cssWidth, viewportHeight, scale, scrollY, state,
                before, moved, DIRTY_MARGIN, () -> RenderBudget.of(timeoutMs), null, true);
    }

    private static Result partial(Page page, Document doc, int cssWidth, int viewportHeight,
                                  double scale, double scrollY, Selector.State state,
                                  HtmlRenderer.Frame before, Set<Element> moved, double margin,
                                  Supplier<RenderBudget> budgets, Undo undo,
                                  boolean follow) {
        // Sibling-dependent selector states rule out a partial repaint before any work is done.
        if (page.siblingStates()) {
            return fail(Why.SIBLING_STATES);
        }
        // Elements whose change only affects paint order.
        Set<Element> order = orderOnly(page, moved);
        Region region = region(before, moved, order, List.of(), margin);
        if (region.commit == null) {
            return fail(region.why);
        }
        // This is checked before laying out, so an oversized region costs no layout.
        if (!small(region.paint, before)) {
            return fail(Why.TOO_BIG);
        }
        // Lay out once; with `follow`, elements that moved in the new layout
        // join the changed set and the region is derived again.
        RenderBudget budget = budgets.get();
        HtmlRenderer.Over over = HtmlRenderer.layOver(page, doc, cssWidth, viewportHeight,
                scale, scrollY, state, before.image(), budget);
        HtmlRenderer.Frame laid = over.frame();
        if (follow) {
            // This includes elements whose boxes appeared or vanished.
            Set<Element> shifted = shifted(before, laid);
            if (!moved.containsAll(shifted)) {
                Set<Element> all = Collections.newSetFromMap(new IdentityHashMap<>());
                all.addAll(moved);
                all.addAll(shifted);
                moved = all;
                order = orderOnly(page, moved);
                region = region(before, moved, order, List.of(), margin);
                if (region.commit == null) {
                    return fail(region.why);
                }
                if (!small(region.paint, before)) {
                    return fail(Why.GREW_TOO_BIG);
                }
            }
        }
        // Order-only handling needs each such element positioned, with no negative z-index, in
        // both frames. Otherwise they are treated as fully changed and the region is derived
        // again.
        if (!order.isEmpty() && !orderKept(before, laid, order)) {
            order = Set.of();
            region = region(before, moved, order, List.of(), margin);
            if (region.commit == null) {
                return fail(region.why);
            }
        }
        // This is the region in the new layout, plus the overlaps whose paint order swapped, so
        // that old and new positions are both covered.
        Region after = region(laid, moved, order,
                order.isEmpty() ? List.of() : swapped(before, laid, order), margin);
        if (after.commit == null) {
            return fail(after.why);
        }
        if (!region.covers(after)) {
            region = region.union(after);
        }
        if (!small(region.paint, before)) {
            return fail(Why.GREW_TOO_BIG);
        }
        // This must come before painting, because the paint below lands in `before`'s picture. The
        // saved pixels are what `prepare` compares against and puts back.
        if (undo != null) {
            undo.save(region.paint);
        }
        HtmlRenderer.Frame f = HtmlRenderer.paintOver(over, region.paint, region.commit, budget);
        // Check the region against the painted frame's layout; widen and
        // render again only when it grew.
        Region painted = region(f, moved, order,
                order.isEmpty() ? List.of() : swapped(before, f, order), margin);
        if (painted.commit == null) {
            return fail(painted.why);
        }
        if (!region.covers(painted)) {
            region = region.union(painted);
            if (!small(region.paint, before)) {
                return fail(Why.GREW_TOO_BIG);
            }
            // The wider region is saved as a newer copy that may already hold pixels from the
            // first pass. That is why `differing` and `restore` favour the oldest copy.
            if (undo != null) {
                undo.save(region.paint);
            }
            // This is a full render of the widened region over `before`'s picture with another
            // budget from the supplier. In `prepare` the supplier returns the same budget, so both
            // passes share it.
            f = HtmlRenderer.render(page, doc, cssWidth, viewportHeight, scale, scrollY,
                    state, before.image(), region.paint, region.commit, budgets.get());
        }
        // A box outside the commit that moved, appeared or vanished would leave pixels outside the
        // replaced region stale.
        if (!sameLayout(before, f, region.commit)) {
            return fail(Why.LAYOUT_MOVED);
        }
        return new Result(f, region.commit, Why.PARTIAL, region.paint);
    }

    /** The moved elements whose change only affects paint order. */
    private static Set<Element> orderOnly(Page page, Set<Element> moved) {
        Set<Element> out = null;
        for (Element e : moved) {
            if (!page.styles.orderOnly(e)) {
                continue;
            }
            if (out == null) {
                out = Collections.newSetFromMap(new IdentityHashMap<>());
            }
            out.add(e);
        }
        // This returns an immutable empty set when there is none; callers replace the set rather
        // than add to it.
        return out == null ? Set.of() : out;
    }

    /** True when every order-only element is positioned, with no negative
     *  z-index, in both frames. */
    private static boolean orderKept(HtmlRenderer.Frame a, HtmlRenderer.Frame b, Set<Element> order) {
        for (Element e : order) {
            for (HtmlRenderer.Frame f : List.of(a, b)) {
                Style s = f.style(e);
                // A missing style also fails the check.
                if (s == null || s.position.equals("static")
                        || (s.zIndex != null && s.zIndex < 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Overlaps of hits in `b` whose paint order changed since `a`, where
     *  at least one belongs to an order-only element and the two have
     *  different owners. */
    private static List<Rectangle2D> swapped(HtmlRenderer.Frame a, HtmlRenderer.Frame b,
                                             Set<Element> order) {
        Map<Element, List<Integer>> at = new IdentityHashMap<>();
        List<Painter.Hit> ha = a.hits();
        List<Painter.Hit> hb = b.hits();
        for (int i = 0; i < ha.size(); i++) {
            at.computeIfAbsent(ha.get(i).element(), k -> new ArrayList<>()).add(i);
        }
        // Per hit in `b`: its index in `a` (matched per element in order),
        // its owner and its grown box.
        int n = hb.size();
        int[] was = new int[n];
        Element[] owner = new Element[n];
        Rectangle2D[] box = new Rectangle2D[n];
        Map<Element, Integer> seen = new IdentityHashMap<>();
        Map<Element, Element> ownerOf = new IdentityHashMap<>();
        for (int j = 0; j < n; j++) {
            Element e = hb.get(j).element();
            List<Integer> before = at.get(e);
            // k counts earlier hits of the same element in `b`, so the k-th hit of an element
            // matches its k-th hit in `a`. It is -1 when `a` has fewer.
            int k = seen.merge(e, 1, Integer::sum) - 1;
            was[j] = before != null && k < before.size() ? before.get(k) : -1;
            // The owner is the nearest order-only element at or above the hit.
            if (!ownerOf.containsKey(e)) {
                Element o = null;
                // The walk stops at the first match, so a nested order-only element owns its own
                // hits.
                for (Element p = e; p != null && o == null; p = p.parent()) {
                    if (order.contains(p)) {
                        o = p;
                    }
                }
                ownerOf.put(e, o);
            }
            owner[j] = ownerOf.get(e);
            // Grow by the paint spilling outside the box, plus one.
            box[j] = grow(hb.get(j).shape().getBounds2D(),
                    paintsOutside(b.style(e), b.scale()) + 1.0);
        }
        List<Rectangle2D> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (owner[i] == null || was[i] < 0) {
                continue;
            }
            for (int j = 0; j < n; j++) {
                // Skips pairs with the same owner, hits with no match in `a`, pairs whose relative
                // order is unchanged, and boxes that do not touch. When both hits have owners,
                // both orderings of a pair add the same overlap.
                if (owner[j] == owner[i] || was[j] < 0 || (i < j) == (was[i] < was[j])
                        || !box[i].intersects(box[j])) {
                    continue;
                }
                out.add(box[i].createIntersection(box[j]));
            }
        }
        return out;
    }

    /** A repaint computed ahead of time: the changed pixels and the frame
     *  they belong to, to be applied onto a frame later. */
    public static final class Prepared {
        private final HtmlRenderer.Frame frame;
        private final Rectangle2D changed;
        private final Rectangle2D paint;
        private final Rectangle at;   // device rect of the held pixels
        private final int[] pixels;   // the held pixels, row by row
        private final Motion motion;  // motion copy used while preparing (null = none)
        private HtmlRenderer.Frame origin;   // pictureless copy of the frame prepared over
        private Object keeps;         // held alongside `origin`

        private Prepared(HtmlRenderer.Frame frame, Rectangle2D changed, Rectangle2D paint,
                         Rectangle at, int[] pixels, Motion motion) {
            this.frame = frame;
            this.changed = changed;
            this.paint = paint;
            this.at = at;
            this.pixels = pixels;
            this.motion = motion;
        }

        /** Same region and pixels, on a different frame. */
        Prepared with(HtmlRenderer.Frame other) {
            // The pixel array is shared with this instance, not copied.
            return new Prepared(other, changed, paint, at, pixels, motion);
        }

        HtmlRenderer.Frame origin() {
            return origin;
        }

        /** A copy that remembers `before`, without its picture, as origin
         *  and holds `keeps`. */
        Prepared over(HtmlRenderer.Frame before, Object keeps) {
            Prepared p = new Prepared(frame, changed, paint, at, pixels, motion);
            // The origin keeps `before`'s layout and hits but no picture.
            p.origin = new HtmlRenderer.Frame(null, before.scale(),
                    before.viewportWidth(), before.viewportHeight(), before.pageHeight(),
                    before.scrollY(), before.hits(), before.styles(), before.document(), before.page());
            p.keeps = keeps;
            return p;
        }

        Rectangle2D changed() {
            return changed;
        }

        public Rectangle2D paint() {
            return paint;
        }

        /** Approximate bytes held, for cache accounting. */
        public long bytes() {
            // This counts 4 bytes per held int plus a rough 64 per hit.
            return 4L * pixels.length + 64L * frame.hits().size();
        }

        public Motion motion() {
            return motion;
        }

        public HtmlRenderer.Frame frame() {
            return frame;
        }

        public Rectangle at() {
            // This returns a copy of the rect, while `pixels()` returns the held array itself.
            return new Rectangle(at);
        }

        public int[] pixels() {
            return pixels;
        }

        /** Takes the changed pixels out of a finished repaint. */
        public static Prepared of(Result r) {
            HtmlRenderer.Frame f = r.frame();
            BufferedImage img = f.image();
            // Undo is used here only to convert to device pixels, so the rect has a one-pixel
            // border and is clamped to the image.
            Rectangle at = new Undo(img, f.scale()).device(r.changed());
            int[] px = Repaint.pixels(img);
            int[] out = new int[at.width * at.height];
            for (int y = 0; y < at.height; y++) {
                // The copy goes row by row because the image's stride is its full width.
                System.arraycopy(px, (at.y + y) * img.getWidth() + at.x, out, y * at.width, at.width);
            }
            // The image is not kept; only the pixels copied above.
            HtmlRenderer.Frame pictureless = new HtmlRenderer.Frame(null, f.scale(),
                    f.viewportWidth(), f.viewportHeight(), f.pageHeight(),
                    f.scrollY(), f.hits(), f.styles(), f.document(),
                    f.page());
            return new Prepared(pictureless, r.changed(), r.paint(), at, out, null);
        }

        /**
         * Copies the held pixels into `onto`'s picture and returns a `Result`
         * over it with this repaint's layout.
         */
        public Result apply(HtmlRenderer.Frame onto) {
            BufferedImage img = onto.image();
            int[] px = Repaint.pixels(img);
            int stride = img.getWidth();
            for (int y = 0; y < at.height; y++) {
                // This writes straight into `onto`'s picture. `at` must lie inside that picture,
                // as it did in the frame prepared from.
                System.arraycopy(pixels, y * at.width, px, (at.y + y) * stride + at.x, at.width);
            }
            HtmlRenderer.Frame f = new HtmlRenderer.Frame(img, frame.scale(), frame.viewportWidth(),
                    frame.viewportHeight(), frame.pageHeight(), frame.scrollY(), frame.hits(),
                    frame.styles(), frame.document(), frame.page());
            return new Result(f, changed, Why.PARTIAL, paint);
        }
    }

    /**
     * Runs a partial repaint on `before`'s picture, keeps the pixels that
     * actually changed and puts the picture back afterwards. Null when a
     * partial repaint is not possible.
     */
    public static Prepared prepare(Page page, Document doc, int cssWidth, int viewportHeight,
                                   double scale, double scrollY, Selector.State state,
                                   HtmlRenderer.Frame before, Set<Element> moved, RenderBudget budget) {
        Undo undo = new Undo(before.image(), scale);
        Motion current = Motion.current();
        // Paint with a private copy of the current motion, restored afterwards.
        Motion own = current == null ? null : current.copy();
        if (own != null) {
            Motion.set(own);
        }
        try {
            Result r = partial(page, doc, cssWidth, viewportHeight, scale, scrollY,
                    state, before, moved, DIRTY_MARGIN, () -> budget, undo, false);
            if (r.frame() == null) {
                return null;
            }
            // Narrow to the pixels that actually differ from the saved ones.
            Rectangle tight = undo.differing(undo.device(r.changed())
                    .intersection(undo.bounds));
            HtmlRenderer.Frame f = r.frame();
            HtmlRenderer.Frame pictureless = new HtmlRenderer.Frame(null, f.scale(),
                    f.viewportWidth(), f.viewportHeight(), f.pageHeight(),
                    f.scrollY(), f.hits(), f.styles(), f.document(), f.page());
            return new Prepared(pictureless, r.changed(), r.paint(),
                    tight, undo.copy(tight, new int[tight.width * tight.height]),
                    own);
        } finally {
            if (own != null) {
                Motion.set(current);
            }
            undo.restore();
        }
    }

    /** Saves image pixels before they are painted over and puts them back
     *  later. */
    private static final class Undo {
        private final BufferedImage img;
        private final double scale;
        private final ArrayDeque<Rectangle> rects = new ArrayDeque<>();
        private final ArrayDeque<int[]> saved = new ArrayDeque<>();
        Rectangle bounds;  // union of every saved rect

        Undo(BufferedImage img, double scale) {
            this.img = img;
            this.scale = scale;
        }

        /** Device rect around `r`, one pixel wider on each side, clamped to
         *  the image. */
        Rectangle device(Rectangle2D r) {
            int w = img.getWidth();
            int h = img.getHeight();
            // At scale 2, x from 10.3 to 20.6 gives device columns 19 to 43, a width of 24.
            int x0 = Math.max(0, (int) Math.floor(r.getX() * scale) - 1);
            int y0 = Math.max(0, (int) Math.floor(r.getY() * scale) - 1);
            int x1 = Math.min(w, (int) Math.ceil(r.getMaxX() * scale) + 1);
            int y1 = Math.min(h, (int) Math.ceil(r.getMaxY() * scale) + 1);
            return new Rectangle(x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0));
        }

        void save(Rectangle2D clip) {
            Rectangle r = device(clip);
            // Only the first width × height ints of the pooled buffer are used, and `restore`
            // gives the buffer back.
            saved.push(copy(r, PixelPool.ints(r.width * r.height)));
            rects.push(r);
            bounds = bounds == null ? r : bounds.union(r);
        }

        /** Smallest rect inside `r` whose current pixels differ from the
         *  first saved copy covering them; an empty rect when none do. */
        Rectangle differing(Rectangle r) {
            int[] now = Repaint.pixels(img);
            // The saved rects, oldest first.
            Rectangle[] rs = new Rectangle[rects.size()];
            int[][] from = new int[rs.length][];
            Iterator<Rectangle> ri = rects.descendingIterator();
            Iterator<int[]> si = saved.descendingIterator();
            for (int i = 0; i < rs.length; i++) {
                rs[i] = ri.next();
                from[i] = si.next();
            }
            int stride = img.getWidth();
            int x0 = Integer.MAX_VALUE;
            int y0 = Integer.MAX_VALUE;
            int x1 = -1;
            int y1 = -1;
            List<int[]> spans = new ArrayList<>();
            List<int[]> next = new ArrayList<>();
            // Each row starts as one span. Every save, oldest first, claims and compares the part
            // of the span it covers, so each pixel is checked against the oldest copy, which holds
            // the picture as it was before any paint. Pixels that no save covers are never
            // compared.
            for (int y = r.y; y < r.y + r.height; y++) {
                spans.clear();
                spans.add(new int[]{r.x, r.x + r.width});
                for (int i = 0; i < rs.length && !spans.isEmpty(); i++) {
                    Rectangle q = rs[i];
                    if (y < q.y || y >= q.y + q.height) {
                        continue;
                    }
                    next.clear();
                    for (int[] sp : spans) {
                        int a = Math.max(sp[0], q.x);
                        int b = Math.min(sp[1], q.x + q.width);
                        if (a >= b) {
                            next.add(sp);
                            continue;
                        }
                        if (sp[0] < a) {
                            next.add(new int[]{sp[0], a});
                        }
                        if (b < sp[1]) {
                            next.add(new int[]{b, sp[1]});
                        }
                        // row + x is the index of pixel x of this row in the saved copy, which
                        // starts at q.x. For example, with q.x 10, width 30 and y two rows below
                        // q.y, row is 60 - 10 = 50, so x 10 maps to index 60.
                        int row = (y - q.y) * q.width - q.x;
                        int at = y * stride;
                        int m = Arrays.mismatch(from[i], row + a, row + b, now, at + a, at + b);
                        if (m < 0) {
                            continue;
                        }
                        // Scan back from the right end for the last differing pixel.
                        int last = b - 1;
                        // This cannot run past `a`, because mismatch found a differing pixel in
                        // [a, b).
                        while (from[i][row + last] == now[at + last]) {
                            last--;
                        }
                        x0 = Math.min(x0, a + m);
                        x1 = Math.max(x1, last);
                        y0 = Math.min(y0, y);
                        // Rows ascend, so the latest differing row is the bottom edge.
                        y1 = y;
                    }
                    List<int[]> t = spans;
                    spans = next;
                    next = t;
                }
            }
            return x1 < 0 ? new Rectangle(r.x, r.y, 0, 0)
                    : new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
        }

        /** Copies the pixels of `r` into `out` and returns it. */
        int[] copy(Rectangle r, int[] out) {
            int[] px = Repaint.pixels(img);
            for (int y = 0; y < r.height; y++) {
                System.arraycopy(px, (r.y + y) * img.getWidth() + r.x, out, y * r.width, r.width);
            }
            return out;
        }

        /** Writes the saved pixels back into the image, newest first, and
         *  returns their buffers to the pool. */
        void restore() {
            int[] px = Repaint.pixels(img);
            // Newest first, so where saves overlap the oldest copy is written last, and the
            // picture ends as it was before any paint.
            while (!rects.isEmpty()) {
                Rectangle r = rects.pop();
                int[] from = saved.pop();
                for (int y = 0; y < r.height; y++) {
                    System.arraycopy(from, y * r.width, px, (r.y + y) * img.getWidth() + r.x, r.width);
                }
                PixelPool.give(from);
            }
        }
    }

    private static Result fail(Why why) {
        // A failed result has null frame, changed and paint; only `why` is set.
        return new Result(null, null, why, null);
    }

    /** `commit` gets replaced on screen; `paint` is what gets painted. */
    record Region(Rectangle2D commit, Rectangle2D paint, Why why) {
        boolean covers(Region o) {
            // Both regions need non-null rects, that is, they come from a successful `region`
            // call.
            return commit.contains(o.commit) && paint.contains(o.paint);
        }

        Region union(Region o) {
            return new Region(commit.createUnion(o.commit),
                    paint.createUnion(o.paint), Why.PARTIAL);
        }
    }

    private static final Region NONE = new Region(null, null, Why.NO_REGION);

    /** A visible box with a backdrop-filter and its index in paint order. */
    private record Backdrop(Rectangle2D box, int order) {
    }

    /** Region covering the changed elements' paint in `f`, grown by their
     *  spill, by blurred layers it meets and by backdrop filters reading it.
     *  NONE or a PICTURE_EDGE region when it cannot be bounded. */
    static Region region(HtmlRenderer.Frame f, Set<Element> changed, Set<Element> order,
                         List<Rectangle2D> extra, double room) {
        changed = withSvgs(changed);
        Rectangle2D area = null;
        Rectangle2D seed = null;
        double reach = room;
        int first = Integer.MAX_VALUE;
        List<Painter.Hit> hits = f.hits();
        for (int i = 0; i < hits.size(); i++) {
            Painter.Hit h = hits.get(i);
            boolean inside = false;
            boolean painted = false;
            // `inside` is set at the first changed element on the walk up, and the walk continues
            // past order-only ones. A hit therefore counts as painted when any changed element at
            // or above it is not order-only.
            for (Element e = h.element(); e != null && !painted; e = e.parent()) {
                if (changed.contains(e)) {
                    inside = true;
                    painted = !order.contains(e);
                }
            }
            if (!inside) {
                continue;
            }
            // `first` is the earliest changed hit in paint order. Only backdrops painted after it
            // can read the changed pixels.
            first = Math.min(first, i);
            if (!painted) {
                // Only order changed: keep a point to anchor the region.
                if (seed == null) {
                    seed = h.shape().getBounds2D();
                }
            } else {
                Rectangle2D b = h.shape().getBounds2D();
                if (area == null) {
                    area = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
                } else {
                    area.add(b);
                }
                // The margin and the spill are not added together. With margin 48 and a shadow
                // reach of 60, the region grows by 60.
                reach = Math.max(reach, paintsOutside(f.style(h.element()), f.scale()));
            }
        }
        for (Rectangle2D b : extra) {
            if (area == null) {
                area = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            } else {
                area.add(b);
            }
        }
        if (area == null && seed != null) {
            // This is a zero-size point at the centre of the first order-only hit. Grown by
            // `reach` below, it becomes a square of side 2 × reach, 96 css px with the default
            // margin.
            area = new Rectangle2D.Double(seed.getCenterX(), seed.getCenterY(), 0, 0);
        }
        if (area == null) {
            return NONE;
        }
        Rectangle2D view = picture(f);
        // Hit boxes are shifted up by scrollY into picture coordinates.
        Rectangle2D wanted = new Rectangle2D.Double(area.getX() - reach, area.getY() - f.scrollY() - reach,
                area.getWidth() + 2 * reach, area.getHeight() + 2 * reach);
        Rectangle2D commit = wanted.createIntersection(view);
        if (commit.isEmpty()) {
            return NONE;
        }
        // While any blur is on the page, a region reaching past the picture on a side where the
        // page continues is refused.
        if (pastEdge(f, wanted) && Painter.blurReach(f.styles().values(), f.scale()) > 0) {
            return new Region(null, null, Why.PICTURE_EDGE);
        }
        // Blurred layers: those apart from the changed elements are kept
        // aside and only widen what gets painted.
        List<Rectangle2D> layers = new ArrayList<>();
        Map<Element, Rectangle2D> still = new IdentityHashMap<>();
        Map<Element, Double> stillReach = new IdentityHashMap<>();
        List<Backdrop> backdrops = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) {
            Painter.Hit h = hits.get(i);
            Style s = f.style(h.element());
            if (s == null) {
                continue;
            }
            double blur = blurReach(s, f.scale());
            // `still` is keyed by element, so an untouched element's extent is computed once
            // however many hits it has.
            if (blur > 0 && !still.containsKey(h.element())) {
                Rectangle2D b = extent(f, h.element());
                Rectangle2D layer = new Rectangle2D.Double(b.getX() - blur, b.getY() - f.scrollY() - blur,
                        b.getWidth() + 2 * blur, b.getHeight() + 2 * blur);
                // Layers apart from the changed elements only widen the paint. The others force
                // the commit to take in their whole visible part.
                if (apart(h.element(), changed)) {
                    still.put(h.element(), layer);
                    stillReach.put(h.element(), blur);
                } else {
                    layers.add(layer);
                }
            }
            if (!s.backdropFilter.equals("none")) {
                Rectangle2D b = h.shape().getBounds2D();
                Rectangle2D box = new Rectangle2D.Double(b.getX(), b.getY() - f.scrollY(), b.getWidth(),
                        b.getHeight());
                if (box.intersects(view)) {
                    backdrops.add(new Backdrop(box, i));
                }
            }
        }
        // With a backdrop present, untouched blurred layers also grow the commit and `still` ends
        // empty. The margin step below therefore never combines with backdrop growth.
        if (!backdrops.isEmpty()) {
            layers.addAll(still.values());
            still.clear();
        }
        // For example, a page blur reach of 20 at scale 2 gives a pad of 10 + 1.5 = 11.5 css px.
        double pad = backdrops.isEmpty() ? 0
                : Painter.blurReach(f.styles().values(), f.scale()) / f.scale() + 3 / f.scale();
        // Grow the commit until no blurred layer or later backdrop reading it
        // reaches past it.
        boolean grew = true;
        // This repeats until nothing grows. The commit only widens by parts of `view`, so the loop
        // settles.
        while (grew) {
            grew = false;
            for (Rectangle2D layer : layers) {
                Rectangle2D in = layer.createIntersection(view);
                if (commit.intersects(in) && !commit.contains(in)) {
                    if (pastEdge(f, layer)) {
                        return new Region(null, null, Why.PICTURE_EDGE);
                    }
                    commit = commit.createUnion(in);
                    grew = true;
                }
            }
            Rectangle2D reads = grow(commit, pad);
            for (Backdrop b : backdrops) {
                // Backdrops painted before the first changed hit are skipped.
                if (b.order > first && b.box.intersects(reads)) {
                    Rectangle2D out = b.box.createIntersection(reads).createIntersection(view);
                    if (!commit.contains(out)) {
                        commit = commit.createUnion(out);
                        grew = true;
                    }
                }
            }
        }
        // Depth of each backdrop's chain of earlier backdrops it reads; the
        // deepest chain meeting the commit sets how far the paint reaches.
        int[] depth = new int[backdrops.size()];
        int deepest = 0;
        for (int i = 0; i < backdrops.size(); i++) {
            Backdrop b = backdrops.get(i);
            int d = 1;
            Rectangle2D reads = grow(b.box, pad);
            for (int j = 0; j < i; j++) {
                if (backdrops.get(j).box.intersects(reads)) {
                    d = Math.max(d, depth[j] + 1);
                }
            }
            depth[i] = d;
            if (b.box.intersects(commit)) {
                deepest = Math.max(deepest, d);
            }
        }
        Rectangle2D paint = deepest == 0 ? commit : grow(commit, deepest * pad).createIntersection(view);
        // Blurred layers the widened paint meets must be painted whole as well.
        if (deepest > 0) {
            boolean grewPaint = true;
            while (grewPaint) {
                grewPaint = false;
                for (Rectangle2D layer : layers) {
                    Rectangle2D in = layer.createIntersection(view);
                    if (paint.intersects(in) && !paint.contains(in)) {
                        if (pastEdge(f, layer)) {
                            return new Region(null, null, Why.PICTURE_EDGE);
                        }
                        paint = paint.createUnion(in);
                        grewPaint = true;
                    }
                }
            }
            for (Backdrop b : backdrops) {
                // A backdrop the paint meets reads up to `pad` around its box, and that read must
                // stay within the picture.
                if (b.box.intersects(paint) && pastEdge(f, grow(b.box, pad))) {
                    return new Region(null, null, Why.PICTURE_EDGE);
                }
            }
        }
        // Untouched blurred layers over the commit are painted with their
        // reach around it.
        double margin = 0;
        for (Map.Entry<Element, Rectangle2D> e : still.entrySet()) {
            if (e.getValue().intersects(commit)) {
                // Reaches add up: two such layers reaching 14 and 20 give a margin of 34.
                margin += stillReach.get(e.getKey());
            }
        }
        if (margin > 0) {
            Rectangle2D reads = grow(commit, margin);
            if (pastEdge(f, reads)) {
                return new Region(null, null, Why.PICTURE_EDGE);
            }
            // This runs only when there are no backdrops, so `paint` still equals the commit here
            // and is replaced by the grown rect.
            paint = reads.createIntersection(view);
        }
        return new Region(whole(commit, f, view), whole(paint, f, view), Why.PARTIAL);
    }

    /** `changed` plus the outermost `svg` ancestor of each changed element. */
    private static Set<Element> withSvgs(Set<Element> changed) {
        Set<Element> out = null;
        for (Element e : changed) {
            Element svg = null;
            for (Element p = e.parent(); p != null; p = p.parent()) {
                if (p.normalName().equals("svg")) {
                    // This is overwritten while walking up, so the outermost svg wins.
                    svg = p;
                }
            }
            // `changed` is copied only when an svg is added; otherwise the caller's set is
            // returned as it is.
            if (svg != null && !changed.contains(svg)) {
                if (out == null) {
                    out = Collections.newSetFromMap(new IdentityHashMap<>());
                    out.addAll(changed);
                }
                out.add(svg);
            }
        }
        return out == null ? changed : out;
    }

    /** True when `layer` is neither inside a changed element nor an
     *  ancestor of one. */
    private static boolean apart(Element layer, Set<Element> changed) {
        for (Element e = layer; e != null; e = e.parent()) {
            if (changed.contains(e)) {
                return false;
            }
        }
        for (Element c : changed) {
            for (Element e = c; e != null; e = e.parent()) {
                if (e == layer) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The picture, in css px. */
    private static Rectangle2D picture(HtmlRenderer.Frame f) {
        // The height comes from the image rows, not from the viewport height.
        return new Rectangle2D.Double(0, 0, f.viewportWidth(), f.image().getHeight() / f.scale());
    }

    /** True when `r` reaches above or below the picture on a side where the
     *  page continues past it. */
    private static boolean pastEdge(HtmlRenderer.Frame f, Rectangle2D r) {
        double sc = f.scale();
        int rows = f.image().getHeight();
        // The 1e-6 lets a value a hair under a whole device pixel, from float error, count as that
        // pixel.
        boolean above = Math.floor(f.scrollY() * sc + 1e-6) > 0;
        boolean below = Math.floor((f.pageHeight() - f.scrollY()) * sc + 1e-6) > rows;
        return above && r.getMinY() < 0 || below && r.getMaxY() > rows / sc;
    }

    /** Snaps `r` outward to device pixels, clipped to `view`. */
    private static Rectangle2D whole(Rectangle2D r, HtmlRenderer.Frame f, Rectangle2D view) {
        double sc = f.scale();
        // At scale 1.5, x 10.2 snaps to 10.0 and maxX 20.1 snaps to 31 / 1.5, about 20.67.
        double x0 = Math.floor(r.getX() * sc) / sc;
        double y0 = Math.floor(r.getY() * sc) / sc;
        return new Rectangle2D.Double(x0, y0,
                Math.ceil(r.getMaxX() * sc) / sc - x0,
                Math.ceil(r.getMaxY() * sc) / sc - y0)
                .createIntersection(view);
    }

    /** Union of the boxes of `e` and its descendants. */
    private static Rectangle2D extent(HtmlRenderer.Frame f, Element e) {
        Rectangle2D area = null;
        for (Painter.Hit h : f.hits()) {
            boolean inside = false;
            Element p = h.element();
            while (p != null && !inside) {
                inside = p == e;
                p = p.parent();
            }
            if (!inside) {
                continue;
            }
            Rectangle2D b = h.shape().getBounds2D();
            if (area == null) {
                area = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            } else {
                area.add(b);
            }
        }
        return area;
    }

    private static Rectangle2D grow(Rectangle2D r, double by) {
        return new Rectangle2D.Double(r.getX() - by, r.getY() - by,
                r.getWidth() + 2 * by, r.getHeight() + 2 * by);
    }

    /** True when the region stays under 60% of the picture. */
    private static boolean small(Rectangle2D region, HtmlRenderer.Frame f) {
        // For example, a viewport 800 wide with a 1200-row image at scale 2 allows regions under
        // 0.6 × 800 × 600 = 288000 css px².
        return region.getWidth() * region.getHeight() < 0.6 * f.viewportWidth()
                * f.image().getHeight() / f.scale();
    }

    /** Reach of `s`'s shadows and blur past its box; 0 without a style. */
    static double paintsOutside(Style s, double scale) {
        if (s == null) {
            return 0;
        }
        return Math.max(Math.max(shadowReach(s.boxShadow, s),
                shadowReach(s.textShadow, s)), blurReach(s, scale));
    }

    /** Cache key for shadow reaches: the declaration and its length context. */
    private record Reach(String value, Len.Context context) {
    }

    private static final ConcurrentHashMap<Reach, Double> REACHES = new ConcurrentHashMap<>();

    private static double shadowReach(String value, Style s) {
        if (value == null || value.isBlank() || value.trim().equalsIgnoreCase("none")) {
            return 0;
        }
        // The length context is part of the key, because the same text can resolve to other
        // lengths under another context.
        Reach key = new Reach(value, s.context);
        Double got = REACHES.get(key);
        if (got == null) {
            got = reachOf(value, s);
            // The cache is cleared whole at 4096 entries to bound its size, and reaches are
            // recomputed on demand.
            if (REACHES.size() >= 4096) REACHES.clear();
            REACHES.put(key, got);
        }
        return got;
    }

    private static double reachOf(String value, Style s) {
        double reach = 0;
        for (String shadow : Values.splitCommas(value)) {
            double[] lens = new double[4];
            int n = 0;
            boolean inset = false;
            for (String tok : Values.splitSpaces(shadow)) {
                if (tok.equalsIgnoreCase("inset")) {
                    inset = true;
                } else {
                    Len l = Len.parse(tok, s.context);
                    if (l != null && n < 4) {
                        lens[n++] = Math.abs(l.of(0));
                    }
                }
            }
            // Inset shadows are skipped, and so are shadows with fewer than two lengths. Lengths
            // past the fourth are ignored.
            if (inset || n < 2) {
                continue;
            }
            // Larger offset, plus spread, plus one and a half blur radii.
            reach = Math.max(reach, Math.max(lens[0], lens[1])
                    + lens[3] + 1.5 * lens[2] + MOTION_MARGIN);
        }
        return reach;
    }

    /** Reach of `s`'s `filter: blur()`: three radii plus slack, and at
     *  least the painter's filter reach; 0 without a blur. */
    static double blurReach(Style s, double scale) {
        String filter = s.filter;
        if (filter == null || filter.equals("none")) {
            return 0;
        }
        double reach = 0;
        for (String fn : Values.splitSpaces(filter)) {
            if (fn.toLowerCase(Locale.ROOT).startsWith("blur(") && fn.endsWith(")")) {
                String arg = fn.substring(5, fn.length() - 1).trim();
                // An empty `blur()` counts as radius 0, which still gives a reach of
                // MOTION_MARGIN. For example, blur(4px) gives 14.
                Len l = Len.parse(arg.isEmpty() ? "0" : arg, s.context);
                if (l != null) {
                    reach = Math.max(reach, 3 * Math.abs(l.of(0)) + MOTION_MARGIN);
                }
            }
        }
        // A filter with no blur() gives 0 here, whatever the painter's filter reach.
        return reach == 0 ? 0 : Math.max(reach, Painter.filterReach(s, scale));
    }

    /** True when every box in `b` matches its box in `a`, or both lie inside
     *  `region`; boxes are matched per element in order. */
    private static boolean sameLayout(HtmlRenderer.Frame a, HtmlRenderer.Frame b, Rectangle2D region) {
        Map<Element, List<Rectangle2D>> before = new IdentityHashMap<>();
        for (Painter.Hit h : a.hits()) {
            before.computeIfAbsent(h.element(), k -> new ArrayList<>()).add(h.shape().getBounds2D());
        }
        Map<Element, Integer> seen = new IdentityHashMap<>();
        for (Painter.Hit h : b.hits()) {
            List<Rectangle2D> boxes = before.get(h.element());
            int n = seen.merge(h.element(), 1, Integer::sum) - 1;
            Rectangle2D rb = h.shape().getBounds2D();
            if (boxes == null || n >= boxes.size()) {
                // A new box is fine only inside the region.
                if (!inside(region, rb, b)) {
                    return false;
                }
                continue;
            }
            Rectangle2D ra = boxes.get(n);
            // Differences under half a css pixel are not movement.
            if (Math.abs(ra.getX() - rb.getX()) < 0.5
                    && Math.abs(ra.getY() - rb.getY()) < 0.5
                    && Math.abs(ra.getWidth() - rb.getWidth()) < 0.5
                    && Math.abs(ra.getHeight() - rb.getHeight()) < 0.5) {
                continue;
            }
            // A moved box is fine when old and new both lie inside the region.
            if (inside(region, ra, a) && inside(region, rb, b)) {
                continue;
            }
            return false;
        }
        // Boxes gone from `b` must have been inside the region.
        for (var e : before.entrySet()) {
            List<Rectangle2D> boxes = e.getValue();
            for (int n = seen.getOrDefault(e.getKey(), 0); n < boxes.size(); n++) {
                if (!inside(region, boxes.get(n), a)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Elements whose boxes differ between the two frames, or that have
     *  boxes in only one of them. */
    private static Set<Element> shifted(HtmlRenderer.Frame a, HtmlRenderer.Frame b) {
        Map<Element, List<Rectangle2D>> in = new IdentityHashMap<>();
        for (Painter.Hit h : a.hits()) {
            in.computeIfAbsent(h.element(), k -> new ArrayList<>()).add(h.shape().getBounds2D());
        }
        Map<Element, List<Rectangle2D>> out = new IdentityHashMap<>();
        for (Painter.Hit h : b.hits()) {
            out.computeIfAbsent(h.element(), k -> new ArrayList<>()).add(h.shape().getBounds2D());
        }
        Set<Element> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var e : in.entrySet()) {
            List<Rectangle2D> x = e.getValue();
            List<Rectangle2D> y = out.get(e.getKey());
            // Elements with no boxes in `b`, or a different number of boxes, count as moved.
            if (y == null || x.size() != y.size()) {
                moved.add(e.getKey());
                continue;
            }
            for (int i = 0; i < x.size(); i++) {
                Rectangle2D p = x.get(i), q = y.get(i);
                // This is written as !(d < 0.5) so that a NaN coordinate counts as moved.
                if (!(Math.abs(p.getX() - q.getX()) < 0.5) || !(Math.abs(p.getY() - q.getY()) < 0.5)
                        || !(Math.abs(p.getWidth() - q.getWidth()) < 0.5)
                        || !(Math.abs(p.getHeight() - q.getHeight()) < 0.5)) {
                    moved.add(e.getKey());
                    break;
                }
            }
        }
        // Elements with boxes only in `b`.
        for (Element e : out.keySet()) {
            if (!in.containsKey(e)) {
                moved.add(e);
            }
        }
        return moved;
    }

    private static boolean inside(Rectangle2D region, Rectangle2D box, HtmlRenderer.Frame f) {
        double y = box.getY() - f.scrollY();
        // The box is shifted by its own frame's scrollY, while the region is already in picture
        // coordinates.
        return box.getX() >= region.getMinX() && box.getMaxX() <= region.getMaxX()
                && y >= region.getMinY() && y + box.getHeight() <= region.getMaxY();
    }

    private static int[] pixels(BufferedImage img) {
        // The image must be backed by an int buffer; reads and writes go straight to its pixels.
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }
}
