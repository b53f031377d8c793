package ai.resourcepack.ui.html.paint;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Blurred layers cached per page, so a repaint reuses them instead of blurring
 * again.
 *
 * <p>Pages are weak keys, so garbage collection clears a page's layers along
 * with the page. The bytes of all cached layers are counted; past
 * {@link #MAX_BYTES} the whole store is cleared rather than evicted piecemeal.
 */
public final class BlurredLayers {

	/** The byte budget for cached layers across all pages. */
	static final long MAX_BYTES = 32L << 20;

	record Layer(BufferedImage small, int x, int y, int k, Rectangle area) {
		long bytes() {
			// This assumes 4 bytes per pixel of the downscaled image only.
			return 4L * small().getWidth() * small().getHeight();
		}
	}

	private static final Map<Object, Map<String, Layer>> PAGES
			= Collections.synchronizedMap(new WeakHashMap<>());
	private static final AtomicLong BYTES = new AtomicLong();

	/**
	 * The layer cached under {@code key} for {@code page}, made with
	 * {@code make} and counted on a miss.
	 */
	static Layer get(Object page, String key, Supplier<Layer> make) {
		// A page is only a weak key, so its layers go once the page is collected.
		Map<String, Layer> layers = PAGES.computeIfAbsent(page, key_ -> new ConcurrentHashMap<>());
		Layer kept = layers.get(key);
		if (kept != null) return kept;
		// Only the thread that makes the layer counts its bytes.
		Layer made = layers.computeIfAbsent(key, k -> {
			Layer l = make.get();
			BYTES.addAndGet(l.bytes());
			return l;
		});
		// Past the budget drop everything and let this page's next frame re-warm
		// only what it shows.
		if (BYTES.get() > MAX_BYTES) clear();
		return made;
	}

	/**
	 * Forget them all and reset the byte count.
	 *
	 * <p>Each page's map is emptied as well as the store, since {@link #get} may
	 * still hold one outside any lock.
	 */
	public static void clear() {
		synchronized (PAGES) {
			for (var m : PAGES.values()) m.clear();
			PAGES.clear();
		}
		BYTES.set(0);
	}

	public static int size(Object page) {
		Map<String, Layer> m = PAGES.get(page);
		// A page with no layers, or one already collected, reports 0.
		return m == null ? 0 : m.size();
	}
}
