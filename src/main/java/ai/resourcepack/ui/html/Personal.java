package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.css.Declaration;
import ai.resourcepack.ui.html.css.Stylesheet;
import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks which elements of a page copy carry personal content (filled-in text or drawn
 * attributes), and decides whether a repaint made for one copy may be shared with another.
 */
public final class Personal {

    private Personal() {}

    /** Attributes that are not drawn unless a stylesheet selects on them. */
    private static final Set<String> UNDRAWN = Set.of(
            "href", "title", "target", "rel", "download", "hreflang", "ping", "referrerpolicy", "name", "for");

    /** How far personal ink may reach beyond its box, as a fraction of the font size. */
    private static final double OVERHANG = 0.35;

    /** Extra margin added around a repaint zone. */
    private static final double SLACK = 4.0;

    /** A copy of a page, with a positional index of its elements in document order. */
    public static final class Copy {

        public final Document                doc;

        public final Page page;

        public final String template;

        private final Element[]               order;

        private final Map<Element, Integer>   index;

        private final Set<Element>            personal;

        private WeakReference<HtmlRenderer.Frame>      measured;

        private List<Rectangle2D>             ink;

        private Copy(Document doc, Page page, String template, Element[] order, Map<Element, Integer> index, Set<Element> personal) {
            this.doc = doc; this.page = page; this.template = template;
            this.order = order; this.index = index; this.personal = personal;
        }

        /** Elements whose drawing depends on personal content. */
        public Set<Element> personal() { return Collections.unmodifiableSet(personal); }

        /**
         * Gives -1 for an element that is not part of this copy.
         */
        int indexOf(Element e) { Integer i = index.get(e); return i == null ? -1 : i; }

        /** The element of this copy at the position {@code e} has in {@code from}, or null. */
        Element counterpart(Element e, Copy from) {
            int i = from.indexOf(e);
            // Copies may differ in element count, so a position past this copy's end yields null.
            return i < 0 || i >= order.length ? null : order[i];
        }

        /** Positions of the given elements, or null if one of them is not in this copy. */
        private List<Integer> indices(List<Element> key) {
            // An empty key gives an empty list, not null, so it still counts as present.
            if (key.isEmpty()) return List.of();
            Integer[] out = new Integer[key.size()];
            for (int i = 0; i < out.length; i++) {
                Integer n = index.get(key.get(i));
                if (n == null) return null;
                out[i] = n;
            }
            return List.of(out);
        }

        /** Measures the personal ink of the given frame, cached per frame. */
        private synchronized void measure(HtmlRenderer.Frame f) {
            // The cache is keyed on frame identity and held weakly, so a frame that is no longer
            // used is not kept alive.
            if (measured != null && measured.get() == f) return;
            ink = Personal.ink(f, personal);
            measured = new WeakReference<>(f);
        }
    }

    /**
     * The map holds the Copy weakly because Copy refers strongly to its document, and a strongly
     * held value would keep the weak key alive.
     */
    private static final Map<Document, WeakReference<Copy>> COPIES = Collections.synchronizedMap(new WeakHashMap<>());

    /** Attribute names each page's stylesheet reads, or null if any attr() is used. */
    private static final Map<Page, Set<String>> READ = Collections.synchronizedMap(new WeakHashMap<>());

    /** Returns the copy registered for the document, creating and registering it if there is none. */
    public static Copy of(Document doc, Page page, String template, Set<Element> text, Map<Element, List<String>> attrs) {
        // When a copy is already registered, the text and attrs given here are ignored.
        Copy known = copy(doc);
        if (known != null) return known;

        Element[] order = doc.getAllElements().toArray(new Element[0]);
        // Elements are keyed by identity, and positions follow document order, so copies with the
        // same structure line up index by index.
        Map<Element, Integer> index = new IdentityHashMap<>(order.length * 2);
        for (int i = 0; i < order.length; i++) index.put(order[i], i);
        Set<Element> personal = Collections.newSetFromMap(new IdentityHashMap<>());
        personal.addAll(text);

        // Computed once per page; a null result means a declaration uses attr(), and every
        // attribute is then treated as drawn.
        Set<String> read = READ.computeIfAbsent(page, Personal::attributesRead);
        for (Map.Entry<Element, List<String>> e : attrs.entrySet())
            for (String name : e.getValue())
                if (drawn(name, read)) {
                    personal.add(e.getKey());
                    // A single drawn attribute is enough to make the element personal.
                    break;
                }

        Copy c = new Copy(doc, page, template, order, index, personal);
        COPIES.put(doc, new WeakReference<>(c));
        return c;
    }

