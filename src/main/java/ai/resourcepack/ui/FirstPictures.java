package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.html.Personal;
import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.html.style.Motion;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Keeps the first rendered picture of each page key, so that later watchers of the same
 * page at the same size can share it instead of drawing it again.
 *
 * <p>While one caller draws a key, others asking for it wait and are handed the result.
 */
final class FirstPictures {

    /** What a picture is of; equal keys share one picture. */
    record Key(String name, Page page, int cols, int rows,
               double scale, String fill) {

        /** Prefix of {@code fill} that marks a personalised key. */
        static final String PERSONAL = "\u0002";

        boolean personal() {
            return fill.startsWith(PERSONAL);
        }
    }

    /** When {@code mine} is set, the caller draws the picture and must then call
     *  {@link #publish} or {@link #abandon}, or the waiters are never answered. */
    record Claim(Picture picture, boolean mine) {
    }

    /** A finished, shareable picture with its estimated size in bytes. */
    static final class Picture {
        final Key key;
        final HtmlRenderer.Frame frame;
        final Canvas canvas;
        final Motion motion;
        final Personal.Copy copy;
        /** Estimated memory use, counted against the byte limit. */
        final long bytes;

        private Picture(Key key, HtmlRenderer.Frame frame, Canvas canvas, Motion motion) {
            this.key = key;
            this.frame = frame;
            this.canvas = canvas;
            this.motion = motion;
            this.copy = Personal.copy(frame.document());
            BufferedImage img = frame.image();
            long pixels = (long) img.getWidth() * img.getHeight();
            bytes = 4L * pixels
                    + 4L * canvas.width() * canvas.height()
                    + 96L * frame.hits().size()
                    + 64L * frame.styles().size();
        }

        static Picture of(Key key, HtmlRenderer.Frame frame, Canvas canvas, Motion motion) {
            // Computes the hit shapes' bounds and the elements' child lists up front,
            // before the picture is shared.
            for (Painter.Hit h : frame.hits()) {
                h.shape().getBounds2D();
                if (h.clip() != null) h.clip().getBounds2D();
            }
            for (Element e : frame.document().getAllElements()) {
                e.children();
            }
            return new Picture(key, frame, canvas, motion);
        }

        BufferedImage image() {
            return frame.image();
        }

        Document document() {
            return frame.document();
        }
    }

    private final int maxEntries;
    private final long maxBytes;

    /** In access order, so trimming drops the least recently used picture first. */
    private final LinkedHashMap<Key, Picture> kept = new LinkedHashMap<>(16, 0.75F, true);
    private long bytes;

    /** Waiters for keys that are being drawn, each handed the result or {@code null}. */
    private final Map<Key, List<Consumer<Picture>>> drawing = new HashMap<>();

    /** Pages whose pictures are no longer kept; weak, so dropped pages can be collected. */
    private final Set<Page> retired =
            Collections.newSetFromMap(new WeakHashMap<>());

    private long hits;
    private long misses;
    private long waits;

    FirstPictures(int maxEntries, long maxBytes) {
        this.maxEntries = Math.max(0, maxEntries);
        this.maxBytes = Math.max(0L, maxBytes);
    }

    boolean enabled() {
        return maxEntries > 0 && maxBytes > 0L;
    }

    /**
     * Returns a kept picture, or queues {@code waiter} when the key is already being drawn,
     * or else makes the caller the one who draws it.
     */
    synchronized Claim claim(Key key, Consumer<Picture> waiter) {
        Picture p = kept.get(key);
        if (p != null) {
            hits++;
            return new Claim(p, false);
        }
        List<Consumer<Picture>> waiting = drawing.get(key);
        if (waiting != null) {
            waits++;
            waiting.add(waiter);
            return new Claim(null, false);
        }
        misses++;
        drawing.put(key, new ArrayList<>());
        return new Claim(null, true);
    }

    synchronized Picture get(Key key) {
        return kept.get(key);
    }

    /** A {@code null} picture hands the waiters no picture and keeps nothing. */
    void publish(Key key, Picture picture) {
        List<Consumer<Picture>> waiting;
        synchronized (this) {
            waiting = drawing.remove(key);
            if (picture != null && !retired.contains(key.page())
                    && picture.bytes <= maxBytes && enabled()) {
                Picture old = kept.put(key, picture);
                if (old != null) bytes -= old.bytes;
                bytes += picture.bytes;
                trim();
            }
        }
        // Waiters are called outside the lock.
        if (waiting != null) {
            for (Consumer<Picture> w : waiting) w.accept(picture);
        }
    }

    void abandon(Key key) {
        publish(key, null);
    }

    /**
     * Drops the kept pictures of the named page that were drawn from a page other than
     * {@code current}, and retires those pages, so pictures still being drawn for them are
     * not kept either.
     */
    synchronized void invalidate(String name, Page current) {
        Iterator<Map.Entry<Key, Picture>> it = kept.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Picture> e = it.next();
            Key k = e.getKey();
            if (k.name().equals(name) && k.page() != current) {
                retired.add(k.page());
                bytes -= e.getValue().bytes;
                it.remove();
            }
        }
        for (Key k : drawing.keySet()) {
            if (k.name().equals(name) && k.page() != current) {
                retired.add(k.page());
            }
        }
    }

    /** A copy of the frame whose pixels live in a new image of their own. */
    static HtmlRenderer.Frame own(HtmlRenderer.Frame f) {
        BufferedImage from = f.image();
        return own(f, new BufferedImage(from.getWidth(), from.getHeight(), from.getType()));
    }

    /** A copy of the frame with its pixels copied into {@code to}, which must have the same
     *  size and type as the frame's image. */
    static HtmlRenderer.Frame own(HtmlRenderer.Frame f, BufferedImage to) {
        BufferedImage from = f.image();
        if (to.getWidth() != from.getWidth() || to.getHeight() != from.getHeight()
                || to.getType() != from.getType()) {
            throw new IllegalArgumentException("Not the same size and type as the picture");
        }
        int[] src = ((DataBufferInt) from.getRaster().getDataBuffer()).getData();
        int[] dst = ((DataBufferInt) to.getRaster().getDataBuffer()).getData();
        System.arraycopy(src, 0, dst, 0, from.getWidth() * from.getHeight());
        return new HtmlRenderer.Frame(to, f.scale(), f.viewportWidth(), f.viewportHeight(),
                f.pageHeight(), f.scrollY(), f.hits(), f.styles(), f.document(), f.page());
    }

    synchronized String stats() {
        return String.format("%d pictures, %.1f MiB; %d taken, %d waited for, %d drawn",
                kept.size(), bytes / (1024d * 1024d), hits, waits, misses);
    }

    synchronized int size() {
        return kept.size();
    }

    synchronized long bytes() {
        return bytes;
    }

    private void trim() {
        Iterator<Picture> it = kept.values().iterator();
        while ((kept.size() > maxEntries || bytes > maxBytes) && it.hasNext()) {
            bytes -= it.next().bytes;
            it.remove();
        }
    }
}
