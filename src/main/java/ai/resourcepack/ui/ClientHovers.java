package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.api.HoverLayers;
import ai.resourcepack.ui.html.HoverAhead;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Repaint;
import ai.resourcepack.ui.html.paint.Painter;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Arms hover states ahead of the cursor: for each hover that may be entered
 * next, the pixels it would change are prepared as a layer in
 * {@link HoverLayers}, so it can be shown without waiting for a render.
 *
 * <p>Armed hovers are tracked per element key.
 */
final class ClientHovers {
	/** Smallest sample spacing, and the number of probes aimed for per region. */
	private static final int STEP = 4, SAMPLES = 512;

	private final HoverLayers layers;

	private HtmlRenderer.Frame of;

	/** The hover drawn in the frame the armed layers belong to. */
	private List<Element> ofHover = List.of();

	/** Armed keys and the box they claim, keyed by element key. */
	private final Map<List<Element>, Armed> armed = new HashMap<>();

	/** Keys found not worth arming on this frame. */
	private final Set<List<Element>> never = new HashSet<>();

	/** What each hover was worth, keyed by element key, so a key seen again on the
	 *  same frame is armed without working it out again. Cleared when the frame
	 *  changes. */
	private final Map<List<Element>, Worked> worked = new HashMap<>();

	/**
	 * include and exclude are {left, top, right, bottom} in canvas pixels, exclude possibly null;
	 * maps tells whether a layer is held in the pool.
	 */
	private record Armed(List<Element> key, int[] include, int[] exclude, int priority, boolean maps) {
		boolean showsAt(int x, int y) {
			return in(include, x, y) && (exclude == null || !in(exclude, x, y));
		}
	}

	private record Worked(Armed armed, HoverLayers.Layer layer) {}

	/** Counts of armed, refused and corrected hovers, and CPU time spent arming. */
	long armedCount, refused, corrected, armNs;
	private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

	/** Cumulative counts across all instances. */
	static final AtomicLong ARMED = new AtomicLong(), WORKED_OUT = new AtomicLong(), REUSED = new AtomicLong(),
		SHOWN = new AtomicLong(), STOPPED = new AtomicLong(), ARM_NS = new AtomicLong();
	/** Arming runs that were stopped before finishing. */
	long stopped;

	/** The cumulative counters as JSON. */
	static String json() {
		return String.format(Locale.ROOT,
			"{\"armed\":%d,\"worked_out\":%d,\"reused\":%d,\"shown\":%d,\"stopped\":%d,\"arm_cpu_s\":%.3f}",
			ARMED.get(), WORKED_OUT.get(), REUSED.get(), SHOWN.get(), STOPPED.get(), ARM_NS.get() / 1e9);
	}

	/** A hover's answer to "what would it look like". */
	private record Shared(Object doc, int[] include, int[] exclude, int priority,
	                      boolean fits, Maps maps) {}

	/** The prepared layer and how many maps it needs; no layer when it needs more
	 *  than half the capacity, {@code 0} when nothing differs and {@code -1} when
	 *  no maps were found for it. */
	private record Maps(int count, HoverLayers.Layer layer) {}

	/** Keyed by the prepared pixels array, so the same preparation is not worked
	 *  out twice. Weak, so entries go with their arrays. */
	private static final Map<int[], Shared> WORKED = Collections.synchronizedMap(new WeakHashMap<>());

	ClientHovers(HoverLayers layers) {
		this.layers = layers;
	}

	/** Drop everything armed. */
	synchronized void reset() {
		if (of == null && armed.isEmpty()) return;
		of = null;
		armed.clear();
		never.clear();
		worked.clear();
		layers.clear();
	}

	/**
	 * Whether {@code key} is worth arming on {@code f}: not when it is already
	 * armed or refused on that frame.
	 */
	synchronized boolean wants(HtmlRenderer.Frame f, List<Element> key) {
		// On a different frame everything armed is dropped at the next arm, so every key is
		// wanted.
		return f != of || (!armed.containsKey(key) && !never.contains(key));
	}

	/**
	 * Arms the ready hovers, nearest the cursor first.
	 *
	 * @return {@code false} when arming was stopped before it finished
	 */
	boolean arm(HtmlRenderer.Frame f, List<Element> drawnHover, List<HoverAhead.Ready> ready,
	            int px, int py, BooleanSupplier stop) {
		// Measured in this thread's CPU time.
		long t0 = THREADS.getCurrentThreadCpuTime();
		try {
			boolean done = armEach(f, drawnHover, ready, px, py, stop);
			if (!done) { stopped++; STOPPED.incrementAndGet(); }
			return done;
		} finally {
			// Counted in finally, so time spent on a stopped or failed run is kept too.
			long ns = THREADS.getCurrentThreadCpuTime() - t0;
			armNs += ns;
			ARM_NS.addAndGet(ns);
		}
	}

