package ai.resourcepack.ui.html.paint;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scratch pixels shared by every painting thread: temporary images, whole
 * frame pictures and int arrays, handed out and taken back so that a busy
 * page does not allocate them afresh each frame.
 *
 * <p>Images are plain int-backed {@link BufferedImage}s whose row stride is
 * their width, so callers may index their {@link DataBufferInt} as
 * {@code y * width + x}. Images are pooled per exact size and type; int arrays
 * per power of two, so {@link #ints} may return a longer array than asked.
 * Each kind keeps at most a fixed number of bytes; past that, the sizes used
 * least lately are let go to the garbage collector.
 */
public final class PixelPool {

	/** The bytes kept of each kind. */
	static final long MAX_BYTES = 64L << 20;

	private static final Shelf IMAGES = new Shelf();
	private static final Shelf PICTURES = new Shelf();
	private static final Shelf INTS = new Shelf();

	private PixelPool() {}

	/** A {@code w}×{@code h} image of the given int type whose pixels may hold old data. */
	public static BufferedImage uncleared(int w, int h, int type) {
		BufferedImage img = (BufferedImage) IMAGES.take(key(w, h, type));
		return img != null ? img : new BufferedImage(w, h, type);
	}

	/** A {@code w}×{@code h} image of the given int type with every pixel 0 (transparent). */
	public static BufferedImage image(int w, int h, int type) {
		BufferedImage img = uncleared(w, h, type);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), 0);
		return img;
	}

	/** Gives back an image from {@link #image} or {@link #uncleared}; null is ignored. */
	public static void give(BufferedImage img) {
		if (img != null) IMAGES.put(key(img.getWidth(), img.getHeight(), img.getType()), img);
	}

	/** A full-frame {@code TYPE_INT_ARGB_PRE} picture; its pixels may hold an earlier frame. */
	public static BufferedImage picture(int w, int h) {
		BufferedImage img = (BufferedImage) PICTURES.take(key(w, h, BufferedImage.TYPE_INT_ARGB_PRE));
		return img != null ? img : new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
	}

	/** Gives back a picture from {@link #picture}; null is ignored. */
	public static void givePicture(BufferedImage img) {
		if (img != null) PICTURES.put(key(img.getWidth(), img.getHeight(), img.getType()), img);
	}

	/** An array of at least {@code n} ints with undefined contents. */
	public static int[] ints(int n) {
		int size = n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
		if (size < n) return new int[n]; // beyond the largest power of two
		int[] a = (int[]) INTS.take(size);
		return a != null ? a : new int[size];
	}

	/** Gives back an array from {@link #ints}; it serves later requests up to its length. */
	public static void give(int[] a) {
		if (a != null && a.length > 0) INTS.put(Integer.highestOneBit(a.length), a);
	}

	private static long key(int w, int h, int type) {
		return (long) w << 36 | (long) h << 8 | type;
	}

	/** Items of one kind by key, within {@link #MAX_BYTES}. */
	private static final class Shelf {
		/** In order of use, so the sizes used least lately make way first. */
		private final Map<Long, ArrayDeque<Object>> free = new LinkedHashMap<>(16, 0.75f, true);
		private long bytes;

		synchronized Object take(long key) {
			ArrayDeque<Object> q = free.get(key);
			Object o = q == null ? null : q.poll();
			if (o != null) bytes -= bytes(o);
			return o;
		}

		synchronized void put(long key, Object o) {
			long size = bytes(o);
			if (size > MAX_BYTES) return;
			for (Iterator<ArrayDeque<Object>> it = free.values().iterator(); bytes + size > MAX_BYTES && it.hasNext(); ) {
				ArrayDeque<Object> q = it.next();
				while (bytes + size > MAX_BYTES && !q.isEmpty()) bytes -= bytes(q.pollLast());
				if (q.isEmpty()) it.remove();
			}
			free.computeIfAbsent(key, k -> new ArrayDeque<>()).push(o);
			bytes += size;
		}

		private static long bytes(Object o) {
			return o instanceof int[] a ? 4L * a.length
					: 4L * ((BufferedImage) o).getWidth() * ((BufferedImage) o).getHeight();
		}
	}
}
