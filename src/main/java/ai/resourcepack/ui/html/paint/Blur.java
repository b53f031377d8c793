package ai.resourcepack.ui.html.paint;

import ai.resourcepack.ui.html.RenderBudget;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Gaussian blur, done as three successive box blurs -- the standard trick to
 * approximate a Gaussian in O(1) per pixel.
 *
 * The box blur keeps a sliding-window sum, so a blur costs a few passes over
 * the pixels rather than sigma-squared.
 */
final class Blur {

	private Blur() {
	}

	/** Upper bound on sigma; larger requests are clamped to it. */
	private static final double MAX_SIGMA = 100_000;

	/**
	 * Largest box width the packed kernel handles: 257 * 255 is 65535, the most
	 * a 16-bit lane can hold.
	 */
	private static final int PACKED = 257;

	static void blur(BufferedImage img, double sigma, RenderBudget budget) {
		if (!(sigma >= 0.5)) {
			// Very small radii mean no blur; !(x >= 0.5) also catches NaN.
			return;
		}
		sigma = Math.min(sigma, MAX_SIGMA);
		int w = img.getWidth(), h = img.getHeight();
		int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		int[] sizes = boxes(sigma);
		// Small radii use the packed kernel: one lookup table plus the shared pool.
		// Large ones keep the per-channel path, because a packed sum holds each lane
		// to 16 bits and overflowing it carries across lanes, corrupting every pixel.
		if (sizes[2] > PACKED) {
			int[] plane = PixelPool.ints(w * h), out = PixelPool.ints(w * h);
			try {
				for (int shift = 0; shift < 32; shift += 8) {
					for (int i = 0, n = w * h; i < n; i++)
						plane[i] = px[i] >>> shift & 0xff;
					channel(plane, w, h, sizes, budget);
					// The first channel is copied rather than or-ed in, because pooled arrays may
					// still hold old data.
					if (shift == 0)
						System.arraycopy(plane, 0, out, 0, w * h);
					else
						for (int i = 0, n = w * h; i < n; i++)
							out[i] |= plane[i] << shift;
				}
				System.arraycopy(out, 0, px, 0, w * h);
			} finally {
				PixelPool.give(plane);
				PixelPool.give(out);
			}
			return;
		}
		int[] tmp = PixelPool.ints(w * h);
		int[] rb = PixelPool.ints(w), ag = PixelPool.ints(w);
		try {
			// Each size blurs rows from px into tmp, then columns from tmp back into px, so the
			// result ends up in px.
			for (int s : sizes) {
				int r = (s - 1) / 2;
				rows(px, tmp, w, h, r, budget);
				columns(tmp, px, w, h, r, rb, ag, budget);
			}
		} finally {
			PixelPool.give(tmp);
			PixelPool.give(rb);
			PixelPool.give(ag);
		}
	}

	/**
	 * Fill {@code img} with a shadow: the blur of its own alpha, tinted to a flat
	 * colour.
	 *
	 * Only the alpha channel is blurred (one component per pixel rather than
	 * four), and it is coloured with a lookup table (one array read per pixel).
	 */
	static void shadow(BufferedImage img, double sigma, int rgb, RenderBudget budget) {
		int w = img.getWidth(), h = img.getHeight(), n = w * h;
		int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

		// Lift the alpha out into its own pooled plane.
		int[] alpha = PixelPool.ints(n);
		try {
			for (int i = 0; i < n; i++)
				alpha[i] = px[i] >>> 24;
			// A sigma below 0.5, or NaN, leaves the alpha unblurred and only tints it.
			if (sigma >= 0.5)
				channel(alpha, w, h, boxes(Math.min(sigma, MAX_SIGMA)), budget);

			// Tint table: each alpha value maps to the shadow colour scaled by it.
			int[] colour = new int[256];
			int cr = rgb >> 16 & 255, cg = rgb >> 8 & 255, cb = rgb & 255;
			for (int v = 0; v < 256; v++)
				colour[v] = v << 24 | ((cr * v + 127) / 255) << 16 | ((cg * v + 127) / 255) << 8
						| ((cb * v + 127) / 255);
			for (int i = 0; i < n; i++)
				px[i] = colour[alpha[i]];
		} finally {
			PixelPool.give(alpha);
		}
	}