	private boolean armEach(HtmlRenderer.Frame f, List<Element> drawnHover,
	                        List<HoverAhead.Ready> ready, int px, int py, BooleanSupplier stop) {
		synchronized (this) {
			if (f != of) {
				// The pool is only cleared when something may be in it.
				if (of != null || !armed.isEmpty()) layers.clear();
				armed.clear();
				never.clear();
				worked.clear();
				of = f;
				ofHover = drawnHover;
			}
		}
		if (ready.isEmpty()) return true;
		BufferedImage img = f.image();
		if (img == null) return true;
		double s = f.scale();

		// Nearest the cursor first, so what is about to be hovered is armed first.
		List<HoverAhead.Ready> nearest = new ArrayList<>(ready);
		// Layout boxes are scaled to canvas pixels before measuring; a hover with no boxes gets
		// the largest distance and sorts last.
		nearest.sort(Comparator.comparingDouble(r -> distance(r.boxes(), s, px, py)));

		// Element keys are looked up once per run and shared by every hover worked out in it.
		Map<Element, List<Element>> keys = new IdentityHashMap<>();
		// Exclusion boxes of the elements left, keyed by element.
		Map<Element, int[]> within = new IdentityHashMap<>();
		for (HoverAhead.Ready r : nearest) {
			if (stop.getAsBoolean()) return false;
			List<Element> key = r.hoverKey();
			// Snapshot the cache for this element under one lock, read outside.
			Worked w;
			synchronized (this) {
				if (of != f) return true;
				// The drawn hover is already in the frame's pixels and needs no layer.
				if (armed.containsKey(key) || never.contains(key) || key.equals(drawnHover)) continue;
				w = worked.get(key);
			}
			if (w == null) {
				Shared sh = work(f, img, r, drawnHover, within, keys, stop);
				if (sh == null) return false; // stopped while preparing the layer
				// Re-check: the frame may have changed or been reset while this ran.
				synchronized (this) {
					if (of != f) return true;
					// Refused for the rest of this frame: it does not hold across its box, no maps
					// were found for it, or it needs more than half the pool.
					if (!sh.fits || sh.maps.count < 0 || sh.maps.count > layers.capacity() / 2) {
						never.add(key);
						refused++;
						continue;
					}
					w = new Worked(new Armed(key, sh.include, sh.exclude, sh.priority,
						sh.maps.layer != null), sh.maps.layer);
					// Cached even if the pool refuses it below.
					worked.put(key, w);
				}
			}

			// Arm in the pool, evicting the farthest armed layers while it refuses.
			synchronized (this) {
				if (of != f) return true;
				Armed a = w.armed;
				if (w.layer == null) {
					// Nothing differs from the frame, so it is armed without a pool layer and
					// shows by its box alone.
					armed.put(key, a);
					continue;
				}
				// Only layers farther from the cursor than this one are evicted; once none is
				// left, the pool's refusal stands.
				while (!layers.arm(a.key, a.include, a.exclude, a.priority, w.layer)) {
					if (!evict(px, py, a.include)) break;
				}
				// Refused even after evicting: neither armed nor marked never, so the next run on
				// this frame tries again.
				if (!layers.armed(a.key)) continue;
				armed.put(a.key, a);
				armedCount++;
				ARMED.incrementAndGet();
			}
		}
		return true;
	}

	/**
	 * What a hover is worth on this frame, reusing what was worked out for the
	 * same prepared pixels. {@code null} when preparing the layer was stopped.
	 */
	private Shared work(HtmlRenderer.Frame f, BufferedImage img, HoverAhead.Ready r,
	                    List<Element> drawnHover, Map<Element, int[]> within,
	                    Map<Element, List<Element>> keys, BooleanSupplier stop) {
		int[] pixels = r.prepared().pixels();
		// An int[] compares by identity, so this only finds the very same prepared array.
		Shared found = WORKED.get(pixels);
		// The position part is reused only when it was measured against the same document.
		Shared where = found != null && found.doc == f.document() ? found
			: where(f, img, r, drawnHover, within, keys);
		Maps maps = found == null ? null : found.maps;
		// Prepared again only when nothing was prepared yet, or when a layer was
		// refused for its size but fits within this pool's share.
		if (where.fits && (maps == null || maps.layer == null &&
				maps.count > 0 && maps.count <= layers.capacity() / 2)) {
			maps = maps(img, r.prepared(), f.page().dither(), stop);
			// Stopped while preparing: nothing is cached for these pixels.
			if (maps == null) return null;
			WORKED_OUT.incrementAndGet();
		} else if (found != null) {
			REUSED.incrementAndGet();
		}
		Shared out = new Shared(where.doc, where.include, where.exclude, where.priority, where.fits, maps);
		// Replaces the cached entry so a later lookup sees the newest maps.
		WORKED.put(pixels, out);
		return out;
	}