    public static Copy copy(Document doc) {
        WeakReference<Copy> c = doc == null ? null : COPIES.get(doc);
        return c == null ? null : c.get();
    }

    /** Whether a filled-in attribute can change what is drawn. */
    private static boolean drawn(String attr, Set<String> read) {
        // Lower-cased to match the names collected by attributesRead.
        String name = attr.toLowerCase(Locale.ROOT);
        if (read == null || read.contains(name))
            return true;
        // data-, aria- and ui: attributes and the UNDRAWN names count as drawn only when a
        // selector reads them.
        return !name.startsWith("data-") && !name.startsWith("aria-") && !name.startsWith("ui:") && !UNDRAWN.contains(name);
    }

    /** Lower-cased attribute names the page's selectors refer to, or null if a declaration uses attr(). */
    private static Set<String> attributesRead(Page page) {
        Set<String> out = new HashSet<>();
        for (Stylesheet.Rule r : page.styles.rules()) {
            r.selector().attributes(out);
            for (Declaration d : r.declarations())
                if (d.value() != null && d.value().toLowerCase(Locale.ROOT).contains("attr("))
                    return null;
        }
        Set<String> lower = new HashSet<>();
        for (String s : out) lower.add(s.toLowerCase(Locale.ROOT));
        return lower;
    }

    /** Identifies a frame state by element positions rather than element identity. */
    public record Key(Page page, String template, int width, int height, double scale, double scroll,
                       List<Integer> drawnHover, List<Integer> drawnPress,
                       List<Integer> hoverKey, List<Integer> pressKey) { }

    /** The key for the frame, or null if the frame is not of this copy or an element is not in it. */
    public static Key key(Copy c, HtmlRenderer.Frame before, List<Element> drawnHover, List<Element> drawnPress,
                           List<Element> hoverKey, List<Element> pressKey)
    {
        // Identity checks: the frame must belong to this copy's own document and page.
        if (before.document() != c.doc || before.page() != c.page) return null;
        List<Integer> dh = c.indices(drawnHover), dp = c.indices(drawnPress);
        List<Integer> hk = c.indices(hoverKey),   pk = c.indices(pressKey);
        if (dh == null || dp == null || hk == null || pk == null) return null;
        return new Key(c.page, c.template, before.image().getWidth(), before.image().getHeight(),
                before.scale(), before.scrollY(), dh, dp, hk, pk);
    }

    /** Whether the repaint's zone stays clear of all personal ink of the frame. */
    public static boolean clear(Copy c, HtmlRenderer.Frame before, Repaint.Prepared p) {
        // Without a paint area the zone cannot be bounded, so the repaint is not treated as clear.
        if (p.paint() == null) return false;
        c.measure(before);
        List<Rectangle2D> ink;
        // Reads ink under the same lock that measure writes it with.
        synchronized (c) {
            ink = c.ink;
        }
        Rectangle2D near = zone(p, before);
        for (Rectangle2D r : ink)
            if (r.intersects(near)) return false;
        return true;
    }

    /** The area in page coordinates a repaint may affect, grown by paint margin, blur reach and slack. */
    static Rectangle2D zone(Repaint.Prepared p, HtmlRenderer.Frame before) {
        Rectangle at = p.at();
        double s = before.scale();
        Rectangle2D c = p.changed(), pt = p.paint();
        // The margin is the widest side by which the paint rectangle exceeds the changed one, and
        // never negative: changed 10..20 with paint 6..22 gives 4.
        double margin = Math.max(0, Math.max(Math.max(c.getMinX() - pt.getMinX(), pt.getMaxX() - c.getMaxX()),
                Math.max(c.getMinY() - pt.getMinY(), pt.getMaxY() - c.getMaxY())));
        double blur = 2 * (Painter.blurReach(before.styles().values(), s) + 3) / s;
        for (Style st : before.styles().values())
            if (st != null) blur = Math.max(blur, Repaint.blurReach(st, s));
        double r = margin + blur + SLACK;

        // Divides the rectangle by the scale and shifts it by the scroll into page coordinates:
        // at.y 100 at scale 2 with scroll 300 starts at 350 - r.
        return new Rectangle2D.Double(at.x / s - r, at.y / s + before.scrollY() - r,
                at.width / s + 2 * r, at.height / s + 2 * r);
    }

