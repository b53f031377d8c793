package ai.resourcepack.ui.framework.world;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.HoverLayers;
import ai.resourcepack.ui.framework.render.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class LayerSet implements HoverLayers {

    /** An empty rectangle: a free tile includes and excludes nothing. */
    private static final int[] NOWHERE = {0, 0, 0, 0};

    final MapWall wall;
    final Canvas canvas;
    private final Palette palette;
    private final int cols, rows;
    private final int speed, side;

    /**
     * Every map in the wall, held or free. One blank tile is shared by all of
     * them until they are first given out.
     */
    private final Object[] owner;
    private final int[] atX;
    private final int[] atY;
    private final byte[][] shown;

    /**
     * The tile each slot last displayed, so an arm can reuse a free slot when
     * the same tile is back in the same place.
     */
    private final byte[][] source;
    private final Map<Object, int[]> held = new HashMap<>();
    private int used;

    /** The wall's current turn, mixed into every held tile. */
    private int quarter;

    /** Bumped on every arm and release; read without the lock. */
    private volatile int changes;

    LayerSet(Palette palette, Canvas canvas, MapWall wall, int cols, int rows, double speed, int side) {
        this.palette = palette; this.canvas = canvas; this.wall = wall;
        this.cols = cols; this.rows = rows;
        // Kept as fixed point over 32768, so a speed of 0.5 is stored as 16384.
        this.speed = (int) Math.round(speed*32768);
        this.side = side;

        int count = canvas.tiles();
        this.owner = new Object[count];
        this.atX = new int[count];
        this.atY = new int[count];
        this.shown = new byte[count][];
        this.source = new byte[count][];
        // One all-zero picture, encoded once, backs every slot until it is first armed.
        byte[] clear = new byte[128 * 128 * 3];
        byte[] blank = new byte[128 * 128];
        palette.encodeHi(clear, 128, 0, 0, blank, true);
        // Every slot starts as the same empty layer.
        palette.markLayer(blank, cols, rows, 0, 0, this.speed, side, 0, NOWHERE, NOWHERE);
        Map<Integer, byte[]> all = new HashMap<>();
        // Every slot holds the same array, which is safe only because shown tiles are cloned
        // before any marking.
        for (int i = 0; i < count; i++) { shown[i] = blank; all.put(i, blank); }
        canvas.put(all);
    }

    @Override
    public int capacity() { return owner.length; }

    @Override
    public synchronized int used() { return used; }

    @Override
    public synchronized boolean armed(Object key) { return held.containsKey(key); }

    /** The number of arms and releases since this wall was made. */
    int changes() { return changes; }

    synchronized boolean[] framed() {
        boolean[] out = new boolean[owner.length];
        for (int i = 0; i < out.length; i++) out[i] = owner[i] != null;
        return out;
    }

    /**
     * A scratch buffer for painting one map's worth of YCC, reused and
     * re-zeroed rather than allocated per tile.
     */
    private static final ThreadLocal<byte[]> YCC = ThreadLocal.withInitial(() -> new byte[128 * 128 * 3]);

    /** The image rows painted into one map. */
    static final int MAP_ROWS = 126;

    /**
     * A layer prepared off the lock: the tiles, painted and encoded, and the
     * places they go to. Only {@link LayerSet#arm} needs the lock.
     */
    record Prepared(int cols, int rows, int[][] places, byte[][] tiles)
            implements HoverLayers.Layer {
        @Override
        public int maps() { return tiles.length; }
    }

    /**
     * Everything a layer is painted from: where on the view, the dither option,
     * and two hashes of the pixels.
     */
    private record Pixels(Palette palette, int cols, int rows,
                          int x, int y, int w, int h, boolean dither,
                          long hashA, long hashB) {
    }

    /**
     * The most recently used prepared layers, keyed on their pixels. An
     * {@code accessOrder} map, so a get refreshes and eviction drops the least
     * recently used first, bounded by the bytes of tiles kept.
     */
    private static final LinkedHashMap<Pixels, Prepared> KEPT = new LinkedHashMap<>(64, 0.75f, true);
    /** The most tile bytes the cache keeps. */
    static final long KEPT_BYTES = 16 << 20;
    private static long keptBytes;

    @Override
    public int mapsFor(int[] argb, int x, int y, int w, int h) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(cols * 128, x + w), y1 = Math.min(rows * 128, y + h);
        // Nothing of the view lies inside the wall, so no maps are needed.
        if (x1 <= x0 || y1 <= y0) return 0;
        return places(argb, x, y, w, x0, y0, x1, y1).size();
    }

    @Override
    public HoverLayers.Layer prepare(int[] argb, int x, int y, int w, int h,
                                     BooleanSupplier stop) {
        return prepare(argb, x, y, w, h, palette.dither(), stop);
    }

    @Override
    public HoverLayers.Layer prepare(int[] argb, int x, int y, int w, int h,
                                     boolean dither, BooleanSupplier stop) {
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(cols * 128, x + w), y1 = Math.min(rows * 128, y + h);
        // A layer of zero maps, which arm always refuses.
        if (x1 <= x0 || y1 <= y0) return new Prepared(cols, rows, new int[0][], new byte[0][]);
        // The key hashes the whole argb array, not just the clipped part, so any pixel change
        // misses the cache.
        Pixels key = pixels(palette, cols, rows, argb, x, y, w, h, dither);
        // A Prepared is never mutated after it is built, so the same one can be
        // armed from anywhere that fetched it.
        synchronized (KEPT) {
            Prepared kept = KEPT.get(key);
            if (kept != null) return kept;
        }

        List<int[]> places = places(argb, x, y, w, x0, y0, x1, y1);
        byte[][] tiles = new byte[places.size()][];
        byte[] ycc = YCC.get();
        for (int k = 0; k < tiles.length; k++) {
            // Checked between tiles rather than per pixel.
            if (stop.getAsBoolean()) return null;
            int cx = places.get(k)[0], cy = places.get(k)[1];
            Arrays.fill(ycc, (byte) 0);
            // The image rows start two rows down in the tile; only opaque
            // pixels are painted.
            for (int py = Math.max(y0, cy); py < Math.min(y1, cy + MAP_ROWS); py++) {
                // s makes argb[s + px] the pixel at (px - x, py - y). d puts it at tile row py -
                // cy + 2, so the pixel at the map corner lands at offset 768.
                int s = (py - y) * w - x, d = ((py - cy + 2) * 128 - cx) * 3;
                for (int px = Math.max(x0, cx); px < Math.min(x1, cx + 128); px++) {
                    int p = argb[s + px];
                    // Alpha 128 and up counts as opaque, the same cut places() uses.
                    if (p >>> 24 >= 128)
                        Palette.rgbToYcc(p, ycc, d + px * 3);
                }
            }
            tiles[k] = new byte[128 * 128];
            palette.encodeHi(ycc, 128, 0, 0, tiles[k], true, dither);
        }
        Prepared made = new Prepared(cols, rows, places.toArray(new int[0][]), tiles);
        synchronized (KEPT) {
            // Bytes are counted only for a new key; a replaced entry for the same pixels was
            // counted already.
            if (KEPT.put(key, made) == null)
                keptBytes += (long) tiles.length * 128 * 128;
            // Least recently used first: the first key iterated is the one to go.
            Iterator<Prepared> oldest = KEPT.values().iterator();
            // The limit of 16 MiB is 1024 tiles. A layer larger than that alone is evicted at once
            // but still returned.
            while (keptBytes > KEPT_BYTES && oldest.hasNext()) {
                keptBytes -= (long) oldest.next().tiles.length * 128 * 128;
                oldest.remove();
            }
            return made;
        }
    }

    private static Pixels pixels(Palette palette, int cols, int rows,
                                 int[] argb, int x, int y, int w, int h, boolean dither) {
        // Two independent 64-bit hashes; both must match, together with the geometry, for a cache
        // hit.
        long hashA = -7046029254386353131L, hashB = -4417276706812531889L;
        for (int p : argb) {
            hashA = (hashA ^ p) * -49064778989728563L;
            hashA ^= hashA >>> 29;
            hashB = Long.rotateLeft(hashB + p * 1609587929392839161L, 31) * -8796714831421723037L;
        }
        return new Pixels(palette, cols, rows, x, y, w, h, dither, hashA, hashB);
    }

    /** The tile bytes the cache holds right now. */
    static long keptBytes() {
        synchronized (KEPT) { return keptBytes; }
    }

    @Override
    public boolean arm(Object key, int[] include, int[] exclude, int priority,
                       HoverLayers.Layer layer) {
        // Only layers made by prepare are accepted. A layer made for a wall of another size is
        // refused below.
        Prepared p = (Prepared) layer;
        if (p.cols != cols || p.rows != rows)
            throw new IllegalArgumentException("a layer of a view of another size");
        int[] in = include, out = exclude != null ? exclude : NOWHERE;
        // Priority is clamped to 0..59.
        int prio = Math.max(0, Math.min(59, priority));
        int n = p.tiles.length;
        synchronized (this) {
            Map<Integer, byte[]> given = new HashMap<>();
            // The key's previous layer is released first, so arming replaces it. Even when this
            // arm fails, that release is still pushed to the canvas.
            release(key, given);
            // One layer may take at most half the wall, and only if enough slots are free.
            if (n == 0 || n > owner.length / 2 || owner.length - used < n) {
                canvas.put(given);
                return false;
            }

            // A free slot that last showed the very tile asked for, in the same
            // place, takes it first. Otherwise the first free slot.
            int[] slots = new int[n];
            java.util.Arrays.fill(slots, -1);
            // Tiles are compared by identity, so only the same cached layer can reuse a freed
            // slot.
            for (int k = 0; k < n; k++)
                for (int i = 0; i < owner.length; i++)
                    if (owner[i] == null && source[i] == p.tiles[k]
                            && atX[i] == p.places[k][0] && atY[i] == p.places[k][1]) {
                        take(i, k, key, p, prio, in, out, given);
                        slots[k] = i; break;
                    }
            int i = 0;
            for (int k = 0; k < n; k++) {
                if (slots[k] >= 0) continue;
                while (owner[i] != null) i++;
                take(i, k, key, p, prio, in, out, given);
                slots[k] = i;
            }
            used += n;
            changes++;
            held.put(key, slots);
            canvas.put(given);
            return true;
        }
    }

    private void take(int i, int k, Object key, Prepared p, int prio, int[] in, int[] out,
                      Map<Integer, byte[]> given) {
        // The cached array is kept by reference for the identity check in arm.
        owner[i] = key; atX[i] = p.places[k][0]; atY[i] = p.places[k][1]; source[i] = p.tiles[k];
        // A copy: the cache shares this array with every arm of this layer.
        shown[i] = palette.markLayerHint(palette.markLayer(p.tiles[k].clone(), cols, rows,
                atX[i], atY[i], speed, side, prio, in, out), quarter);
        given.put(i, shown[i]);
    }

    /**
     * Where {@code argb} lands, as the top-left corners of the maps needed to
     * cover its opaque pixels, grouped greedily over 2x2-pixel blocks.
     */
    static List<int[]> places(int[] argb, int x, int y, int w,
                              int x0, int y0, int x1, int y1) {
        // With y0 of 2 or more, block rows are set to start 2 past a multiple of 4; y0 = 7 gives
        // gy = 6. gx is a multiple of 4; x0 = 7 gives 4.
        boolean aligned = y0 >= 2;
        int gx = x0 & ~3;
        int gy = aligned ? ((y0 - 2) & ~3) + 2 : y0 & ~1;
        // Counts of 2-pixel blocks, rounded up: gx = 4 and x1 = 10 give 3 blocks.
        int bw = (x1 - gx + 1) / 2, bh = (y1 - gy + 1) / 2;
        boolean[] want = new boolean[bw * bh];
        for (int py = y0; py < y1; py++) {
            int s = (py - y) * w - x;
            int row = ((py - gy) / 2) * bw;
            for (int px = x0; px < x1; px++)
                if (argb[s + px] >>> 24 >= 128) want[row + (px - gx) / 2] = true;
        }

        // In blocks, 128 pixels across and 126 rows down, the same as MAP_ROWS.
        int across = 64, down = 63;
        List<int[]> places = new ArrayList<>();
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) {
                if (!want[by * bw + bx]) continue;
                // A map may start up to 62 blocks left of the block that needs it, to take in
                // wanted blocks further down.
                int top = aligned ? by & ~1 : by, left = bx;
                for (int r = top; r < Math.min(bh, top + down); r++)
                    for (int c = Math.max(0, bx - across + 2); c < left; c++)
                        if (want[r * bw + c]) { left = c; break; }
                // An even block keeps map x on a multiple of 4 pixels: left 5 becomes 4, so x = gx
                // + 8.
                left &= ~1;
                for (int r = top; r < Math.min(bh, top + down); r++)
                    for (int c = left; c < Math.min(bw, left + across); c++)
                        want[r * bw + c] = false;
                places.add(new int[] {gx + left * 2, gy + top * 2});
            }
        return places;
    }

    @Override
    public synchronized void disarm(Object key) {
        Map<Integer, byte[]> given = new HashMap<>();
        release(key, given);
        canvas.put(given);
    }

    @Override
    public synchronized void clear() {
        Map<Integer, byte[]> given = new HashMap<>();
        // A copy, since release removes keys from held.
        for (Object key : java.util.List.copyOf(held.keySet())) release(key, given);
        canvas.put(given);
    }

    /** Adopts the wall's current turn, re-marking every held tile with it. */
    synchronized void hint(int q) {
        // The same turn pushes nothing.
        if (q == quarter) return;
        quarter = q;
        Map<Integer, byte[]> given = new HashMap<>();
        for (int i = 0; i < owner.length; i++) if (owner[i] != null) {
            // Cloned, so arrays already given to the canvas never change.
            shown[i] = palette.markLayerHint(shown[i].clone(), q);
            given.put(i, shown[i]);
        }
        canvas.put(given);
    }

    private void release(Object key, Map<Integer, byte[]> given) {
        int[] slots = held.remove(key);
        if (slots == null) return;
        for (int i : slots) {
            byte[] off = shown[i].clone();
            // A freed tile keeps its picture with priority 0 and an empty include and exclude. Its
            // place and source stay recorded for reuse.
            palette.markLayer(off, cols, rows, atX[i], atY[i], speed, side, 0, NOWHERE, NOWHERE);
            shown[i] = off; owner[i] = null;
            given.put(i, off);
        }
        used -= slots.length;
        changes++;
    }

}