	/**
	 * The part that depends on the position rather than the content: the
	 * hover's box, what to exclude from it, and whether it fits. The document
	 * rides along in the result so it is never reused for another document.
	 */
	private static Shared where(HtmlRenderer.Frame f, BufferedImage img, HoverAhead.Ready r,
	                            List<Element> drawnHover, Map<Element, int[]> within, Map<Element, List<Element>> keys) {
		// Positions from the measured layout instead of the rendered pixels.
		int[] include = box(r.boxes(), f.scale(), img.getWidth(), img.getHeight());
		// The last drawn hovered element that this hover does not keep.
		Element left = null;
		// When several qualify, the last in the drawn hover's order is kept.
		for (Element e : drawnHover) if (!r.hoverKey().contains(e)) left = e;
		int[] still = left == null ? null : within.computeIfAbsent(left,
			el -> within(f, el, keys, img.getWidth(), img.getHeight()));
		// Excluded only where it overlaps the box without containing it.
		int[] exclude = include != null && still != null && overlaps(still, include)
			&& !inside(include, still) ? still : null;
		// A hover with active motion is not armed.
		boolean fits = include != null && (r.prepared().motion() == null || !r.prepared().motion().active())
			&& fits(f, r.hoverKey(), include, exclude, keys);
		// Priority stays 0 for a hover that does not fit.
		return new Shared(f.document(), include, exclude, fits ? priority(f, r.hoverKey(), keys) : 0, fits, null);
	}

	/**
	 * The box around every pointer region whose key contains this element.
	 */
	private static int[] within(HtmlRenderer.Frame f, Element e, Map<Element, List<Element>> keys,
	                            int cw, int ch) {
		List<Rectangle2D> out = new ArrayList<>();
		for (Painter.Hit h : f.hits()) {
			// Region boxes are in view coordinates, scroll removed.
			if (h.pointer() && keyOf(f, h.element(), keys).contains(e)) out.add(regionBox(f, h));
		}
		// A clip that misses the shape leaves an empty box, which is dropped here.
		out.removeIf(RectangularShape::isEmpty);
		return box(out, f.scale(), cw, ch);
	}

	/**
	 * The layer for one prepared hover, with the number of maps it needs.
	 *
	 * {@code null} when preparing it was stopped.
	 */
	private Maps maps(BufferedImage img, Repaint.Prepared p, Boolean dither, BooleanSupplier stop) {
		int[] place = new int[4];
		int[] layer = layerPixels(img, p, place);
		// Nothing differs: count 0 and no layer, which the caller arms without the pool.
		if (layer == null) return new Maps(0, null);
		int count = layers.mapsFor(layer, place[0], place[1], place[2], place[3]);
		if (count == 0) return new Maps(-1, null); // no maps: refused
		if (count > layers.capacity() / 2) return new Maps(count, null); // over the fair share: refused
		HoverLayers.Layer made = dither == null
			? layers.prepare(layer, place[0], place[1], place[2], place[3], stop)
			: layers.prepare(layer, place[0], place[1], place[2], place[3], dither, stop);
		return made == null ? null : new Maps(count, made);
	}

