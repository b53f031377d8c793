package ai.resourcepack.ui.html;

import ai.resourcepack.ui.framework.api.Cpu;
import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.layout.BoxBuilder;
import ai.resourcepack.ui.html.layout.Layout;
import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.html.paint.PixelPool;
import ai.resourcepack.ui.html.style.Motion;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.html.style.Styler;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One entry point: style → lay out → paint, in a single call. A render timeout of
 * {@code <= 0} disables the time budget.
 */
public final class HtmlRenderer {

    public static final long DEFAULT_TIMEOUT_MS = 2000;

    private HtmlRenderer() {}

    /**
     * A painted frame: the image, plus what {@link #elementAt} needs to answer pointer
     * queries against it — the hit records collected while painting, front-most last.
     */
    public record Frame(BufferedImage image, double scale, double viewportWidth, double viewportHeight,
                        double pageHeight, double scrollY, List<Painter.Hit> hits,
                        Map<Element, Style> styles, Document document, Page page) {
        /**
         * Front-most element with pointer events enabled under the point, against this
         * frame's own paint.
         */
        public Element elementAt(double x, double y) {
            Point2D p = new Point2D.Double(x, y + scrollY);
            for (int i = hits.size() - 1; i >= 0; i--) {
                Painter.Hit h = hits.get(i);
                if (h.pointer() && (h.clip() == null || h.clip().contains(p)) && h.shape().contains(p)) {
                    return h.element();
                }
            }
            return null;
        }

        /**
         * Computed style of {@code e}, for the pointer state this frame was laid out under.
         */
        public Style style(Element e) {
            return e == null ? null : styles.get(e);
        }

        /**
         * How far this document scrolls: the page height below the viewport.
         */
        public double maxScroll() {
            return Math.max(0, pageHeight - viewportHeight);
        }

        /**
         * Bounds of an element's first painted hit shape, or null when it was not painted.
         */
        public Rectangle2D boundsOf(Element e) {
            for (Painter.Hit h : hits) {
                if (h.element() == e) {
                    return h.shape().getBounds2D();
                }
            }
            return null;
        }

        public double topOf(Element e) {
            for (Painter.Hit h : hits) {
                if (h.element() == e) {
                    return h.shape().getBounds2D().getY();
                }
            }
            return Double.NaN;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  State: the single source of truth for interactive styling          */
    /* ------------------------------------------------------------------ */


    /**
     * The interaction state: the hovered and pressed elements with their ancestor chains.
     */
    public static Selector.State state(Element hovered, Element pressed) {
        return new Selector.State(chain(hovered), chain(pressed));
    }

    private static Set<Element> chain(Element e) {
        if (e == null) {
            return Set.of();
        }
        Set<Element> out = new HashSet<>();
        for (Element p = e; p != null; p = p.parent()) {
            out.add(p);
        }
        return out;
    }

    /* ------------------------------------------------------------------ */
    /*  Rendering                                                          */
    /* ------------------------------------------------------------------ */

    /**
     * Style → layout → paint a {@code width}×{@code height} frame of the page's own document
     * under {@code state}. {@code scale} is the supersample factor.
     */
    public static Frame render(Page page, int width, int height, double scale, double scrollY,
                               Selector.State state) {
        return render(page, page.document, width, height, scale, scrollY, state);
    }

    /**
     * Render a specific {@code document} against the page's styles, images and fonts.
     */
    public static Frame render(Page page, Document document, int width, int height, double scale,
                               double scrollY, Selector.State state) {
        return render(page, document, width, height, scale, scrollY, state, null, null,
                DEFAULT_TIMEOUT_MS);
    }

    /**
     * A full frame painted into {@code into}, which must be an int premultiplied image of the
     * frame's pixel dimensions; its previous contents are cleared or overwritten.
     */
    public static Frame render(Page page, Document document, BufferedImage into, double scale,
                               double scrollY, Selector.State state, long timeoutMs) {
        if (into.getType() != BufferedImage.TYPE_INT_ARGB_PRE) {
            throw new IllegalArgumentException("Not a premultiplied int image");
        }
        RenderBudget budget = RenderBudget.of(timeoutMs);
        int width = into.getWidth(), height = into.getHeight();
        double vw = width / scale, vh = height / scale;
        Laid laid = lay(page, document, vw, vh, state, budget);
        scrollY = Math.max(0, Math.min(scrollY, laid.pageHeight - height / scale));
        return paint(page, laid, into, true, scale, vw, vh, scrollY, true, null, document, budget);
    }

    /**
     * As {@link #render}, painting into {@code base} when given. With a {@code base} and a
     * {@code clip}, only that rect is repainted and copied in, keeping the rest of the image
     * as passed.
     */
    public static Frame render(Page page, Document document, int width, int height, double scale,
                               double scrollY, Selector.State state, BufferedImage base,
                               Rectangle2D clip, long timeoutMs) {
        return render(page, document, width, height, scale, scrollY, state, base, clip, clip, timeoutMs);
    }

    /**
     * As above, repainting {@code clip} but copying only {@code keep} into {@code base}.
     */
    public static Frame render(Page page, Document document, int width, int height, double scale,
                               double scrollY, Selector.State state, BufferedImage base,
                               Rectangle2D clip, Rectangle2D keep, long timeoutMs) {
        return render(page, document, width, height, scale, scrollY, state, base, clip, keep,
                RenderBudget.of(timeoutMs));
    }

    /**
     * The render pipeline proper: style → layout → paint a {@code width}×{@code height} frame
     * under the given {@code budget}. Every public render is this with a fresh budget watching
     * an optional timeout.
     */
    static Frame render(Page page, Document document, int width, int height, double scale,
                        double scrollY, Selector.State state, BufferedImage base,
                        Rectangle2D clip, Rectangle2D keep, RenderBudget budget) {
        double vw = width / scale, vh = height / scale;
        int rows = base != null ? base.getHeight() : height;
        Laid laid = lay(page, document, vw, vh, state, budget);
        scrollY = Math.max(0, Math.min(scrollY, laid.pageHeight - rows / scale));
        BufferedImage img = base != null ? base : new BufferedImage(width, rows, BufferedImage.TYPE_INT_ARGB_PRE);
        if (base != null && clip != null) {
            List<Painter.Hit> hits = paintPart(page, laid.root, img, clip, keep != null ? keep : clip, scale, vw, vh, scrollY, budget);
            return new Frame(img, scale, vw, vh, laid.pageHeight, scrollY, hits, new IdentityHashMap<>(laid.styler.styles), document, page);
        }
        return paint(page, laid, img, false, scale, vw, vh, scrollY, base == null && clip == null, clip, document, budget);
    }

    /**
     * A styled and laid-out page together with a frame over {@code base}: the layout half of
     * {@link #render}, so later repaints can go through {@link #paintOver} without styling or
     * laying out again.
     */
    record Over(Laid laid, Frame frame) {}

    static Over layOver(Page page, Document document, int width, int height, double scale,
                        double scrollY, Selector.State state, BufferedImage base, RenderBudget budget) {
        double vw = width / scale, vh = height / scale;
        Laid laid = lay(page, document, vw, vh, state, budget);
        scrollY = Math.max(0, Math.min(scrollY, laid.pageHeight - base.getHeight() / scale));
        Rectangle2D none = new Rectangle2D.Double();
        List<Painter.Hit> hits = paintPart(page, laid.root, base, none, none, scale, vw,
                vh, scrollY, budget);
        return new Over(laid, new Frame(base, scale, vw, vh, laid.pageHeight, scrollY,
                hits, new IdentityHashMap<>(laid.styler.styles), document, page));
    }

    /**
     * Repaint {@code clip} of an {@link Over}'s frame from its laid-out tree, copying only
     * {@code keep} into the frame's image.
     */
    static Frame paintOver(Over over, Rectangle2D clip, Rectangle2D keep, RenderBudget budget) {
        Frame f = over.frame;
        List<Painter.Hit> hits = paintPart(f.page, over.laid.root, f.image, clip, keep,
                f.scale, f.viewportWidth, f.viewportHeight, f.scrollY, budget);
        return new Frame(f.image, f.scale, f.viewportWidth, f.viewportHeight,
                f.pageHeight, f.scrollY, hits, f.styles, f.document, f.page);
    }

    /**
     * Paints one rectangular part of an already laid-out tree — the partial sibling of
     * {@link #paint}.
     *
     * {@code clip} (page coordinates) selects the rows and columns painted into a pooled
     * scratch image; {@code keep} (intersected with {@code clip}) is what is copied from it
     * into {@code img}. An empty clip paints nothing and only collects the hits.
     */
    private static List<Painter.Hit> paintPart(Page page, Box root, BufferedImage img,
                                               Rectangle2D clip, Rectangle2D keep, double scale,
                                               double vw, double vh, double scroll, RenderBudget budget) {
        int width = img.getWidth(), rows = img.getHeight();
        int y0 = Math.max(0, (int) Math.floor(clip.getY() * scale));
        int y1 = Math.min(rows, (int) Math.ceil(clip.getMaxY() * scale));
        int x0 = Math.max(0, (int) Math.floor(clip.getX() * scale));
        int x1 = Math.min(width, (int) Math.ceil(clip.getMaxX() * scale));
        if (x1 <= x0 || y1 <= y0) {
            Graphics2D g = img.createGraphics();
            g.scale(scale, scale);
            g.clip(new Rectangle2D.Double());
            Painter painter = new Painter(page.shaper, page, vw, vh, scroll, budget)
                    .origin(0, row(scroll, scale));
            try {
                painter.paint(g, root, img, scale);
            } finally {
                g.dispose();
            }
            return painter.hits;
        }
        BufferedImage part = PixelPool.uncleared(x1, y1 - y0, BufferedImage.TYPE_INT_ARGB_PRE);
        try {
            Graphics2D g = part.createGraphics();
            g.translate(0, -y0);
            g.scale(scale, scale);
            Painter painter = new Painter(page.shaper, page, vw, vh, scroll, budget)
                    .origin(0, row(scroll, scale) + y0);
            painter.keeping(new Rectangle(x0, 0, x1 - x0, y1 - y0));
            int kx0 = Math.max(x0, (int) Math.floor(keep.getX() * scale));
            int ky0 = Math.max(y0, (int) Math.floor(keep.getY() * scale));
            int kx1 = Math.min(x1, (int) Math.ceil(keep.getMaxX() * scale));
            int ky1 = Math.min(y1, (int) Math.ceil(keep.getMaxY() * scale));
            if (kx1 > kx0 && ky1 > ky0) {
                painter.kept(new Rectangle(kx0, ky0 - y0, kx1 - kx0, ky1 - ky0));
            }
            try {
                painter.paint(g, root, part, scale);
            } finally {
                g.dispose();
            }
            int[] from = ((DataBufferInt) part.getRaster().getDataBuffer()).getData();
            int[] to = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
            for (int y = ky0; y < ky1; y++) {
                System.arraycopy(from, (y - y0) * x1 + kx0, to, y * width + kx0, kx1 - kx0);
            }
            return painter.hits;
        } finally {
            PixelPool.give(part);
        }
    }

    /**
     * A strip of up to {@code maxRows} rows positioned around the viewport, with most of the
     * spare rows on the side of travel.
     *
     * @param down direction of travel: downward puts three quarters of the spare rows below
     *     the viewport, upward three quarters above it
     */
    public static Frame renderStrip(Page page, Document document, int width, int height,
                                    double scale, double scrollY, boolean down,
                                    int maxRows, Selector.State state, long timeoutMs) {
        return renderStrip(page, document, width, height, scale, scrollY, down, maxRows, state, timeoutMs, null);
    }

    /**
     * As {@link #renderStrip}, painting into {@code reuse} when it matches the strip's
     * dimensions and type instead of allocating a new image.
     */
    public static Frame renderStrip(Page page, Document document, int width, int height,
                                    double scale, double scrollY, boolean down,
                                    int maxRows, Selector.State state, long timeoutMs, BufferedImage reuse) {
        RenderBudget budget = RenderBudget.of(timeoutMs);
        double vw = width / scale, vh = height / scale;
        Laid laid = lay(page, document, vw, vh, state, budget);
        int pageRows = Math.max(height, (int) Math.floor(laid.pageHeight * scale + 1e-6));
        int rows = Math.max(height, Math.min(maxRows, pageRows));
        int spare = rows - height;
        int behind = down ? spare / 4 : spare - spare / 4;
        int topRow = Math.max(0, Math.min(pageRows - rows, (int) Math.round(scrollY * scale) - behind));
        boolean fits = reuse != null && reuse.getWidth() == width && reuse.getHeight() == rows
                && reuse.getType() == BufferedImage.TYPE_INT_ARGB_PRE;
        BufferedImage img = fits ? reuse : new BufferedImage(width, rows, BufferedImage.TYPE_INT_ARGB_PRE);
        return paint(page, laid, img, fits, scale, vw, vh, topRow / scale, true, null, document, budget);
    }

    /**
     * Everything needed to paint without laying out again: the styler with its styles and the
     * laid-out box tree. A later render of the same {@code html} and {@code page} with the same
     * viewport may {@link #restyled restyle} this instead of rebuilding it.
     */
    private record Laid(Styler styler, Box root, double pageHeight, Element html, Page page, double vw, double vh) {}

    private static final AtomicLong LAID_OUT = new AtomicLong();
    private static final AtomicLong LAID_AGAIN = new AtomicLong();

    /**
     * Lifetime layout counters {@code {full, restyled}} — full layouts vs restyle-only
     * re-layouts that kept the boxes.
     */
    public static long[] layouts() {
        return new long[]{LAID_OUT.get(), LAID_AGAIN.get()};
    }

    private static Laid lay(Page page, Document document, double vw, double vh,
                            Selector.State state, RenderBudget budget) {
        Element html = document.selectFirst("html");
        if (html == null) {
            html = document;
        }
        // The previous layout rides the current motion, if any, so it can be reused.
        Motion motion = Motion.current();
        Object kept = motion == null ? null : motion.takeLayout();
        Laid last = kept instanceof Laid l
                && l.html == html && l.page == page && l.vw == vw && l.vh == vh
                && !page.schemed() ? l : null;
        Styler styler = new Styler(Page.UA, page.styles, vw, vh, state, page.uri, budget);
        if (page.animatedPictures()) {
            styler.showing(page);
        }
        styler.run(html);
        Laid laid;
        if (last != null && restyled(last, styler)) {
            // The box tree survives with its geometry; only the styles were swapped in.
            laid = new Laid(styler, last.root, last.pageHeight, html, page, vw, vh);
            LAID_AGAIN.incrementAndGet();
        } else {
            Box root = new BoxBuilder(styler, page, page.uri).build(html);
            double pageHeight = new Layout(page.shaper, vw, vh, budget).run(root);
            laid = new Laid(styler, root, pageHeight, html, page, vw, vh);
            LAID_OUT.incrementAndGet();

        }
        if (motion != null) {
            motion.keepLayout(laid);
        }
        return laid;
    }

    /**
     * True when {@code now} styles every element like {@code last} except for pairs that
     * differ in nothing layout reads; the box tree of {@code last} is then kept and its styles
     * replaced by the new ones.
     */
    private static boolean restyled(Laid last, Styler now) {
        Map<Style, Style> to = new IdentityHashMap<>();
        Set<Style> same = Collections.newSetFromMap(new IdentityHashMap<>());
        Styler was = last.styler;
        if (restyles(was.styles, now.styles, to, same)
                && restyles(was.before, now.before, to, same)
                && restyles(was.after, now.after, to, same)
                && restyles(was.placeholder, now.placeholder, to, same)
                && restyles(was.marker, now.marker, to, same)) {
            if (to.isEmpty()) {
                return true; // identical resolution
            }
            // A style kept by one element but replaced for another can't be swapped safely.
            for (Style s : same) {
                if (to.containsKey(s)) {
                    return false;
                }
            }
            if (!boxesKept(last.root, to, now.styles)) {
                return false;
            }
            restyle(last.root, to);
            return true;
        }
        return false;
    }

    private static boolean restyles(Map<Element, Style> was, Map<Element, Style> now,
                                    Map<Style, Style> to, Set<Style> same) {
        if (was.size() != now.size()) {
            return false;
        }
        for (Map.Entry<Element, Style> e : now.entrySet()) {
            Style o = was.get(e.getKey());
            Style n = e.getValue();
            if (o == n) {
                same.add(o);
            } else if (Style.sameLayout(o, n)) {
                Style prior = to.putIfAbsent(o, n);
                if (prior != null && prior != n) {
                    return false; // one old style, two outcomes: re-lay
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * The kept boxes still mirror their elements: svg payloads re-serialize to what the box
     * draws, and transforms don't flip between none and some on boxes with absolutely or
     * fixed positioned descendants.
     */
    private static boolean boxesKept(Box b, Map<Style, Style> to, Map<Element, Style> now) {
        if (b.svgSource != null && !b.svgSource.equals(BoxBuilder.svgMarkup(b.element, now))) {
            return false;
        }
        Style n = to.get(b.style);
        if (n != null && n.transform.equals("none") != b.style.transform.equals("none")
                && placesAny(b)) {
            return false;
        }
        for (Box c : b.children) {
            if (!boxesKept(c, to, now)) {
                return false;
            }
        }
        return true;
    }

    private static boolean placesAny(Box b) {
        for (Box c : b.children) {
            if (c.style.position.equals("absolute") || c.style.position.equals("fixed") || placesAny(c)) {
                return true;
            }
        }
        return false;
    }

    private static void restyle(Box b, Map<Style, Style> to) {
        b.style = to.getOrDefault(b.style, b.style);
        if (b.markerStyle != null) {
            b.markerStyle = to.getOrDefault(b.markerStyle, b.markerStyle);
        }
        if (b.lines != null) {
            for (Box.Line line : b.lines) {
                for (Box.Item it : line.items) {
                    if (it.style != null) {
                        it.style = to.getOrDefault(it.style, it.style);
                    }
                }
            }
        }
        for (Box c : b.children) {
            restyle(c, to);
        }
    }

    private static Frame paint(Page page, Laid laid, BufferedImage img, boolean reused, double scale,
                               double vw, double vh, double scroll, boolean whole, Rectangle2D clip,
                               Document document, RenderBudget budget) {
        int painting = whole ? PAINTING.incrementAndGet() : 0;
        List<Painter.Hit> hits;
        try {
            // Whole-page frames may paint in horizontal bands in parallel; other frames paint
            // on the calling thread.
            int reach = whole ? Painter.blurReach(laid.styler.styles.values(), scale) : 0;
            int bands = whole ? Math.max(1, bandsFor(img.getHeight(), painting)) : 1;
            if (bands <= 1 && reach <= 0) {
                if (reused) {
                    // A reused image still carries the previous frame's pixels.
                    Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
                }
                Graphics2D g = img.createGraphics();
                g.scale(scale, scale);
                if (clip != null) {
                    g.clip(clip);
                }
                Painter painter = new Painter(page.shaper, page, vw, vh, scroll, budget)
                        .origin(0, row(scroll, scale));
                painter.paint(g, laid.root, img, scale);
                g.dispose();
                hits = painter.hits;
            } else {
                // Every band row is copied out, so no clearing of a reused image is needed.
                hits = paintBands(page, laid.root, img, bands, reach, scale, vw, vh, scroll,
                        laid.pageHeight, budget);
            }
        } finally {
            if (whole) {
                PAINTING.decrementAndGet();
            }
        }
        return new Frame(img, scale, vw, vh, laid.pageHeight, scroll, hits, new IdentityHashMap<>(laid.styler.styles), document, page);
    }

    /**
     * Pixel row of the frame's top edge at this {@code scroll}: floor(scroll·scale). The
     * epsilon keeps a product that is exact in theory but falls just short in floating point
     * from dropping a row.
     */
    private static int row(double scroll, double scale) {
        return (int) Math.floor(scroll * scale + 1e-6);
    }

    /**
     * Band tunings: the most bands a frame splits into, and whether the band count adapts to
     * the number of frames painting at once.
     */
    static volatile int maxBands = 4;
    private static final int MIN_BAND_ROWS = 192;
    static volatile boolean adaptiveBands = true;

    /**
     * Whole-page frames currently painting: the adaptation shares the machine's threads across
     * concurrent frames.
     */
    private static final AtomicInteger PAINTING = new AtomicInteger();

    static int painting() {
        return PAINTING.get();
    }

    /**
     * Band count for a frame of this height, given how many frames are painting alongside.
     */
    private static int bandsFor(int height, int painting) {
        int bands = Math.min(maxBands, height / MIN_BAND_ROWS);
        if (adaptiveBands && bands > 1) {
            return Math.max(1, Math.min(bands, Cpu.threads() / painting));
        }
        return bands;
    }

    /**
     * Renders {@code bands} disjoint row slices of the page into {@code img}, one task each.
     * A band paints its rows plus twice the blur reach above and below, so blurs near the seam
     * read the same pixels as a single paint; only its own rows are copied out. The hits of
     * the first band are returned.
     */
    private static List<Painter.Hit> paintBands(Page page, Box root, BufferedImage img, int bands, int reach,
                                                double scale, double vw, double vh, double scroll,
                                                double pageHeight, RenderBudget budget) {
        int width = img.getWidth(), height = img.getHeight();
        int[] out = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int above = row(scroll, scale), below = Math.max(0, (int) Math.floor((pageHeight - scroll) * scale + 1e-6) - height);
        List<ForkJoinTask<List<Painter.Hit>>> tasks = new ArrayList<>(bands);
        Gate gate = new Gate();
        // Backdrop samplers read pixels outside a band's own rows, so bands then paint whole.
        boolean backdrops = Painter.backdrops(root);
        // Worker threads paint under the calling thread's motion.
        Motion motion = Motion.current();
        for (int b = 0; b < bands; b++) {
            int y0 = height * b / bands, y1 = height * (b + 1) / bands;
            int top = Math.max(-above, y0 - 2 * reach), bottom = Math.min(height + below, y1 + 2 * reach);
            boolean first = b == 0;
            ForkJoinTask<List<Painter.Hit>> task = ForkJoinTask.adapt(() -> {
                if (!gate.enter()) {
                    return null; // shutting down: this slice's pixels are never read
                }
                BufferedImage band = null;
                Motion was = Motion.current();
                if (was != motion) {
                    Motion.set(motion);
                }
                try {
                    band = PixelPool.uncleared(width, bottom - top, BufferedImage.TYPE_INT_ARGB_PRE);
                    Graphics2D g = band.createGraphics();
                    g.translate(0, -top);
                    g.scale(scale, scale);
                    Painter painter = new Painter(page.shaper, page, vw, vh, scroll, budget)
                            .origin(0, above + top);
                    if (!first) {
                        painter.withoutHits(); // only the first band's hits are used
                    }
                    // Without backdrop samplers only this band's own rows need painting.
                    if (!backdrops) {
                        painter.keeping(new Rectangle(0, y0 - top, width, y1 - y0));
                    }
                    try {
                        painter.paint(g, root, band, scale);
                    } finally {
                        g.dispose();
                    }
                    System.arraycopy(((DataBufferInt) band.getRaster().getDataBuffer()).getData(),
                            (y0 - top) * width, out, y0 * width, (y1 - y0) * width);
                    return painter.hits;
                } finally {
                    if (was != motion) {
                        if (was == null) {
                            Motion.clear();
                        } else {
                            Motion.set(was);
                        }
                    }
                    PixelPool.give(band);
                    gate.leave();
                }
            });
            tasks.add(bands > 1 ? Cpu.pool().submit(task) : task);
        }
        List<Painter.Hit> hits = null;
        try {
            for (ForkJoinTask<List<Painter.Hit>> t : tasks) {
                List<Painter.Hit> h = bands > 1 ? t.join() : t.invoke();
                if (hits == null) {
                    hits = h;
                }
            }
        } catch (RuntimeException | Error e) {
            // Other bands may still be painting: cancel the budget and the tasks, then wait
            // at the gate until no band is inside the page before rethrowing.
            budget.cancel();
            for (ForkJoinTask<List<Painter.Hit>> t : tasks) {
                t.cancel(false);
            }
            gate.shut();
            throw e;
        }
        return hits;
    }

    /**
     * Fences band tasks against shutdown: once {@link #shut} returns, no band is painting and
     * none will start.
     */
    private static final class Gate {
        private int painting;
        private boolean shut;

        synchronized boolean enter() {
            if (shut) {
                return false;
            }
            painting++;
            return true;
        }

        synchronized void leave() {
            if (--painting == 0) {
                notifyAll();
            }
        }

        synchronized void shut() {
            shut = true;
            boolean interrupted = false;
            while (painting > 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Keep waiting for the rest, and restore the interrupt for the caller.
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
