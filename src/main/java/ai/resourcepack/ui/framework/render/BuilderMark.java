package ai.resourcepack.ui.framework.render;

/**
 * Hides a tag's bit pattern in the builder image: pseudo-randomly chosen
 * 2x2 builder cells in flat areas get their Cb raised just far enough to
 * move the cell into the next chroma level.
 *
 * Which cells are touched, and the bit order of the tag, must match the
 * reading side.
 */
public final class BuilderMark {
	/** One in DENSITY hashed builder cells is eligible for the mark. */
	static final int DENSITY = 8;

	private BuilderMark() {
	}

	/**
	 * Four characters give 32 bits, so lit() picks a tag bit with (h >>> 1) % 32.
	 */
	private static final int[] TAG_BITS = bits("MCG1");

	/**
	 * The mark's bit sequence, MSB-first per character - this ORDER is
	 * the contract with the reading side.
	 */
	private static int[] bits(String tag) {
		int[] out = new int[tag.length() * 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (tag.charAt(i / 8) >> (7 - i % 8)) & 1;
		return out;
	}

	/** Mixes a builder cell's coordinates into a 32-bit hash. */
	static int hash(int bx, int by) {
		int h = bx * 374761393 + by * 0x27D4EB2F + 28003;
		h = (h ^ h >>> 13) * 1274126177;
		h = (h ^ h >>> 15) * 0x2C1B3C6D;
		return h ^ (h >>> 16);
	}

	/** Whether cell (bx,by) is selected and its tag bit calls for a raise. */
	static boolean lit(int bx, int by) {
		int h = hash(bx, by);
		// Bits from 9 up decide eligibility; h >>> 1 is never negative, so the tag index below is
		// always in range.
		if (Integer.remainderUnsigned(h >>> 9, DENSITY) != 0)
			return false;
		// A cell is raised when its tag bit differs from the hash's low bit.
		return (TAG_BITS[(h >>> 1) % TAG_BITS.length]
				^ (h & 1)) == 1;
	}

	/**
	 * Raises the Cb chroma level of the lit builder cells inside the given
	 * pixel range, marking every tile it writes as dirty.
	 */
	public static void apply(Palette palette, Tiles ycc, int width, int height, int cols,
			int x0, int y0, int x1, int y1, boolean[] dirty) {
		int bw = width / 2, bh = height / 2;
		// Starting at cell 1 and rounding up keeps flat()'s 6x6 window from reaching below pixel
		// 0.
		int bx0 = Math.max(1, (x0 + 1) / 2), by0 = Math.max(1, (y0 + 1) / 2);
		// Ending two cells short keeps the window inside the image, and the cell's pixels stay
		// below x1 and y1. With width 256, the last cell is 126 and the window ends at pixel 255.
		int bx1 = Math.min(bw - 2, x1 / 2 - 1), by1 = Math.min(bh - 2, y1 / 2 - 1);
		for (int by = by0; by <= by1; by++)
			for (int bx = bx0; bx <= bx1; bx++) {
				// Cells on the corners of the 64-cell grid are left alone.
				if ((bx & 63) == 0 && (by & 63) == 0) continue;
				if (!lit(bx, by)) continue;
				// A cell starts on an even pixel and tiles are 128 wide, so all four of its pixels
				// lie in tile t.
				int t = tile(cols, 2 * bx, 2 * by), c = at(2 * bx, 2 * by);
				byte[] m = ycc.read(t);
				int y = m[c] & 0xff, cb = m[c + 1] & 0xff, cr = m[c + 2] & 0xff;
				// Zero chroma means transparent: leave it.
				if (cb == 0 && cr == 0) continue;
				// flat() requires the cell's four Cb values to be equal, so cb * 4 is their sum.
				int level = palette.chromaLevelOf(cb * 4);
				// Level 63 is the top and has no next level.
				if (level >= 63 || !flat(palette, ycc, cols, bx, by, y, cb, cr, level)) continue;
				// Smallest offset k that moves the 2x2 Cb sum into the next level.
				int k = 1;
				while (k <= 16 && palette.chromaLevelOf(cb * 4 + k) == level) k++;
				// Gives up when 16 steps don't leave the level or the sum skips past level + 1.
				if (k > 16 || palette.chromaLevelOf(cb * 4 + k) != level + 1) continue;
				// Highest Cb written is cb plus k / 4 rounded up. For k = 6 the pixels get cb+2,
				// cb+2, cb+1 and cb+1, and ncb is cb+2.
				int ncb = cb + (k + 3) / 4;
				if (ncb > 255) continue;
				byte[] w = ycc.write(t);
				for (int i = 0; i < 4; i++) {
					// Pixel i sits at row i>>1, column i&1 of the cell, with 128 pixels per tile
					// row and 3 bytes per pixel.
					int p = c + (((i>>1) * 128 + (i&1)) * 3);
					// Spread k over the four pixels so their Cb sum is cb * 4 + k.
					w[p + 1] = (byte) (cb + k / 4 + (i < k % 4 ? 1 : 0));
				}
				dirty[t] = true;
			}
	}

	private static int tile(int cols, int px, int py) {
		return (py >> 7) * cols + (px >> 7);
	}

	private static int at(int px, int py) {
		return (((py & 127) << 7) + (px & 127)) * 3;
	}

	/**
	 * Whether the 6x6 pixels around the cell (the cell plus a ring of one
	 * builder cell) share its luma and Cr. The cell's own four pixels must
	 * also share its Cb; ring pixels may differ in Cb as long as they stay
	 * in the same or the next chroma level.
	 */
	private static boolean flat(Palette palette, Tiles ycc, int cols,
			int bx, int by, int y, int cb, int cr, int level) {
		// The window can cross a tile edge, so each pixel looks up its own tile.
		for (int py = 2 * by - 2; py < 2 * by + 4; py++)
			for (int px = 2 * bx - 2; px < 2 * bx + 4; px++) {
				byte[] m = ycc.read(tile(cols, px, py));
				int i = at(px, py);
				if ((m[i] & 255) != y || (m[i + 2] & 255) != cr) return false;
				int b = m[i + 1] & 255;
				if (b != cb) {
					boolean middle = px >= 2*bx && px < 2*bx+2 && py >= 2*by && py < 2*by+2;
					if (middle) return false;
					int l = palette.chromaLevelOf(b * 4);
					if (l != level && l != level + 1) return false;
				}
			}
		return true;
	}

	/**
	 * Access to the builder's 128x128 YCbCr tiles. {@link #write} returns
	 * the array to modify in place.
	 */
	public interface Tiles {
		byte[] read(int tile);
		byte[] write(int tile);
	}
}