	/**
	 * The pixels an armed layer displays, read against the rendered frame:
	 * the prepared pixels where they differ, grown by one 2x2 texel in every
	 * direction, with the frame's own pixels in that border. {@code place}
	 * receives the layer's x, y, width and height.
	 *
	 * {@code null} when nothing differs from the frame.
	 */
	static int[] layerPixels(BufferedImage img, Repaint.Prepared p, int[] place) {
		Rectangle at = p.at();
		int cw = img.getWidth(), ch = img.getHeight();
		// Aligned to the 2x2 texel grid and clamped to the frame.
		int cx0 = Math.max(0, at.x & ~1), cy0 = Math.max(0, at.y & ~1);
		// Example: at.x = 5, width 6 gives texel columns 4 to 12, end exclusive; an odd last
		// column of the frame is never covered.
		int cx1 = Math.min(cw & ~1, (at.x + at.width + 1) & ~1), cy1 = Math.min(ch & ~1, (at.y + at.height + 1) & ~1);
		if (cx1 <= cx0 || cy1 <= cy0) return null;
		// The one-texel border, clamped to the frame, e.g. columns 2 to 14 for the range above.
		int x0 = Math.max(0, cx0 - 2), y0 = Math.max(0, cy0 - 2);
		int x1 = Math.min(cw & ~1, cx1 + 2), y1 = Math.min(ch & ~1, cy1 + 2);
		// Read the frame's pixels in place instead of through getRGB.
		WritableRaster raster = img.getRaster();
		int stride = ((SinglePixelPackedSampleModel) raster.getSampleModel()).getScanlineStride();
		DataBufferInt db = (DataBufferInt) raster.getDataBuffer();
		// Index of pixel (0, 0) in the data array, allowing for the buffer's offset and the
		// raster's translation.
		int offset = db.getOffset() - raster.getSampleModelTranslateY() * stride -
			raster.getSampleModelTranslateX();
		int[] base = db.getData(), px = p.pixels();

		// One decision per 2x2 texel.
		int bw = (x1 - x0) / 2, bh = (y1 - y0) / 2;
		boolean[] changed = new boolean[bw * bh];
		boolean any = false;
		// Only pixels inside both the prepared box and the texel-aligned range are compared.
		for (int y = Math.max(cy0, at.y), yEnd = Math.min(cy1, at.y + at.height); y < yEnd; y++) {
			// s + x indexes the prepared pixels, which are at.width wide, row by row, starting at
			// at.x, at.y.
			int b = offset + y * stride, s = (y - at.y) * at.width - at.x;
			int row = (y - y0) / 2 * bw;
			for (int x = Math.max(cx0, at.x), xEnd = Math.min(cx1, at.x + at.width); x < xEnd; x++) {
				if (px[s + x] != base[b + x]) {
					changed[row + (x - x0) / 2] = true;
					any = true;
				}
			}
		}
		if (!any) return null;

		// Grow the changed texels by one texel in every direction and track their bounds.
		boolean[] shown = new boolean[bw * bh];
		// Starts inverted so the first changed texel sets all four bounds.
		int bx0 = bw, by0 = bh, bx1 = -1, by1 = -1;
		for (int by = 0; by < bh; by++) for (int bx = 0; bx < bw; bx++) {
			if (!changed[by * bw + bx]) continue;
			for (int ry = Math.max(0, by - 1); ry <= Math.min(bh - 1, by + 1); ry++)
				for (int rx = Math.max(0, bx - 1); rx <= Math.min(bw - 1, bx + 1); rx++)
					shown[ry * bw + rx] = true;
			bx0 = Math.min(bx0, Math.max(0, bx - 1));
			bx1 = Math.max(bx1, Math.min(bw - 1, bx + 1));
			by0 = Math.min(by0, Math.max(0, by - 1));
			by1 = Math.max(by1, Math.min(bh - 1, by + 1));
		}

		int lx = x0 + bx0 * 2, ly = y0 + by0 * 2;
		int lw = (bx1 - bx0 + 1) * 2, lh = (by1 - by0 + 1) * 2;
		// Shown texels take the prepared pixel inside its box and the frame's outside;
		// the rest stays transparent.
		int[] out = new int[lw * lh];
		for (int y = ly; y < ly + lh; y++) {
			int b = offset + y * stride, s = (y - at.y) * at.width - at.x;
			int row = (y - y0) / 2 * bw, o = (y - ly) * lw - lx;
			boolean inY = y >= at.y && y < at.y + at.height;
			for (int x = lx; x < lx + lw; x++) if (shown[row + (x - x0) / 2])
				out[o + x] = inY && x >= at.x && x < at.x + at.width ? px[s + x] : base[b + x];
		}
		place[0] = lx; place[1] = ly; place[2] = lw; place[3] = lh;
		return out;
	}