	/**
	 * Blur one 8-bit plane in place: one horizontal and one vertical box pass
	 * per size, each dividing by a long multiply and shift.
	 */
	private static void channel(int[] v, int w, int h, int[] sizes, RenderBudget budget) {
		int[] tmp = PixelPool.ints(w * h), sums = PixelPool.ints(w);
		try {
			for (int s : sizes) {
				int r = (s - 1) / 2;
				long m = divisor(s);
				// Horizontal: the edge pixels extend beyond the ends.
				int beyond = Math.max(0, r - (w - 1));
				for (int y = 0; y < h; y++) {
					budget.check();
					int row = y * w, sum = r * v[row] + beyond * v[row + w - 1], n = Math.min(r, w - 1);
					for (int i = 0; i <= n; i++)
						sum += v[row + i];
					for (int x = 0; x < w; x++) {
						// sum / s, rounded
						tmp[row + x] = (int) ((2L * sum + s) * m >>> 40);
						// The pixel at x + r + 1 enters and the one at x - r leaves, each clamped
						// to the row's ends.
						sum += v[row + Math.min(w - 1, x + r + 1)] - v[row + Math.max(0, x - r)];
					}
				}
				// Vertical.
				beyond = Math.max(0, r - (h - 1));
				int last = (h - 1) * w;
				for (int x = 0; x < w; x++)
					sums[x] = r * tmp[x] + beyond * tmp[last + x];
				int n = Math.min(r, h - 1);
				for (int j = 0; j <= n; j++)
					for (int x = 0; x < w; x++)
						sums[x] += tmp[j * w + x];
				for (int y = 0; y < h; y++) {
					budget.check();
					int row = y * w, out = Math.max(0, y - r) * w, in = Math.min(h - 1, y + r + 1) * w;
					for (int x = 0; x < w; x++)
						v[row + x] = (int) ((2L * sums[x] + s) * m >>> 40);
					for (int x = 0; x < w; x++)
						sums[x] += tmp[in + x] - tmp[out + x];
				}
			}
		} finally {
			PixelPool.give(tmp);
			PixelPool.give(sums);
		}
	}

	/**
	 * ⌈2^39 / d⌉, the multiplier that turns a rounded division by d into
	 * {@code (2*s + d) * m >>> 40}.
	 */
	private static long divisor(int d) {
		// This is ⌈2^40 / 2d⌉. For example, d 3 gives ⌈2^39 / 3⌉.
		return ((1L << 40) + 2L * d - 1) / (2L * d);
	}

	/**
	 * Rounded {@code s / d} for every s in [0, 255·d], as a byte table indexed by
	 * a lane sum. Built once per box width and shared.
	 */
	private static final AtomicReferenceArray<byte[]> QUOTIENTS = new AtomicReferenceArray<>(258);

	private static byte[] quotients(int d) {
		byte[] q = QUOTIENTS.get(d);
		if (q == null) {
			// The table has one entry per possible lane sum, 0..255·d.
			q = new byte[255 * d + 1];
			long m = divisor(d);
			for (int s = 0; s < q.length; s++)
				q[s] = (byte) ((2L * s + d) * m >>> 40);
			QUOTIENTS.set(d, q);
		}
		return q;
	}

	/**
	 * Red and blue are packed together, and alpha and green together, into one
	 * int each, each channel in its own 16-bit lane: {@code rb} holds red in the
	 * high lane and blue in the low one, {@code ag} alpha and green.
	 *
	 * <p>A running sum over a kernel of {@code 2r+1} keeps each lane's total at
	 * most {@code (2r+1) * 255}, which for r up to 128 is at most 65535, so
	 * nothing spills across the lane boundary. Each lane is divided through the
	 * quotient table and the four bytes are repacked into ARGB.
	 */
	private static int divide(int rb, int ag, byte[] q) {
		// Each lane's sum indexes the quotient table directly.
		return (q[ag >>> 16] & 0xff) << 24 | (q[rb >>> 16] & 0xff) << 16
				| (q[ag & 0xffff] & 0xff) << 8 | q[rb & 0xffff] & 0xff;
	}

	/** Horizontal box blur of radius {@code r} on packed pixels. */
	private static void rows(int[] src, int[] dst, int w, int h, int r, RenderBudget budget) {
		byte[] q = quotients(2 * r + 1);
		// Beyond either end the edge pixel repeats; when the radius reaches past the
		// row, the last pixel also counts once for each position of overhang.
		int beyond = Math.max(0, r - (w - 1));
		for (int y = 0; y < h; y++) {
			budget.check();
			int row = y * w;
			int first = src[row], last = src[row + w - 1];
			// 0xff00ff puts red and blue in separate 16-bit lanes. Shifting by 8 first does the
			// same for alpha and green.
			int rb = r * (first & 0xff00ff) + beyond * (last & 0xff00ff);
			int ag = r * (first >>> 8 & 0xff00ff) + beyond * (last >>> 8 & 0xff00ff);
			int n = Math.min(r, w - 1);
			for (int i = 0; i <= n; i++) {
				int p = src[row + i];
				rb += p & 0xff00ff;
				ag += p >>> 8 & 0xff00ff;
			}
			for (int x = 0; x < w; x++) {
				dst[row + x] = divide(rb, ag, q);
				int out = src[row + Math.max(0, x - r)], in = src[row + Math.min(w - 1, x + r + 1)];
				// Packed add and subtract are linear, so a borrow between lanes cancels once each
				// lane's total is back within 0..65535.
				rb += (in & 0xff00ff) - (out & 0xff00ff);
				ag += (in >>> 8 & 0xff00ff) - (out >>> 8 & 0xff00ff);
			}
		}
	}