    /** Carries a repaint made for one copy over to another, or null if it cannot be shared. */
    public static Repaint.Prepared translate(Repaint.Prepared p, Copy from, Copy to, HtmlRenderer.Frame toBefore) {
        // A repaint needs no translation for the copy it was made for.
        if (from == to) return p;
        HtmlRenderer.Frame f = p.frame(), was = p.origin();
        if (was == null || f.document() != from.doc || was.document() != from.doc ||
                toBefore.document() != to.doc || from.order.length != to.order.length || from.page != to.page)
            return null;
        // Matching scroll, scale and viewport keep the zone at the same page position in both
        // copies.
        if (was.scrollY() != toBefore.scrollY() || was.scale() != toBefore.scale() ||
                was.viewportWidth() != toBefore.viewportWidth() || was.viewportHeight() != toBefore.viewportHeight())
            return null;

        Rectangle2D zone = zone(p, was);
        boolean[] near = new boolean[to.order.length];
        // An element counts as near if it is in reach in any of the three frames; marks are only
        // ever set, and one array serves both copies because their element counts are equal.
        markNear(was, from, zone, near);
        markNear(toBefore, to, zone, near);
        markNear(f, from, zone, near);
        /* Both copies must have drawn the same hits around the zone */
        if (!sameNear(was, from, toBefore, to, near)) return null;

        /* No personal element may be near the zone in either copy */
        for (Element e : to.personal) if (near[to.indexOf(e)]) return null;
        for (Element e : from.personal) if (near[from.indexOf(e)]) return null;

        /* Hits away from the zone come from the target copy's own frame */
        Map<Element, List<Painter.Hit>> own = new IdentityHashMap<>();
        for (Painter.Hit h : toBefore.hits())
            if (!near[to.indexOf(h.element())])
                own.computeIfAbsent(h.element(), k -> new ArrayList<>()).add(h);

        List<Painter.Hit> hits = new ArrayList<>(toBefore.hits().size() + 8);
        Set<Element> placed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Hit order follows the repainted frame; the target's own hits for an element away from
        // the zone are inserted where that element first appears.
        for (Painter.Hit h : f.hits()) {
            int i = from.indexOf(h.element());
            if (i < 0) return null;
            Element e = to.order[i];
            if (near[i]) hits.add(new Painter.Hit(h.shape(), h.clip(), e, h.pointer()));
            else if (placed.add(e)) {
                List<Painter.Hit> mine = own.get(e);
                if (mine == null) return null;
                hits.addAll(mine);
            }
        }
        // Every element with hits of its own in the target must have been placed, or hits would be
        // lost.
        if (!placed.containsAll(own.keySet())) return null;

        /* Styles near the zone come from the repainted frame, the rest from the target copy */
        Map<Element, Style> styles = new IdentityHashMap<>(toBefore.styles().size() * 2);
        // Starts from all of the target's styles, then overrides only those near the zone.
        for (Map.Entry<Element, Style> s : toBefore.styles().entrySet()) styles.put(s.getKey(), s.getValue());
        for (Map.Entry<Element, Style> s : f.styles().entrySet()) {
            int i = from.indexOf(s.getKey());
            if (i < 0) return null;
            if (near[i]) styles.put(to.order[i], s.getValue());
        }

        // Page height comes from the target copy, and the other geometry from the repainted frame.
        return p.with(new HtmlRenderer.Frame(null, f.scale(), f.viewportWidth(), f.viewportHeight(),
                toBefore.pageHeight(), f.scrollY(), hits, styles, to.doc, to.page));
    }

    public static Repaint.Prepared share(Repaint.Prepared p, HtmlRenderer.Frame before) {
        return p.over(before, copy(before.document()));
    }

    /** Marks the elements whose hits, grown by their paint reach, overlap the zone. */
    private static void markNear(HtmlRenderer.Frame f, Copy c, Rectangle2D zone, boolean[] near) {
        Map<Element, Double> reach = new IdentityHashMap<>();
        for (Painter.Hit h : f.hits()) {
            int i = c.indexOf(h.element());
            if (i < 0 || near[i]) continue;
            // Reach is computed once per element, and one pixel is added beyond what it paints
            // outside.
            double r = reach.computeIfAbsent(h.element(), e -> Repaint.paintsOutside(f.style(e), f.scale()) + 1).doubleValue();
            Rectangle2D b = h.shape().getBounds2D();
            // Strict comparisons, so a hit that merely touches the zone's edge does not count as
            // near.
            if (b.getMaxX() + r > zone.getMinX() && b.getMinX() - r < zone.getMaxX()
             && b.getMaxY() + r > zone.getMinY() && b.getMinY() - r < zone.getMaxY())
                near[i] = true;
        }
    }

