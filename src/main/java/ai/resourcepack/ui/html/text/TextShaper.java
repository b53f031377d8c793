package ai.resourcepack.ui.html.text;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Width query, draw and outline of a text run, per fallback-resolved segment. */
public final class TextShaper {

    private final Fonts fonts;

    /** Per-font width maps, each capped at 20000 entries. */
    private final Map<Font, Map<String, Double>> widths = new ConcurrentHashMap<>();

    /** Letter-spaced fonts derived from each font, keyed by the tracking in em. */
    private final Map<Font, Map<Float, Font>> tracked = new ConcurrentHashMap<>();

    /** Longest run that is measured, drawn or outlined in one go; longer runs are cut into pieces. */
    private static final int PIECE = 1024;

    public TextShaper(Fonts fonts) { this.fonts = fonts; }
    public Fonts fonts() { return fonts; }

    /** The font with its letter-spacing set, given in pixels. */
    public Font withSpacing(Font font, double letterSpacing) {
        // Zero spacing returns the font itself and adds nothing to the cache.
        if (letterSpacing == 0) return font;
        // TextAttribute.TRACKING is a multiple of the *em*, so a CSS-pixel length has to be
        // normalised against the size first — 2px under a 16px font is 0.125, not 2.0.
        float em = (float) (letterSpacing / font.getSize2D());
        return tracked.computeIfAbsent(font, f -> new ConcurrentHashMap<>())
                .computeIfAbsent(em, k -> font.deriveFont(Map.of(TextAttribute.TRACKING, k)));
    }

    /** A run split into maximal consecutive sub-runs sharing one resolved font. */
    public record Segment(String text, Font font) { }

    /** @param font the primary font; per-char fallback applies to characters it can't render. */
    public List<Segment> segments(String s, Font font) {
        // The fast path: one font covers the run when every character is displayable.
        // A hand code-point walk, so the scan allocates nothing.
        int bad = -1;
        for (int i = 0, cp; i < s.length(); i += Character.charCount(cp)) {
            cp = s.codePointAt(i);
            if (!Character.isWhitespace(cp) && !font.canDisplay(cp)) { bad = i; break; }
        }
        if (bad < 0) return List.of(new Segment(s, font));

        // Grow a string run and cut only on a font change. Whitespace always stays in the
        // primary font.
        List<Segment> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        Font curFont = font;
        for (int i = 0, cp; i < s.length(); i += Character.charCount(cp)) {
            cp = s.codePointAt(i);
            // When fallbackFor returns null, the primary font is used and the character stays in
            // its run.
            Font f = !Character.isWhitespace(cp) && !font.canDisplay(cp) ? fonts.fallbackFor(cp, font) : font;
            if (f == null) f = font;
            // A segment is emitted only on a font change with text pending, so no empty segment is
            // ever produced.
            if (f != curFont && !cur.isEmpty()) {
                out.add(new Segment(cur.toString(), curFont));
                cur.setLength(0);
            }
            curFont = f;
            cur.appendCodePoint(cp);
        }
        if (!cur.isEmpty()) out.add(new Segment(cur.toString(), curFont));
        return out;
    }

    public double width(String s, Font font) {
        if (s.isEmpty()) return 0;
        // Only pieces of at most PIECE chars become cache keys; a long run is the sum of its
        // pieces' cached widths.
        if (s.length() > PIECE) {
            double total = 0;
            for (String piece : pieces(s)) total += width(piece, font);
            return total;
        }
        Map<String, Double> cache = widths.computeIfAbsent(font, f -> new ConcurrentHashMap<>());
        Double w = cache.get(s);
        if (w != null) return w;
        double total = 0;
        // Each segment is measured in its own resolved font, so mixed-font runs add up segment by
        // segment.
        for (Segment seg : segments(s, font)) total += seg.font.getStringBounds(seg.text, Fonts.FRC).getWidth();
        // No eviction: once a font's map holds 20000 strings, new strings are measured every call
        // but never stored.
        if (cache.size() < 20000) cache.put(s, total);
        return total;
    }

    /** Cuts into pieces of at most PIECE chars, never splitting a surrogate pair. */
    private static List<String> pieces(String s) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.length(); ) {
            int end = Math.min(s.length(), i + PIECE);
            // If a piece would end on a high surrogate, the end moves back one so the pair opens
            // the next piece instead. With PIECE 1024 and a high surrogate at index 1023, the
            // first piece is 1023 chars. Each piece still advances by at least 1023, so the loop
            // always ends.
            if (end < s.length() && Character.isHighSurrogate(s.charAt(end - 1))) end--;
            out.add(s.substring(i, end));
            i = end;
        }
        return out;
    }

    public void draw(Graphics2D g, String s, Font font, double x, double y) {
        if (s.length() <= PIECE) { drawRun(g, s, font, x, y); return; }
        // Long runs are drawn piece by piece, skipping pieces outside the visible area.
        Rectangle2D view = reach(g);
        // Slack so glyphs overhanging a piece's edge are still drawn.
        double margin = font.getSize2D() * 2;
        for (String piece : pieces(s)) {
            // x advances by every piece's width, drawn or skipped, so later pieces keep their
            // place.
            double w = width(piece, font);
            if (view == null || (x + w + margin >= view.getMinX() && x - margin <= view.getMaxX()))
                drawRun(g, piece, font, x, y);
            x += w;
        }
    }

    /** The device bounds in user space, cut to the clip; null when they can't be worked out. */
    private static Rectangle2D reach(Graphics2D g) {
        try {
            Rectangle2D r = g.getTransform().createInverse()
                    .createTransformedShape(g.getDeviceConfiguration().getBounds()).getBounds2D();
            Rectangle clip = g.getClipBounds();
            // Intersects in place, writing the result into r.
            if (clip != null) Rectangle2D.intersect(r, clip, r);
            return r;
        } catch (NoninvertibleTransformException | RuntimeException e) {
            // No known visible area: the caller draws every piece.
            return null;
        }
    }

    private void drawRun(Graphics2D g, String s, Font font, double x, double y) {
        for (Segment seg : segments(s, font)) {
            g.setFont(seg.font);
            g.drawString(seg.text, (float) x, (float) y);
            // Advances by the same string-bounds width that width() sums, so drawing and measuring
            // agree.
            x += seg.font.getStringBounds(seg.text, Fonts.FRC).getWidth();
        }
    }

    public Shape outline(String s, Font font, double x, double y) {
        Path2D path = new Path2D.Double();
        if (s.length() > PIECE) {
            for (String piece : pieces(s)) {
                // Each piece is at most PIECE chars, so this call takes the segment path and
                // recurses no further.
                path.append(outline(piece, font, x, y), false);
                x += width(piece, font);
            }
            return path;
        }
        for (Segment seg : segments(s, font)) {
            TextLayout layout = new TextLayout(seg.text, seg.font, Fonts.FRC);
            path.append(layout.getOutline(AffineTransform.getTranslateInstance(x, y)), false);
            x += seg.font.getStringBounds(seg.text, Fonts.FRC).getWidth();
        }
        return path;
    }
}