	/** Vertical box blur, done column-at-a-time with one running row of sums. */
	private static void columns(int[] src, int[] dst, int w, int h, int r, int[] rb, int[] ag, RenderBudget budget) {
		byte[] q = quotients(2 * r + 1);
		int beyond = Math.max(0, r - (h - 1)), last = (h - 1) * w;
		for (int x = 0; x < w; x++) {
			int f = src[x], l = src[last + x];
			rb[x] = r * (f & 0xff00ff) + beyond * (l & 0xff00ff);
			ag[x] = r * (f >>> 8 & 0xff00ff) + beyond * (l >>> 8 & 0xff00ff);
		}
		int n = Math.min(r, h - 1);
		for (int j = 0; j <= n; j++) {
			int row = j * w;
			for (int x = 0; x < w; x++) {
				int p = src[row + x];
				rb[x] += p & 0xff00ff;
				ag[x] += p >>> 8 & 0xff00ff;
			}
		}
		for (int y = 0; y < h; y++) {
			budget.check();
			int row = y * w, out = Math.max(0, y - r) * w, in = Math.min(h - 1, y + r + 1) * w;
			for (int x = 0; x < w; x++)
				dst[row + x] = divide(rb[x], ag[x], q);
			for (int x = 0; x < w; x++) {
				int pi = src[in + x], po = src[out + x];
				rb[x] += (pi & 0xff00ff) - (po & 0xff00ff);
				ag[x] += (pi >>> 8 & 0xff00ff) - (po >>> 8 & 0xff00ff);
			}
		}
	}

	/**
	 * How many pixels beyond the edge the blur can reach -- its total box
	 * radius.
	 */
	static int support(double sigma) {
		if (!(sigma >= 0.5))
			return 0;
		int sum = 0;
		for (int s : boxes(Math.min(sigma, MAX_SIGMA)))
			sum += (s - 1) / 2;
		return sum;
	}

	/**
	 * How much to shrink a blur by before running it: 1 below a sigma of six,
	 * otherwise sigma / 3 up to 16. This is {@link #step} as a ratio.
	 */
	static double shrink(double sigma) {
		return sigma >= 6 ? Math.min(16, sigma / 3) : 1;
	}

	/**
	 * Whole-pixel downscale factor for a blur: 1 below a sigma of six, otherwise
	 * floor(sigma / 3) up to 16.
	 */
	static int step(double sigma) {
		return sigma >= 6 ? (int) Math.min(16, Math.floor(sigma / 3)) : 1;
	}

	/**
	 * Blur a copy scaled down by {@code k}, to be drawn back up over the
	 * original; the bilinear upscale does the smoothing. With {@code k <= 1} the
	 * source itself is blurred and returned.
	 */
	static BufferedImage blurredCopy(BufferedImage src, double sigma, int k, RenderBudget budget) {
		if (k <= 1) {
			blur(src, sigma, budget);
			return src;
		}
		// Integer division drops leftover edge pixels. For example, 100 / 3 gives 33.
		int w = src.getWidth() / k, h = src.getHeight() / k;
		// Uncleared: the Src draw below overwrites every pixel.
		BufferedImage small = PixelPool.uncleared(w, h, src.getType());
		Graphics2D g = small.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		// Src, because reused memory is not blank.
		g.setComposite(AlphaComposite.Src);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		// The image is k times smaller, so sigma shrinks by k too.
		blur(small, sigma / k, budget);
		return small;
	}

	/**
	 * Three odd box-blur widths whose successive passes approximate a Gaussian of
	 * the given sigma.
	 */
	private static int[] boxes(double sigma) {
		// The ideal box width for three passes is sqrt(12σ²/3 + 1). For example, σ 2 gives 4.12,
		// which floors to 4 and drops to the odd 3, so wu is 5.
		double ideal = Math.sqrt(12 * sigma * sigma / 3 + 1);
		int wl = (int) Math.floor(ideal);
		if (wl % 2 == 0)
			wl--;
		int wu = wl + 2;
		double mIdeal = (12 * sigma * sigma - 3.0 * wl * wl - 12 * wl - 9) / (-4 * wl - 4);
		// For σ 2, mIdeal is -24 / -16 = 1.5, which rounds to 2, so the widths are [3, 3, 5].
		long m = Math.round(mIdeal);
		int[] out = new int[3];
		for (int i = 0; i < 3; i++)
			out[i] = i < m ? wl : wu;
		return out;
	}
}