    /** Whether the near hits of both frames match in order, element position, pointer, bounds and clip. */
    private static boolean sameNear(HtmlRenderer.Frame a, Copy ca, HtmlRenderer.Frame b, Copy cb, boolean[] near) {
        List<Painter.Hit> x = nearHits(a, ca, near), y = nearHits(b, cb, near);
        if (x.size() != y.size()) return false;
        for (int i = 0; i < x.size(); i++) {
            Painter.Hit p = x.get(i), q = y.get(i);
            if (ca.indexOf(p.element()) != cb.indexOf(q.element()) || p.pointer() != q.pointer()) return false;
            if (!p.shape().getBounds2D().equals(q.shape().getBounds2D())) return false;
            if (p.clip() == null ? q.clip() != null
                    : q.clip() == null || !p.clip().getBounds2D().equals(q.clip().getBounds2D())) return false;
        }
        return true;
    }

    private static List<Painter.Hit> nearHits(HtmlRenderer.Frame f, Copy c, boolean[] near) {
        List<Painter.Hit> out = new ArrayList<>();
        for (Painter.Hit h : f.hits()) { int i = c.indexOf(h.element()); if (i >= 0 && near[i]) out.add(h); }
        return out;
    }

    /** Maps a frame of one copy onto the elements of another, or null if that is not possible. */
    public static HtmlRenderer.Frame retarget(HtmlRenderer.Frame f, Copy from, Copy to) {
        // The image is kept as is; only hits and styles are moved over to the other copy's
        // elements by position.
        if (f.document() != from.doc || from.order.length != to.order.length || from.page != to.page) return null;

        List<Painter.Hit> hits = new ArrayList<>(f.hits().size());
        for (Painter.Hit h : f.hits()) {
            Element e = to.counterpart(h.element(), from);
            if (e == null) return null;
            hits.add(new Painter.Hit(h.shape(), h.clip(), e, h.pointer()));
        }

        Map<Element, Style> styles = new IdentityHashMap<>(f.styles().size() * 2);
        for (Map.Entry<Element, Style> s : f.styles().entrySet()) {
            Element e = to.counterpart(s.getKey(), from);
            if (e == null) return null;
            styles.put(e, s.getValue());
        }

        return new HtmlRenderer.Frame(f.image(), f.scale(), f.viewportWidth(), f.viewportHeight(),
                f.pageHeight(), f.scrollY(), hits, styles, to.doc, to.page);
    }

    /** The bounds of every hit of a personal element, grown by how far its paint may reach. */
    static List<Rectangle2D> ink(HtmlRenderer.Frame f, Set<Element> personal) {
        List<Rectangle2D> out = new ArrayList<>();
        if (personal.isEmpty()) return out;

        Map<Element, Double> reach = new IdentityHashMap<>();
        for (Painter.Hit hit : f.hits()) {
            Element e = hit.element();
            if (!personal.contains(e)) continue;

            Double r = reach.get(e);
            if (r == null) {
                Style s = f.style(e);
                // Without a style a fixed 16 is allowed; otherwise 0.35 of the font size, so a
                // 20-pixel font allows 7 plus what it paints outside, plus 1.
                double grow = Repaint.paintsOutside(s, f.scale()) + (s == null ? 16 : OVERHANG * s.fontSize) + 1;
                /* Ancestors' effects can carry the element's paint further out */
                for (Element a = e.parent(); a != null; a = a.parent()) {
                    Style as = f.style(a);
                    // The reaches of all styled ancestors add up, up to the root.
                    if (as != null) grow += Repaint.paintsOutside(as, f.scale());
                }
                // Cached, so later hits of the same element reuse this reach.
                reach.put(e, r = grow);
            }

            Rectangle2D b = hit.shape().getBounds2D();
            out.add(new Rectangle2D.Double(b.getX() - r, b.getY() - r, b.getWidth() + 2 * r, b.getHeight() + 2 * r));
        }
        return out;
    }
}
