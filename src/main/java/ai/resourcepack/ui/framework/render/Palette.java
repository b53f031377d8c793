package ai.resourcepack.ui.framework.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * Maps YCbCr image data to map colour bytes.
 *
 * <p>Symbols are 240 distinct map colours addressed by slot; a slot is a luma
 * level times {@link #DIGITS} plus a 3-bit chroma digit. Four further colours
 * serve as markers. Plain encoding instead picks the nearest opaque map colour
 * per pixel.</p>
 */
public final class Palette {
    /** Luma levels in the symbol set. */
    public static final int LUMA_LEVELS = 30;
    /** Chroma digit values per luma level. */
    public static final int DIGITS = 8;
    /** Number of symbol slots. */
    public static final int SYMBOLS = 240;
    /** 4x4 Bayer threshold matrix. */
    static final int[] BAYER = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};
    /** Map colour id -> RGB for the opaque ids. */
    public final int[] rgbById = new int[256];
    /** Symbol slot -> map colour byte. */
    public final byte[] symbolId = new byte[SYMBOLS];
    /** Symbol slot -> the map colour's RGB. */
    public final int[] symbolRgb = new int[SYMBOLS];
    /** The four marker colour bytes. */
    public final byte[] markerId = new byte[4];
    /** Markers -> RGB. */
    public final int[] markerRgb = new int[4];
    /** Finds a colour's slot by perfect hashing; verified collision-free at load. */
    public final SymbolHash symbolHash;
    /** The transparent map colour byte. */
    public static final byte CLEAR_ID = 0;

    /** 5-bit-per-channel RGB cube -> nearest opaque map colour under a green-weighted distance. */
    private final byte[] plainLut = new byte[32768];
    /** (Bayer index << 8 | Y) -> dithered luma level times DIGITS. */
    private final int[] lumaRow = new int[256 * 16];
    /** Same scale with rounding to nearest instead of dithering. */
    private final int[] lumaNearest = new int[256 * 16];
    /** Sum of four chroma samples -> chroma level 0..63. */
    private final int[] chromaLevel = new int[1021];
    /** Whether encoding dithers by default. */
    private final boolean dither;
    /** Bounds result when no cell is opaque. */
    public static final int NO_BOUNDS = -1;

    /** Builds a palette with dithering enabled. */
    public Palette(IntUnaryOperator colorOf) {
        this(colorOf, true);
    }

    /**
     * @param colorOf map colour id -> ARGB; ids it throws for are skipped
     * @param dither  whether encoding dithers by default
     */
    public Palette(IntUnaryOperator colorOf, boolean dither) {
        this.dither = dither;
        // Collect opaque colours; the first id of each distinct RGB is a candidate
        // symbol or marker.
        Map<Integer, Integer> distinct = new LinkedHashMap<>();
        List<Integer> opaque = new ArrayList<>();
        // Ids 0 to 3 are never read, so they can be neither symbol nor marker.
        for (int id = 4; id < 256; id++) {
            int argb;
            try {
                argb = colorOf.applyAsInt(id);
            } catch (RuntimeException ignored) {
                continue; // out of this table's range - unusable
            }
            // Only fully opaque colours are kept.
            if (argb >>> 24 != 0xFF) continue;
            rgbById[id] = argb & 0xFFFFFF;
            opaque.add(id);
            // putIfAbsent keeps the lowest id per RGB. The linked map keeps ascending id order,
            // which decides which colours become symbols and which become markers.
            distinct.putIfAbsent(argb & 0xFFFFFF, id);
        }
        var unique = new ArrayList<>(distinct.values());
        // 240 symbols plus 4 markers.
        if (unique.size() < SYMBOLS + 4)
            throw new IllegalStateException(
                    "Only " + unique.size() + " distinct map colours, need " + (SYMBOLS + 4));

        int[] colours = new int[SYMBOLS];
        for (int s = 0; s < SYMBOLS; s++) colours[s] = rgbById[unique.get(s)];
        symbolHash = new SymbolHash(colours);
        for (int i = 0; i < SYMBOLS; i++) {
            // A symbol's slot is whatever the hash gives its colour, not its place in the list.
            // Changing the hash or the colour set therefore changes the slots.
            int s = symbolHash.lookup(colours[i]);
            symbolId[s] = (byte) (int) unique.get(i);
            symbolRgb[s] = colours[i];
        }
        for (int m = 0; m < 4; m++) {
            markerId[m] = (byte) (int) unique.get(SYMBOLS + m);
            markerRgb[m] = rgbById[unique.get(SYMBOLS + m)];
        }

        // Nearest opaque colour for every point of the 5-bit RGB cube.
        for (int r = 0; r < 32; r++)
            for (int g = 0; g < 32; g++)
                for (int b = 0; b < 32; b++) {
                    // Spreads 0..31 over 0..255: 31 gives 255 and 16 gives 131.
                    int rr = r * 255 / 31, gg = g * 255 / 31, bb = b * 255 / 31;
                    // The size check above guarantees opaque is not empty.
                    int best = opaque.get(0);
                    long bestD = Long.MAX_VALUE;
                    for (int id : opaque) {
                        int c = rgbById[id];
                        int dr = rr - (c >> 16 & 0xFF), dg = gg - (c >> 8 & 0xFF), db = bb - (c & 0xFF);
                        long d = 3L * dr * dr + 6L * dg * dg + (long) db * db; // green-weighted distance
                        // Strict less-than keeps the lowest id on a tie.
                        if (d < bestD) {
                            bestD = d;
                            best = id;
                        }
                    }
                    // The index is r << 10 | g << 5 | b, the same order encodePlain and plain()
                    // use.
                    plainLut[r << 10 | g << 5 | b] = (byte) best;
                }

        // k is Bayer index << 8 | Y, and the offset runs from -0.47 to +0.47 of a level. Y 128
        // maps to 14.56, giving level 14 at threshold 0 and 15 at threshold 15, stored as 112 and
        // 120.
        for (int k = 0; k < lumaRow.length; k++) {
            float offset = (BAYER[k >> 8] + 0.5f) / 16f - 0.5f; // Bayer threshold offset in level units
            int level = Math.round((k & 255) / 255f * (LUMA_LEVELS - 1) + offset);
            lumaRow[k] = Math.max(0, Math.min(LUMA_LEVELS - 1, level)) * DIGITS;
            int nearest = Math.round((k & 255) / 255f * (LUMA_LEVELS - 1));
            lumaNearest[k] = Math.max(0, Math.min(LUMA_LEVELS - 1, nearest)) * DIGITS;
        }
        // Mean of the four samples, centred on 128, scaled to 64 levels.
        for (int sum = 0; sum < chromaLevel.length; sum++)
            chromaLevel[sum] = Math.max(0, Math.min(0x3F,
                    Math.round((sum / 4f - 128f) / 255f * 63f) + 32));
    }

    /** True when encoding dithers by default. */
    public boolean dither() {
        return dither;
    }

    /** Layer bounds code: six bits each for first cell x,y and last cell x,y. */
    public static final int FULL_BOUNDS = boundsOf(0, 0, 63, 63);
    /** Highest valid move/resize edge value used by layer packets. */
    public static final int MAX_EDGE = 239 * SYMBOLS + 239;
    /** Layer side flag: along Z. */
    public static final int LAYER_ALONG_Z = 2;
    /** Layer side flag: looks toward negative. */
    public static final int LAYER_LOOKS_NEGATIVE = 1;
    /** Number of layer priorities; higher values are clamped. */
    public static final int LAYER_PRIORITIES = 60;

    /** Packs cell bounds, six bits per coordinate. */
    public static int boundsOf(int bx0, int by0, int bx1, int by1) {
        // Coordinates are not masked: each must be 0..63 or it spills into the next field.
        return bx0 | by0 << 6 | bx1 << 12 | by1 << 18;
    }

    /**
     * Encodes a 128x128 region as symbols using the palette's default dither.
     *
     * Each 2x2 block shares quantised Cb and Cr levels, split into 3-bit digits
     * across its four pixels, while each pixel keeps its own luma level. The
     * top-left 2x2 carries the markers. Returns the bounds of the opaque cells,
     * -1 when all are clear, or {@link #FULL_BOUNDS} when {@code clear} is off.
     */
    public int encodeHi(byte[] ycc, int stride, int ox, int oy, byte[] out, boolean clear) {
        return encodeHi(ycc, stride, ox, oy, out, clear, dither);
    }

    /** As {@link #encodeHi(byte[], int, int, int, byte[], boolean)} with an explicit dither choice. */
    public int encodeHi(byte[] ycc, int stride, int ox, int oy, byte[] out, boolean clear,
            boolean dither) {
        int[] lumaRow = dither ? this.lumaRow : lumaNearest;
        // Bounds of the opaque 2x2 cells.
        int bx0 = 64, by0 = 64, bx1 = -1, by1 = -1;
        for (int by = 0; by < 128; by += 2) {
            // Three bytes per pixel; stride counts pixels.
            int r0 = ((oy + by) * stride + ox) * 3, r1 = r0 + stride * 3;
            // This is the Bayer row times 4, shifted past the Y byte. bx is even, so the column
            // term is 0 or 2, and + 256 selects the next column.
            int cellTop = (by & 3) * 4 << 8, cellBottom = ((by + 1) & 3) * 4 << 8;
            for (int bx = 0; bx < 128; bx += 2) {
                int a = r0 + bx * 3, b = a + 3, c = r1 + bx * 3, d = c + 3, o = by * 128 + bx;
                if (clear) {
                    // Two or more clear pixels clear the whole 2x2.
                    boolean ca = isClear(ycc, a), cb = isClear(ycc, b), cc = isClear(ycc, c), cd = isClear(ycc, d);
                    int n = (ca ? 1 : 0) + (cb ? 1 : 0) + (cc ? 1 : 0) + (cd ? 1 : 0);
                    if (n >= 2) {
                        out[o] = out[o + 1] = out[o + 128] = out[o + 129] = CLEAR_ID;
                        continue;
                    }
                    if (n == 1) { // the one clear pixel borrows an opaque neighbour's sample
                        // With one clear pixel, a is opaque unless it is the clear one, in which
                        // case d is.
                        int opaque = ca ? d : a;
                        if (ca) a = opaque;
                        else if (cb) b = opaque;
                        else if (cc) c = opaque;
                        else d = opaque;
                    }
                    // Bounds are in 2x2 cells, 0..63, and only cover cells that were not cleared.
                    int x = bx >> 1, y = by >> 1;
                    if (x < bx0) bx0 = x;
                    if (x > bx1) bx1 = x;
                    if (y < by0) by0 = y;
                    // Rows run downward, so the latest opaque row is the last one.
                    by1 = y;
                }
                // Four samples sum to at most 1020, the last table index.
                int qcb = chromaLevel[(ycc[a + 1] & 255) + (ycc[b + 1] & 255)
                        + (ycc[c + 1] & 255) + (ycc[d + 1] & 255)];
                int qcr = chromaLevel[(ycc[a + 2] & 255) + (ycc[b + 2] & 255)
                        + (ycc[c + 2] & 255) + (ycc[d + 2] & 255)];
                // Each pixel's slot pairs its luma level with one 3-bit chroma digit.
                int col = (bx & 3) << 8;
                // A slot is luma level * 8 plus a digit, at most 29 * 8 + 7 = 239. Cb's high and
                // low digits go on the top row, Cr's on the bottom.
                out[o] = symbolId[lumaRow[cellTop + col + (ycc[a] & 255)] + (qcb >> 3)];
                out[o + 1] = symbolId[lumaRow[cellTop + col + 256 + (ycc[b] & 255)] + (qcb & 7)];
                out[o + 128] = symbolId[lumaRow[cellBottom + col + (ycc[c] & 255)] + (qcr >> 3)];
                out[o + 129] = symbolId[lumaRow[cellBottom + col + 256 + (ycc[d] & 255)] + (qcr & 7)];
            }
        }
        // The top-left 2x2 always carries the markers.
        out[0] = markerId[0];
        out[1] = markerId[1];
        out[128] = markerId[2];
        out[129] = markerId[3];
        // With clear off no cell was tracked, so full bounds are reported.
        if (!clear) return FULL_BOUNDS;
        return bx1 < 0 ? NO_BOUNDS : boundsOf(bx0, by0, bx1, by1);
    }

    /** Chroma level for a sum of four samples, clamped to the table. */
    public int chromaLevelOf(int sum) {
        // Sum 512 (mean 128) gives level 32, 0 gives 0, and 1020 gives 63. Clamping lets callers
        // pass sums above 1020 and get level 63.
        return chromaLevel[Math.max(0, Math.min(chromaLevel.length - 1, sum))];
    }

    /** A pixel with Cb and Cr both zero is transparent. */
    public static boolean isClear(byte[] ycc, int i) {
        // The OR is zero only when both bytes are zero.
        return (ycc[i + 1] | ycc[i + 2]) == 0;
    }

    /** Writes the tint's four channels as symbols. */
    private void markTint(byte[] own, int tint) {
        // Red, green and blue go to cells 4, 5 and 132, and alpha to 133. tintLevel masks off the
        // higher bits.
        own[4] = symbolId[tintLevel(tint >> 16)];
        own[5] = symbolId[tintLevel(tint >> 8)];
        own[132] = symbolId[tintLevel(tint)];
        own[133] = symbolId[tintLevel(tint >>> 24)];
    }

    /** Scales a 0..255 channel to a 0..239 symbol slot. */
    private static int tintLevel(int channel) {
        // 255 maps to 239 and 128 to 120.
        return Math.round((channel & 0xff) * 239 / 255.0F);
    }

    /**
     * Returns a copy of the plane carrying its tile grid size, its own tile
     * position and the tint in the header cells.
     */
    public byte[] markTiled(byte[] hi, int cols, int rows, int col, int row, int tint) {
        // Works on a copy, so hi is not changed.
        byte[] own = hi.clone();
        // Both bottom header cells get marker 3, where encodeHi writes markers 2 and 3.
        own[128] = markerId[3];
        own[129] = markerId[3];
        // Values above 239 saturate at slot 239.
        own[2] = symbolId[Math.min(SYMBOLS - 1, cols)];
        own[3] = symbolId[Math.min(SYMBOLS - 1, rows)];
        own[130] = symbolId[Math.min(SYMBOLS - 1, col)];
        own[131] = symbolId[Math.min(SYMBOLS - 1, row)];
        markTint(own, tint);
        return own;
    }

    /** A blank signature plane carrying grid size, tint and flags. */
    public byte[] markSignature(int cols, int rows, int tint, int flags) {
        // The tile position cells get 239.
        byte[] own = markTiled(new byte[16384], cols, rows, 239, 239, tint);
        own[0] = markerId[0];
        own[1] = markerId[1];
        // flags indexes symbolId directly and must be 0..239.
        own[6] = signatureFlags(flags);
        return own;
    }

    /** The symbol byte carrying the signature flags. */
    public byte signatureFlags(int flags) {
        return symbolId[flags];
    }

    /**
     * Writes the layer header into the plane in place: grid size, position,
     * speed, priority and side, and the include and exclude rectangles.
     */
    public byte[] markLayer(byte[] hi, int cols, int rows, int x, int y,
            int speed, int side, int priority, int[] include, int[] exclude) {
        // Swapped first markers identify a layer plane.
        hi[0] = markerId[1];
        hi[1] = markerId[0];
        // As in markTiled, the bottom row gets marker 3 twice.
        hi[128] = markerId[3];
        hi[129] = markerId[3];
        hi[2] = symbolId[Math.min(SYMBOLS - 1, cols)];
        hi[3] = symbolId[Math.min(SYMBOLS - 1, rows)];
        // x takes cells 130-131 and y takes 14-15; each is two base-240 digits.
        edge(hi, 130, x);
        edge(hi, 14, y);
        // Speed as three base-240 digits.
        int s = Math.max(0, Math.min(SYMBOLS * SYMBOLS * SYMBOLS - 1, speed));
        // The maximum is 240^3 - 1 = 13,823,999. 100000 becomes the digits 1, 176 and 160.
        hi[4] = symbolId[s / (SYMBOLS * SYMBOLS)];
        hi[5] = symbolId[s / SYMBOLS % SYMBOLS];
        hi[132] = symbolId[s % SYMBOLS];
        // Priority and the two side bits share one slot.
        hi[133] = symbolId[Math.max(0, Math.min(LAYER_PRIORITIES - 1, priority)) * 4 + (side & 3)];
        // Include fills cells 6-9 on both header rows and exclude fills 10-13. Each array needs at
        // least four entries.
        rect(hi, 6, include);
        rect(hi, 10, exclude);
        return hi;
    }

    /** Writes the quarter hint into the layer plane in place. */
    public byte[] markLayerHint(byte[] hi, int quarter) {
        // quarter must be 0..239.
        hi[142] = symbolId[quarter];
        return hi;
    }

    private void rect(byte[] hi, int x, int[] r) {
        edge(hi, x, r[0]);
        edge(hi, 128 + x, r[1]);
        edge(hi, x + 2, r[2]);
        edge(hi, 128 + x + 2, r[3]);
    }

    private void edge(byte[] hi, int at, int v) {
        // MAX_EDGE is 57,599, the largest two-digit base-240 value; 1000 becomes 4 and 40.
        int e = Math.max(0, Math.min(MAX_EDGE, v));
        hi[at] = symbolId[e / SYMBOLS];
        hi[at + 1] = symbolId[e % SYMBOLS];
    }

    /**
     * Encodes a 128x128 region as plain map colours, one byte per pixel: each
     * pixel is converted to RGB, optionally Bayer-dithered, and looked up in the
     * 5-bit cube.
     */
    public void encodePlain(byte[] ycc, int stride, int ox, int oy, byte[] out, boolean clear) {
        encodePlain(ycc, stride, ox, oy, out, clear, dither);
    }

    public void encodePlain(byte[] ycc, int stride, int ox, int oy, byte[] out, boolean clear,
            boolean dither) {
        for (int y = 0; y < 128; y++) {
            int i = ((oy + y) * stride + ox) * 3;
            for (int x = 0; x < 128; x++) {
                if (clear && isClear(ycc, i)) {
                    out[y * 128 + x] = CLEAR_ID;
                    i += 3;
                    continue;
                }
                int yy = ycc[i] & 255;
                int cb = (ycc[i + 1] & 255) - 128, cr = (ycc[i + 2] & 255) - 128;
                i += 3;
                // The offset is -4..3: the Bayer value 0..15 halved, minus 4.
                int d = dither ? BAYER[(y & 3) * 4 + (x & 3)] / 2 - 4 : 0;
                // Fixed point over 65536: 91881, 22554, 46802 and 116130 stand for 1.402, 0.344,
                // 0.714 and 1.772. The >> 3 keeps the top five bits.
                int r = clamp(yy + (91881 * cr >> 16) + d) >> 3;
                int g = clamp(yy - (22554 * cb + 46802 * cr >> 16) + d) >> 3;
                int b = clamp(yy + (116130 * cb >> 16) + d) >> 3;
                out[y * 128 + x] = plainLut[r << 10 | g << 5 | b];
            }
        }
    }

    /** Nearest plain map colour for an RGB triple. */
    public byte plain(int rgb) {
        // Takes the top five bits of each channel, in the table's r, g, b order.
        return plainLut[(rgb >> 19 & 0x1F) << 10 | (rgb >> 11 & 0x1F) << 5 | (rgb >> 3 & 0x1F)];
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    public static void rgbToYcc(int p, byte[] out, int at) {
        int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
        // The luma weights sum to 65536, so white gives 255 and no clamp is needed; adding 32768
        // rounds.
        out[at] = (byte) (19595 * r + 38470 * g + 7471 * b + 32768 >> 16);
        // The Cb and Cr weights each sum to zero, so greys give 128.
        out[at + 1] = (byte) clamp((-11059 * r - 21709 * g + 32768 * b + 32768 >> 16) + 128);
        out[at + 2] = (byte) clamp((32768 * r - 27439 * g - 5329 * b + 32768 >> 16) + 128);
    }

    public static int yccToRgb(int y, int cb, int cr) {
        cb -= 128;
        cr -= 128;
        // The casts truncate toward zero before clamping.
        return clamp((int) (y + 1.402 * cr)) << 16
                | clamp((int) (y - 0.344136 * cb - 0.714136 * cr)) << 8
                | clamp((int) (y + 1.772 * cb));
    }
}
