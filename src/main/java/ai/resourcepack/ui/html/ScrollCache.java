package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.style.Style;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A picture of the page taller than the screen, so that scrolling within it is
 * a copy of part of the picture rather than a fresh repaint.
 */
public final class ScrollCache {
	public static final int VIEWS = 4;
	private final int width;
	private final int height;
	/** The tall picture the views are copied from. */
	private HtmlRenderer.Frame strip;
	/** The picture each frame is copied into. */
	private final BufferedImage view;
	/** When a frame was last taken from this cache. */
	private volatile long used = System.nanoTime();
	/** Height in device pixels of the rows {@link #tileRows} counts. */
	public static final int TILE = 128;

	private ScrollCache(HtmlRenderer.Frame strip, int width, int height, BufferedImage view) {
		this.strip = strip;
		this.width = width;
		this.height = height;
		this.view = view != null ? view : new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
	}

	public static ScrollCache paint(Page page, Document document, int width, int height, double scale,
			double top, double maxScroll, Selector.State state, int length, long millis) {
		return paint(page, document, width, height, scale, top, maxScroll, state, length, millis, null, null);
	}

	/**
	 * {@code spare} is an older cache whose strip picture is handed to the
	 * renderer for reuse. Returns null when the page cannot be cached.
	 */
	public static ScrollCache paint(Page page, Document document, int width, int height, double scale,
			double top, double maxScroll, Selector.State state, int length, long millis, ScrollCache spare,
			BufferedImage view) {
		BufferedImage recycled = spare == null ? null : spare.strip.image();
		HtmlRenderer.Frame stripe = HtmlRenderer.renderStrip(page, document, width, height, scale,
			top, top >= maxScroll, length * height, state, millis, recycled);
		return possible(stripe) ? new ScrollCache(stripe, width, height, view) : null;
	}

	/** False when the page has fixed-position elements. */
	public static boolean possible(HtmlRenderer.Frame stripe) {
		for (Style style : stripe.styles().values()) {
			if (style.position.equals("fixed")) {
				return false;
			}
		}
		return true;
	}

	/** Rounds down to a device pixel, allowing for a tiny rounding error. */
	public static double snap(double top, double scale) {
		// For example, top 10.4999999 at scale 2 gives 20.9999998, which becomes 21 and so 10.5,
		// not 10.
		return Math.floor(top * scale + 1e-6) / scale;
	}

	/** The number of whole tiles between two scroll positions, or 0 when the
	 * distance is not a nonzero whole number of tiles fewer than {@code height}. */
	public static int tileRows(double from, double to, double scale, int height) {
		double pixels = (to - from) * scale;
		long snapped = Math.round(pixels);
		// The distance must be a whole number of device pixels, to within 1e-3.
		if (Math.abs(pixels - snapped) > 1e-3) {
			return 0;
		}
		if (snapped == 0) {
			return 0;
		}
		if (snapped % TILE != 0) {
			return 0;
		}
		long rows = snapped / TILE;
		// For example, scrolling from 0 to 128 at scale 2 is 256 pixels, which is 2 rows.
		// Scrolling up gives a negative count.
		return Math.abs(rows) < height ? (int) rows : 0;
	}

	/** Whether this cache was drawn for the same page, document, size and scale. */
	public boolean of(Page page, Document document, int width, int height, double scale) {
		// Page and document are compared by identity, and scale must match exactly.
		return strip.page() == page && strip.document() == document &&
			this.width == width && this.height == height && strip.scale() == scale;
	}

	/** The strip row the view at this scroll starts on, or -1 if it is not covered. */
	private int row(double top) {
		// The view must start on a whole device pixel, and all height rows must lie inside the
		// strip.
		double rows = (clamp(top) - strip.scrollY()) * strip.scale();
		long row = Math.round(rows);
		return Math.abs(rows - row) < 1e-6 && row >= 0 && row + height <= strip.image().getHeight()
			? (int) row : -1;
	}

	private double clamp(double top) {
		return Math.max(0, Math.min(top, strip.maxScroll()));
	}

	/** Available without repainting. */
	public boolean covers(double top) {
		return row(top) >= 0;
	}

	/** Copies the view at this scroll out of the strip. */
	public HtmlRenderer.Frame frame(double top) {
		int row = row(top);
		if (row < 0) {
			throw new IllegalArgumentException("Not in the picture: " + top);
		}
		int[] from = ((DataBufferInt) strip.image().getRaster().getDataBuffer()).getData();
		int[] to = ((DataBufferInt) view.getRaster().getDataBuffer()).getData();
		// One block copy of the height rows starting at the row. This works because the strip and
		// the view are both width pixels wide, with int pixels and rows packed back to back.
		System.arraycopy(from, row * width, to, 0, width * height);
		used = System.nanoTime();
		HtmlRenderer.Frame memory = strip;
		// The frame shares the one view picture, so the next call to frame() overwrites what it
		// shows.
		return new HtmlRenderer.Frame(view, memory.scale(), memory.viewportWidth(),
			memory.viewportHeight(), memory.pageHeight(), clamp(top), memory.hits(),
			memory.styles(), memory.document(), memory.page());
	}

	public HtmlRenderer.Frame strip() {
		return strip;
	}

	/** Takes a repaint that was drawn into the strip's own picture. */
	public void patched(HtmlRenderer.Frame repainted) {
		// Only the picture may change in place, which keeps the strip size, bytes() and the row
		// offsets valid.
		if (repainted.image() != strip.image()) {
			throw new IllegalArgumentException("Not a repaint of this picture");
		}
		strip = repainted;
	}

	/** Time since a frame was last taken. */
	public long idleNanos() {
		return System.nanoTime() - used;
	}

	/** What the strip and the view cost in memory. */
	public long bytes() {
		// For example, width 800, a 2400-row strip and height 600 give 4 × 800 × 3000 = 9,600,000
		// bytes.
		return 4L * width * (strip.image().getHeight() + height);
	}
}