	/**
	 * Whether {@code key}'s hover is what shows at {@code (x, y)} on {@code f}.
	 * The armed layer with the highest priority under the point decides;
	 * layers that would show a different hover there are disarmed, unless the
	 * shown hover is a part of {@code key}.
	 */
	synchronized boolean shows(HtmlRenderer.Frame f, int x, int y, List<Element> key, List<Element> drawnHover) {
		// With nothing armed on this frame, only the drawn hover can show.
		if (f != of || armed.isEmpty()) return key.equals(drawnHover);

		// Every pass either returns or removes one armed key, so the loop ends.
		for (;;) {
			Armed top = null;
			for (Armed a : armed.values()) if (a.maps && a.showsAt(x, y) &&
					(top == null || a.priority > top.priority)) top = a;

			if (top == null) {
				// No layer under the point: the drawn hover, or a layer-less armed key here.
				Armed same = armed.get(key);
				return key.equals(ofHover) || (same != null && same.showsAt(x, y));
			}

			if (top.key.equals(key)) return true;

			// The shown layer is part of this hover: keep it, but it does not show this one.
			if (partly(top.key, key) && !key.equals(ofHover)) return false;

			// The layer on top shows another hover: disarm it and look again.
			armed.remove(top.key);
			layers.disarm(top.key);
			corrected++;
		}
	}

	/** Whether {@code key} holds all of {@code shown} and adds none of the drawn
	 *  hover's elements that {@code shown} lacks. */
	private boolean partly(List<Element> shown, List<Element> key) {
		if (!key.containsAll(shown)) return false;
		for (Element e : ofHover) if (key.contains(e) && !shown.contains(e)) return false;
		return true;
	}

	/** Whether this key is armed on this frame. */
	synchronized boolean armed(HtmlRenderer.Frame f, List<Element> key) {
		return f == of && armed.containsKey(key);
	}

	/** Armed keys held. */
	synchronized int count() { return armed.size(); }

	/**
	 * Release the armed layer furthest from the cursor, if it is further than
	 * {@code include}.
	 *
	 * @return whether something was released
	 */
	private boolean evict(int px, int py, int[] include) {
		Armed far = null;
		// Starts at the incoming box's distance, so a layer exactly as far is not evicted.
		double best = distance(include, px, py);
		for (Armed a : armed.values()) {
			// Only armed keys holding a layer free room in the pool.
			if (!a.maps) continue;
			double d = distance(a.include, px, py);
			if (d > best) { best = d; far = a; }
		}
		if (far == null) return false;
		armed.remove(far.key);
		layers.disarm(far.key);
		return true;
	}

	/** The cursor's distance from a box; {@code 0} inside it. */
	private static double distance(int[] r, int px, int py) {
		// Clamps the cursor into the box; e.g. box {10, 10, 20, 20} and cursor (25, 15) gives 5.
		return Math.hypot(Math.max(r[0], Math.min(px, r[2])) - px, Math.max(r[1], Math.min(py, r[3])) - py);
	}

	/** The nearest any of a hover's regions comes to the cursor. */
	private static double distance(List<Rectangle2D> boxes, double s, int px, int py) {
		double best = Double.MAX_VALUE;
		for (Rectangle2D b : boxes) {
			double nx = Math.max(b.getMinX() * s, Math.min(px, b.getMaxX() * s));
			double ny = Math.max(b.getMinY() * s, Math.min(py, b.getMaxY() * s));
			best = Math.min(best, Math.hypot(nx - px, ny - py));
		}
		return best;
	}

	/** The scaled bounds of all boxes, clamped to the canvas, as {left, top, right,
	 *  bottom}; {@code null} when there are none or nothing is left. */
	private static int[] box(List<Rectangle2D> boxes, double s, int cw, int ch) {
		if (boxes == null || boxes.isEmpty())
			return null;
		Rectangle2D u = null;
		for (Rectangle2D b : boxes) {
			if (u == null)
				u = (Rectangle2D) b.clone();
			else
				u.add(b);
		}
		// The 1e-9 keeps a product like 3.0000000000004 from rounding up to 4; both edges round up
		// to whole pixels.
		int l = Math.max(0, (int) Math.ceil(u.getMinX() * s - 1e-9));
		int t = Math.max(0, (int) Math.ceil(u.getMinY() * s - 1e-9));
		int r = Math.min(cw, (int) Math.ceil(u.getMaxX() * s - 1e-9));
		int b = Math.min(ch, (int) Math.ceil(u.getMaxY() * s - 1e-9));
		return r > l && b > t ? new int[] {l, t, r, b} : null;
	}

	private static Rectangle2D regionBox(HtmlRenderer.Frame f, Painter.Hit h) {
		Rectangle2D b = h.shape().getBounds2D();
		// Subtracting scrollY takes the hit's coordinates to view coordinates.
		Rectangle2D r = new Rectangle2D.Double(b.getX(), b.getY() - f.scrollY(), b.getWidth(), b.getHeight());
		if (h.clip() != null) {
			Rectangle2D c = h.clip().getBounds2D();
			Rectangle2D.intersect(r, new Rectangle2D.Double(c.getX(), c.getY() - f.scrollY(),
				c.getWidth(), c.getHeight()), r);
		}
		return r;
	}

	/** An element's hover state key, looked up once per element. */
	private static List<Element> keyOf(HtmlRenderer.Frame f, Element e, Map<Element, List<Element>> keys) {
		return keys.computeIfAbsent(e, el -> f.page().styles.stateKey(el, false));
	}

	/**
	 * Whether the hover holds across its box: sampled on a grid over
	 * {@code include} minus {@code exclude}, the pointer element under each
	 * sample must have a key containing {@code key}, with at most a small
	 * share of samples off.
	 */
	private static boolean fits(HtmlRenderer.Frame f, List<Element> key, int[] include, int[] exclude,
	                            Map<Element, List<Element>> keys) {
		// An empty key holds everywhere.
		if (key.isEmpty()) return true;
		double s = f.scale();
		double sy = f.scrollY();
		// Back from canvas pixels to the hits' coordinates: divide by the scale and add the
		// scroll.
		Rectangle2D area = new Rectangle2D.Double(include[0] / s, include[1] / s + sy,
			(include[2] - include[0]) / s, (include[3] - include[1]) / s);
		// Only pointer hits near enough to touch the box, topmost first.
		List<Painter.Hit> near = new ArrayList<>();
		List<Painter.Hit> hits = f.hits();
		// Later hits are painted over earlier ones, so walking backwards puts the topmost first.
		for (int i = hits.size() - 1; i >= 0; i--) {
			Painter.Hit h = hits.get(i);
			if (h.pointer() && h.shape().getBounds2D().intersects(area)) near.add(h);
		}

		// About SAMPLES probes, never closer than STEP: a 200x100 box gives step 7 and 29 by 14 =
		// 406 samples; a 40x40 box gives step 4 and 100 samples.
		int step = Math.max(STEP, (int) Math.ceil(
			Math.sqrt((double) (include[2] - include[0]) * (include[3] - include[1]) / SAMPLES)));
		int tried = 0, wrong = 0;
		Point2D.Double p = new Point2D.Double();
		for (int y = include[1] + step / 2; y < include[3]; y += step) {
			for (int x = include[0] + step / 2; x < include[2]; x += step) {
				if (exclude != null && in(exclude, x, y)) continue;
				tried++;
				p.setLocation(x / s, y / s + sy);
				// The topmost hit whose clip and shape contain the point.
				Element at = null;
				for (Painter.Hit h : near) if ((h.clip() == null || h.clip().contains(p)) &&
						h.shape().contains(p)) { at = h.element(); break; }
				if (!keyOf(f, at, keys).containsAll(key)) wrong++;
			}
		}
		// No sample at all fails; with 406 samples, up to 12 may be off.
		return tried > 0 && wrong <= tried * SLACK;
	}

	/** A priority from 1 to 58 by how late the key's last pointer hit is painted. */
	private static int priority(HtmlRenderer.Frame f, List<Element> key,
	                            Map<Element, List<Element>> keys) {
		if (key.isEmpty()) return 0;
		List<Painter.Hit> hits = f.hits();
		int last = 0;
		for (int i = 0; i < hits.size(); i++)
			if (hits.get(i).pointer() && keyOf(f, hits.get(i).element(), keys).equals(key)) last = i;
		int top = 59;
		// Example: last pointer hit at 50 of 100 gives 1 + 50 * 59 / 100 = 30; the long keeps the
		// product from overflowing; a key with no pointer hit gets 1.
		return 1 + (int) Math.min(top - 1, (long) last * top / Math.max(1, hits.size()));
	}

	/** The share of samples that may be off in {@link #fits}. */
	private static final double SLACK = 0.03;

	private static boolean in(int[] r, int x, int y) {
		return x >= r[0] && y >= r[1] && x < r[2] && y < r[3];
	}
	private static boolean overlaps(int[] a, int[] b) {
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}
	private static boolean inside(int[] a, int[] b) {
		return a[0] >= b[0] && a[1] >= b[1] && a[2] <= b[2] && a[3] <= b[3];
	}
}
