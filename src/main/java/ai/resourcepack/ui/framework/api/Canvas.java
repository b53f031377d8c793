/*
 * Holds a grid of 128-by-128 maps as per-map YCC colour arrays and turns drawn images into encoded
 * map tiles. Drawing clips the image to the canvas and splits it into 32-row bands. The bands are
 * converted into the colour arrays, and only maps whose colours changed are re-encoded. A new
 * tiles array is then published, the version bumped and the callback run. Colour arrays are
 * copy-on-write: an array is written only after own has cloned it for this canvas, so copies and
 * shown canvases can share arrays. Snapshots capture a tiles array and a tint and serve hi, tiled
 * or plain encodings, and with share-alike on, identical maps across canvases reuse one Tile
 * through a weakly held global registry.
 */
package ai.resourcepack.ui.framework.api;

import ai.resourcepack.ui.framework.render.BuilderMark;
import ai.resourcepack.ui.framework.render.Palette;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.IntStream;

public final class Canvas {
    /**
     * Pixels in one map; each colour array is three times this, one luma and two chroma bytes per
     * pixel.
     */
    public static final int TILE = 16384;
    private final Palette palette;
    private final int cols, rows, width, height;
    /**
     * Colour arrays indexed by map number, row * cols + col; a null slot stands for black and is
     * read through colours.
     */
    private volatile byte[][] ycc;
    /**
     * Arrays in ycc that this canvas has cloned and may write in place; replaced by an empty array
     * whenever ycc entries become shared with another canvas.
     */
    private volatile AtomicReferenceArray<byte[]> mine;
    /**
     * Published encoded tiles; each change builds a clone and swaps it in rather than writing the
     * published array, so snapshots holding it stay consistent.
     */
    private volatile Tile[] tiles;
    // odd while colours are being rewritten
    private volatile long changing;
    /**
     * Per-index cache of tiled encodings, used when a Tile's own tiled cache belongs to another
     * index or tint.
     */
    private final AtomicReferenceArray<Own> hiTiled;
    private volatile long version;
    private volatile boolean transparent, builderMark, alike, dither;
    /**
     * The tint published with the current tiles; nextTint is the requested one and is taken over
     * by the next apply that publishes.
     */
    private volatile int tint;
    private int nextTint;
    /**
     * Run after every publish of new tiles.
     */
    private final Runnable published;

    public Canvas(Palette palette, int cols, int rows) { this(palette, cols, rows, () -> {}); }

    public Canvas(Palette palette, int cols, int rows, Runnable published) {
        this.published = published;
        // The product check caps the grid at 1024 maps, e.g. 32 by 32 passes and 33 by 32 (1056)
        // fails.
        if(cols < 1 || rows < 1 || cols * rows > 1024) throw new IllegalArgumentException(
            "A canvas is 1 to 1024 maps");
        this.palette = palette;
        this.dither = palette.dither();
        this.cols = cols;
        this.rows = rows;
        this.width = cols * 128;
        this.height = rows * 128;
        int count = cols * rows;
        hiTiled = new AtomicReferenceArray<>(count);
        ycc = new byte[count][];
        mine = new AtomicReferenceArray<>(count);
        Tile[] all = new Tile[count];
        // Every slot starts on one shared blank Tile while ycc stays all null, meaning black.
        java.util.Arrays.fill(all, blank(palette, cols, rows));
        tiles = all; }

    private static final byte[] BLACK = black(TILE * 3);
    /**
     * Blank tiles per palette and grid size; weak keys let a palette's entries go once the palette
     * is unreachable.
     */
    private static final java.util.Map<Palette, java.util.Map<Integer, Tile>> BLANK = Collections.synchronizedMap(
        new java.util.WeakHashMap<>());

    private static Tile blank(Palette palette, int cols, int rows) {
        return BLANK.computeIfAbsent(palette, p -> new java.util.concurrent.ConcurrentHashMap<>())
            .computeIfAbsent(cols << 16 | rows, k -> {
                byte[] h = new byte[TILE];
                return new Tile(h, palette.encodeHi(BLACK, 128, 0, 0, h, false),
                    palette.dither()); }); }

    // YCC black (Y 0, chroma centred), filled by doubling copies
    private static byte[] black(int n) {
        byte[] b = new byte[n];
        b[1] = -128;
        b[2] = -128;
        // Each pass copies the filled prefix right after itself, doubling it: 3, 6, 12 bytes and
        // so on, with the last copy trimmed to n - i so it ends at n.
        for(int i = 3; i < n; i *= 2) System.arraycopy(b, 0, b, i, Math.min(i, n - i));
        return b; }

    /**
     * Shares tiles and the inner colour arrays with from but owns none of them, so its first write
     * to any map clones that map; the pending tint resets to from's published tint.
     */
    private Canvas(Canvas from) {
        this.published = from.published;
        this.palette = from.palette;
        this.cols = from.cols;
        this.rows = from.rows;
        this.width = from.width;
        this.height = from.height;
        this.ycc = from.ycc.clone();
        this.mine = new AtomicReferenceArray<>(cols * rows);
        this.hiTiled = new AtomicReferenceArray<>(cols * rows);
        this.tiles = from.tiles;
        this.version = from.version;
        this.transparent = from.transparent;
        this.builderMark = from.builderMark;
        this.alike = from.alike;
        this.dither = from.dither;
        this.tint = from.tint;
        this.nextTint = from.tint; }

    public Canvas copy() {
        // The original drops its ownership too, so neither side writes an array the other now
        // shares.
        mine = new AtomicReferenceArray<>(cols * rows);
        return new Canvas(this); }

    /**
     * Takes over from's colours, tiles, transparency and tint and publishes; builder mark,
     * share-alike and dither settings stay this canvas's own.
     */
    public void show(Canvas from) {
        if(from.cols != cols || from.rows != rows) throw new IllegalArgumentException(
            "Not the same size: " + from.cols + "x" + from.rows);
        if(from == this) return;
        from.mine = new AtomicReferenceArray<>(cols * rows);
        // The swap of ycc and mine runs while changing is odd, so a plain encoding overlapping it
        // is not cached.
        changing++;
        try {
            ycc = from.ycc.clone();
            mine = new AtomicReferenceArray<>(cols * rows); }
        finally { changing++; }
        this.transparent = from.transparent;
        this.tint = this.nextTint = from.tint;
        this.tiles = from.tiles;
        version++;
        published.run(); }

    /**
     * Like show, then paints patch on top, starting from from's tiles; when those differ from the
     * current tiles, apply publishes even if the patch changes no map.
     */
    public void show(Canvas from, java.awt.image.BufferedImage patch, int x, int y) {
        if(from.cols != cols || from.rows != rows) throw new IllegalArgumentException(
            "Not the same size: " + from.cols + "x" + from.rows);
        if(patch == null) {
            show(from);
            return; }
        from.mine = new AtomicReferenceArray<>(cols * rows);
        changing++;
        try {
            ycc = from.ycc.clone();
            mine = new AtomicReferenceArray<>(cols * rows); }
        finally { changing++; }
        this.transparent = from.transparent;
        // Saving nextTint keeps the pending tint request, which apply then publishes with the
        // patched tiles.
        int was = this.nextTint;
        this.tint = from.tint;
        this.nextTint = was;
        draw(patch, x, y, from.tiles); }

    public void transparency(boolean on) { this.transparent = on; }

    public void builderMark(boolean on) { this.builderMark = on; }

    public void shareAlike(boolean on) { this.alike = on; }

    public void dither(boolean on) { this.dither = on; }

    public boolean dither() { return dither; }

    public boolean ditherByDefault() { return palette.dither(); }

    public boolean transparency() { return transparent; }

    /**
     * Recorded only; it takes effect when the next change is published.
     */
    public void tint(int argb) { this.nextTint = argb; }

    public int tint() { return nextTint; }

    /**
     * Returns the writable colour array for map t, cloning it on first use since ownership was
     * last reset. The lock on the current mine array makes bands that reach the same map at once
     * clone it only once.
     */
    private byte[] own(int t) {
        AtomicReferenceArray<byte[]> m = mine;
        byte[] b = m.get(t);
        if(b != null) return b;
        synchronized(m) {
            b = m.get(t);
            if(b == null) {
                byte[][] all = ycc;
                // A null slot means black, so a fresh copy of BLACK is made; the shared BLACK
                // itself is never handed out for writing.
                b = all[t] == null ? BLACK.clone() : all[t].clone();
                all[t] = b;
                m.set(t, b); }
            return b; } }

    /**
     * Read-only view of map t; a never-written map yields the shared BLACK, which callers must not
     * modify.
     */
    private static byte[] colours(byte[][] ycc, int t) {
        byte[] b = ycc[t];
        return b == null ? BLACK : b; }

    public int cols() { return cols; }

    public int rows() { return rows; }

    public int width() { return width; }

    public int height() { return height; }

    public int tiles() { return cols * rows; }

    public long version() {
        return version; }

    /**
     * Counts maps whose colour array this canvas currently owns.
     */
    int ownMaps() {
        AtomicReferenceArray<byte[]> m = mine;
        int n = 0;
        for(int t = 0; t < m.length(); t++) if(m.get(t) != null) n++;
        return n; }

    public void draw(java.awt.image.BufferedImage image, int x, int y) {
        paint(0, image, x, y, null, tiles); }

    public void draw(java.awt.image.BufferedImage image, int x, int y, List<Rectangle> areas) {
        paint(0, image, x, y, areas, tiles); }

    /**
     * Moves content up by rows map rows, wrapping round, with negative values moving down, then
     * draws; a shift of zero or of at least the grid height either way moves nothing.
     */
    public void scroll(int rows, java.awt.image.BufferedImage image, int x, int y) {
        paint(rows, image, x, y, null, tiles); }

    private void draw(java.awt.image.BufferedImage image, int x, int y, Tile[] start) {
        paint(0, image, x, y, null, start); }

    private void paint(int rows, java.awt.image.BufferedImage image, int x, int y,
            List<Rectangle> areas, Tile[] start) {
        int w = image.getWidth(), h = image.getHeight(), type = image.getType();
        // Alpha is honoured only when transparency is on and the image has an alpha channel.
        boolean alpha = transparent && image.getColorModel().hasAlpha();
        java.awt.image.WritableRaster r = image.getRaster();
        // Packed-int images are read straight from their backing array, with offset undoing the
        // raster's translation so subimages index the right pixels; other types are copied out
        // with getRGB into a w-wide array.
        if((type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB
                        || type == BufferedImage.TYPE_INT_ARGB_PRE) && r.getSampleModel()
                instanceof java.awt.image.SinglePixelPackedSampleModel sm && r.getDataBuffer()
                instanceof java.awt.image.DataBufferInt db) {
            int stride = sm.getScanlineStride();
            int offset = db.getOffset() - r.getSampleModelTranslateY() * stride
                - r.getSampleModelTranslateX();
            apply(start, rows, db.getData(), offset, stride, w, h, x, y, alpha, areas); }
        else apply(start, rows, image.getRGB(0, 0, w, h, null, 0, w), 0, w, w, h, x, y, alpha,
            areas); }

    public void draw(int[] rgb, int w, int h, int x, int y) {
        apply(tiles, 0, rgb, 0, w, w, h, x, y, false, null); }

    /**
     * Swaps in ready-made hi encodings for the given map indices with full bounds and the current
     * dither, leaving colour arrays untouched; an empty map publishes nothing.
     */
    public void put(java.util.Map<Integer, byte[]> given) {
        if(given.isEmpty()) return;
        Tile[] next = tiles.clone();
        for(java.util.Map.Entry<Integer, byte[]> e : given.entrySet())
        next[e.getKey()] = new Tile(e.getValue(), Palette.FULL_BOUNDS, dither);
        this.tiles = next;
        version++;
        published.run(); }

    private void apply(Tile[] start, int shift, int[] rgb, int offset, int stride, int w, int h,
            int x, int y, boolean alpha, List<Rectangle> areas) {
        // Clip to the canvas, e.g. a 300-wide image at x = -50 on a 256-wide canvas gives columns
        // 0 to 250.
        int x0 = Math.max(0, x), y0 = Math.max(0, y);
        int x1 = Math.min(width, x + w), y1 = Math.min(height, y + h);
        java.util.List<int[]> bands = new java.util.ArrayList<>();
        long pixels = 0;
        if(areas == null) pixels += band(bands, x0, y0, x1, y1);
        else for(Rectangle a : areas) pixels += band(bands, Math.max(x0, a.x), Math.max(y0, a.y),
            Math.min(x1, a.x + a.width), Math.min(y1, a.y + a.height));
        // moves compares against the field rows, the grid height, not the shift.
        boolean moves = shift != 0 && Math.abs(shift) < rows, draws = !bands.isEmpty(), shows =
            start != tiles;
        // Nothing to move, draw or show: no clone, no version bump, no callback.
        if(!moves && !draws && !shows) return;
        Tile[] next = start.clone();
        // Until finally, changing is odd, so plain encodings reading ycc meanwhile are not cached.
        changing++;
        try {
            if(moves) rotate(shift, next);
            List<Integer> changed = new java.util.ArrayList<>();
            if(draws) {
                boolean[] dirty = new boolean[cols * rows];
                // Bands go parallel only when there are several and at least one map's worth of
                // pixels; bands cover disjoint rows, so writes into a shared map touch different
                // bytes, and own serialises the cloning.
                if(bands.size() > 1 && pixels >= TILE)
                    run(() -> bands.parallelStream().forEach(b -> convert(rgb, offset, stride, x,
                        y, b[0], b[2], b[1], b[3], dirty, alpha)));
                else for(int[] b : bands)
                    convert(rgb, offset, stride, x, y, b[0], b[2], b[1], b[3], dirty, alpha);
                // The builder mark is applied to the same clipped areas after conversion, reading
                // through a fixed view of ycc, writing through own and passing dirty along.
                if(builderMark) {
                    BuilderMark.Tiles marked = new BuilderMark.Tiles() {
                        private final byte[][] all = ycc;

                        public byte[] read(int t) { return colours(all, t); }

                        public byte[] write(int t) { return own(t); } };
                    if(areas == null) BuilderMark.apply(palette, marked, width, height, cols, x0, y0,
                        x1, y1, dirty);
                    else for(Rectangle a : areas) BuilderMark.apply(palette, marked, width, height,
                        cols, Math.max(x0, a.x), Math.max(y0, a.y), Math.min(x1, a.x + a.width),
                        Math.min(y1, a.y + a.height), dirty); }
                for(int t = 0; t < dirty.length; t++) if(dirty[t]) changed.add(t); }
            // A tint request alone still publishes; otherwise, with nothing moved, shown or
            // changed, it returns with finally still making changing even.
            if(!moves && !shows && changed.isEmpty() && tint == nextTint) return;
            encode(changed, next); }
        finally { changing++; }
        // The requested tint is published only now, together with the new tiles.
        tint = nextTint;
        tiles = next;
        version++;
        published.run(); }

    private static long band(List<int[]> bands, int x0, int y0, int x1, int y1) {
        if(x0 >= x1 || y0 >= y1) return 0;
        // E.g. rows 10 to 80 give bands 10-42, 42-74 and 74-80; with columns 0 to 100 it returns
        // 7000 pixels.
        for(int b = y0; b < y1; b += BAND) bands.add(new int[] { x0, b, x1, Math.min(y1, b + BAND) });
        return (long) (x1 - x0) * (y1 - y0); }

    private void rotate(int shift, Tile[] next) {
        // E.g. rows 4, cols 2, shift 1: by is 2, so map 0 takes map 2 and maps 6 and 7 take maps 0
        // and 1; shift -1 gives k 3 and by 6.
        int k = Math.floorMod(shift, rows), n = next.length, by = k * cols;
        byte[][] ycc = this.ycc, was = ycc.clone();
        AtomicReferenceArray<byte[]> m = mine;
        AtomicReferenceArray<byte[]> moved = new AtomicReferenceArray<>(n);
        Tile[] tilesWere = next.clone();
        for(int t = 0; t < n; t++) {
            int from = (t + by) % n;
            ycc[t] = was[from];
            moved.set(t, m.get(from));
            next[t] = tilesWere[from]; }
        // Ownership moves with the arrays, so owned maps stay writable without another clone.
        mine = moved; }

    private static final int BAND = 32;
    /**
     * Per-thread scratch row of converted colours, grown as needed and at least 6144 bytes.
     */
    private static final ThreadLocal<byte[]> ROW = new ThreadLocal<>();

    /**
     * Converts source rows from to to, columns x0 to x1, into the scratch row, then copies each
     * map-sized segment into that map's colour array, marking it dirty.
     */
    private void convert(int[] rgb, int offset, int stride, int x, int y, int x0, int x1, int from,
            int to, boolean[] dirty, boolean alpha) {
        int cw = x1 - x0;
        byte[][] ycc = this.ycc;
        int n = cw * 3;
        byte[] row = ROW.get();
        if(row == null || row.length < n) ROW.set(row = new byte[Math.max(n, 6144)]);
        for(int py = from; py < to; py++) {
            // s indexes the source pixel at canvas column x0 of row py, relative to the image
            // placed at x, y.
            int s = offset + (py - y) * stride + (x0 - x);
            // a source row equal to the one above reuses the converted row
            if(py == from || !java.util.Arrays.equals(rgb, s, s + cw, rgb, s - stride,
                    s - stride + cw)) {
                // Pixels with alpha below 128 become all-zero bytes.
                if(alpha) for(int i = 0; i < cw; i++) {
                    int p = rgb[s + i];
                    if(p >>> 24 < 128) row[i * 3 + 2] = row[i * 3 + 1] = row[i * 3] = 0;
                    else Palette.rgbToYcc(p, row, i * 3); }
                else {
                    // Starting last at the complement of the first pixel forces that pixel to
                    // convert, so o - 3 is never read at o 0; later runs of equal pixels copy the
                    // previous three bytes.
                    int last = ~rgb[s];
                    for(int i = 0, o = 0; i < cw; i++, o += 3) {
                        int p = rgb[s + i];
                        if(p == last) {
                            row[o] = row[o - 3];
                            row[o + 1] = row[o - 2];
                            row[o + 2] = row[o - 1]; }
                        else {
                            Palette.rgbToYcc(p, row, o);
                            last = p; } } } }
            // E.g. cols 3, py 130: tileRow 3 and inTile 256, the offset of row 2 inside that map.
            int tileRow = py / 128 * cols, inTile = (py & 127) * 128;
            for(int px = x0; px < x1;) {
                // Segments end at map edges, e.g. px 100 to x1 300 gives 100-128, 128-256 and
                // 256-300.
                int end = Math.min(x1, (px / 128 + 1) * 128);
                int a = (px - x0) * 3, b = (end - x0) * 3;
                int t = tileRow + px / 128, d = (inTile + (px & 127)) * 3;
                // Only segments that differ are copied, so maps whose colours stay equal are
                // neither cloned nor re-encoded.
                if(!java.util.Arrays.equals(row, a, b, colours(ycc, t), d, d + b - a)) {
                    System.arraycopy(row, a, own(t), d, b - a);
                    dirty[t] = true; }
                px = end; } } }

    /**
     * Box-averages the canvas down to w by h ints from Palette.yccToRgb, skipping clear pixels; an
     * output pixel with no opaque source stays 0. E.g. height 256 into h 100: output row 0
     * averages source rows 0 and 1.
     */
    public int[] thumbnail(int w, int h) {
        int[] out = new int[w * h];
        byte[][] ycc = this.ycc;
        for(int oy = 0; oy < h; oy++) {
            int y0 = oy * height / h;
            int y1 = Math.max(y0 + 1, (oy + 1) * height / h);
            for(int ox = 0; ox < w; ox++) {
                int x0 = ox * width / w;
                int x1 = Math.max(x0 + 1, (ox + 1) * width / w);
                long sy = 0, sb = 0, sr = 0, n = 0;
                for(int py = y0; py < y1; py++) {
                    int row = py / 128 * cols, inTile = (py & 127) * 128;
                    for(int px = x0; px < x1; px++) {
                        byte[] c = colours(ycc, row + px / 128);
                        int i = (inTile + (px & 127)) * 3;
                        if(Palette.isClear(c, i)) continue;
                        // Bytes are read unsigned before summing.
                        sy += c[i] & 0xFF;
                        sb += c[i + 1] & 0xFF;
                        sr += c[i + 2] & 0xFF;
                        n++; } }
                out[oy * w + ox] =
                    n == 0 ? 0 : Palette.yccToRgb((int) (sy / n), (int) (sb / n), (int) (sr / n)); } }
        return out; }

    /**
     * Takes a fresh snapshot on every call, so consecutive calls may see different publishes.
     */
    public byte[] tile(int index, Encoding encoding) { return snapshot().tile(index, encoding); }

    public Snapshot snapshot() {
        return new Snapshot(tiles, tint); }

    public enum Encoding { HI, HI_TILED, PLAIN }

    public final class Snapshot {
        private final Tile[] at;
        private final int tint;

        private Snapshot(Tile[] at, int tint) {
            this.tint = tint;
            this.at = at; }

        /**
         * Identity comparison of the captured tiles arrays; any publish through apply or put makes
         * later snapshots differ.
         */
        public boolean sameAs(Snapshot other) { return other != null && other.at == at; }

        public boolean opaque(int index) { return at[index].bounds != Palette.NO_BOUNDS; }

        public byte[] tile(int index, Encoding encoding) {
            Tile t = at[index];
            int tint = this.tint;
            return switch(encoding) {
                case HI -> t.hi;
                case HI_TILED -> {
                    // A Tile can fill several slots, as the blank or a share-alike tile, so its
                    // own cache serves only the first index and tint it was built for; other cases
                    // fall back to hiTiled, rebuilt when the base encoding or tint differs.
                    byte[] kept = t.tiled(palette, cols, rows, index, tint);
                    if(kept != null) yield kept;
                    Own own = hiTiled.get(index);
                    if(own == null || own.base != t.hi || own.tint != tint) {
                        own = new Own(t.hi, tint, palette.markTiled(t.hi, cols, rows, index % cols,
                            index / cols, tint));
                        hiTiled.set(index, own); }
                    yield own.tile; }
                case PLAIN -> t.plain(Canvas.this, index, at); }; } }

    private record Own(byte[] base, int tint, byte[] tile) {}

    private static final class Tile {
        final byte[] hi;
        final int bounds;
        /**
         * Own colour array for share-alike tiles; null otherwise, and plain then encodes from the
         * canvas's current arrays.
         */
        final byte[] ycc;
        final boolean dither;
        private byte[] plain, tiled;
        private int tiledAt = -1, tiledTint;

        Tile(byte[] hi, int bounds, boolean dither) { this(hi, bounds, null, dither); }

        Tile(byte[] hi, int bounds, byte[] ycc, boolean dither) {
            this.hi = hi;
            this.bounds = bounds;
            this.ycc = ycc;
            this.dither = dither; }

        /**
         * Builds the tiled encoding once for the first caller's index and tint and returns null
         * for any other pair.
         */
        synchronized byte[] tiled(Palette palette, int cols, int rows, int index, int tint) {
            if(tiled == null) {
                tiled = palette.markTiled(hi, cols, rows, index % cols, index / cols, tint);
                tiledAt = index;
                tiledTint = tint; }
            return tiledAt == index && tiledTint == tint ? tiled : null; }

        byte[] plain(Canvas canvas, int index, Tile[] at) {
            synchronized(this) {
                if(plain != null) return plain; }
            byte[] out = new byte[TILE];
            // A tile with its own colours encodes from them, so the result can always be cached.
            if(ycc != null) {
                canvas.palette.encodePlain(ycc, 128, 0, 0, out, canvas.transparent, dither);
                synchronized(this) {
                    if(plain == null) plain = out;
                    return plain; } }
            // An odd before means a rewrite was in progress; a changed count or a different tiles
            // array means the canvas colours may no longer belong to this Tile.
            long before = canvas.changing;
            canvas.palette.encodePlain(colours(canvas.ycc, index), 128, 0, 0, out, canvas.transparent,
                dither);
            // only cache when no write overlapped the encoding
            if((before & 1) != 0 || canvas.changing != before || canvas.tiles != at) return out;
            synchronized(this) {
                if(plain == null) plain = out;
                return plain; } } }

    /**
     * One map encodes on the calling thread; several encode in parallel through run, each writing
     * only its own slot of into.
     */
    private void encode(List<Integer> list, Tile[] into) {
        if(list.isEmpty()) return;
        else if(list.size() == 1) encode(list.get(0), into);
        else run(() -> IntStream.range(0, list.size()).parallel()
            .forEach(i -> encode(list.get(i), into))); }

    private static void run(Runnable work) {
        java.util.concurrent.ForkJoinPool pool = Cpu.pool();
        // Already on a worker of this pool: run inline rather than submitting and blocking that
        // worker on its own pool.
        if(Thread.currentThread() instanceof java.util.concurrent.ForkJoinWorkerThread w
                && w.getPool() == pool) {
            work.run();
            return; }
        // On interrupt the flag is restored and the method returns; a failure in the work is
        // rethrown as IllegalStateException with its cause.
        try { pool.submit(work).get(); }
        catch(InterruptedException e) { Thread.currentThread().interrupt(); }
        catch(java.util.concurrent.ExecutionException e) { throw new IllegalStateException(
            e.getCause()); } }

    private void encode(int t, Tile[] into) {
        byte[] colours = colours(ycc, t);
        boolean dither = this.dither;
        // Skipped for never-written maps, whose colours are the shared BLACK.
        if(alike && colours != BLACK) {
            Tile same = Alike.find(palette, cols, rows, transparent, dither, colours);
            if(same == null) {
                byte[] h = new byte[TILE];
                same = Alike.add(palette, cols, rows, transparent,
                    new Tile(h, palette.encodeHi(colours, 128, 0, 0, h, transparent, dither),
                        colours, dither)); }
            // The map now points at the registry's array and drops ownership, so a later write
            // clones it instead of changing a tile other canvases share.
            ycc[t] = same.ycc;
            mine.set(t, null);
            into[t] = same;
            return; }
        byte[] h = new byte[TILE];
        int bounds = palette.encodeHi(colours, 128, 0, 0, h, transparent, dither);
        into[t] = new Tile(h, bounds, dither); }

    /**
     * Global weak registry of share-alike tiles, bucketed by a hash of colours, grid size and
     * transparency; entries vanish once no canvas holds the Tile.
     */
    private static final class Alike {
        private static final java.util.concurrent.ConcurrentHashMap<Integer, List<Ref>> BY =
            new java.util.concurrent.ConcurrentHashMap<>();
        private static final java.lang.ref.ReferenceQueue<Tile> GONE =
            new java.lang.ref.ReferenceQueue<>();

        private static final class Ref extends java.lang.ref.WeakReference<Tile> {
            final int hash, cols, rows;
            final Palette palette;
            final boolean clear;

            Ref(Tile t, int hash, Palette palette, int cols, int rows, boolean clear) {
                super(t, GONE);
                this.hash = hash;
                this.palette = palette;
                this.cols = cols;
                this.rows = rows;
                this.clear = clear; }

            /**
             * Matches palette by identity, grid size, transparency and dither, and fails once the
             * Tile has been collected.
             */
            boolean of(Palette palette, int cols, int rows, boolean clear, boolean dither) {
                return this.palette == palette && this.cols == cols && this.rows == rows
                    && this.clear == clear && get() instanceof Tile t && t.dither == dither; } }

        static Tile find(Palette palette, int cols, int rows, boolean clear, boolean dither,
                byte[] colours) {
            // Dead references are dropped on each lookup.
            purge();
            List<Ref> refs = BY.get(hash(colours, cols, rows, clear));
            if(refs == null) return null;
            synchronized(refs) {
                for(Ref r : refs) {
                    Tile t = r.get();
                    if(t != null && r.of(palette, cols, rows, clear, dither) && Arrays.equals(t.ycc,
                        colours)) return t; } }
            return null; }

        static Tile add(Palette palette, int cols, int rows, boolean clear, Tile t) {
            int h = hash(t.ycc, cols, rows, clear);
            List<Ref> refs = BY.computeIfAbsent(h, k -> new java.util.ArrayList<>(1));
            // Rechecks under the bucket lock and returns an equal tile another thread added first.
            synchronized(refs) {
                for(Ref r : refs) {
                    Tile o = r.get();
                    if(o != null && r.of(palette, cols, rows, clear, t.dither) && Arrays.equals(o.ycc,
                        t.ycc)) return o; }
                refs.add(new Ref(t, h, palette, cols, rows, clear)); }
            return t; }

        private static void purge() {
            java.lang.ref.Reference<? extends Tile> g;
            while((g = GONE.poll()) != null) {
                Ref r = (Ref) g;
                BY.computeIfPresent(r.hash, (k, refs) -> {
                    synchronized(refs) {
                        refs.remove(r);
                        // Returning null removes an emptied bucket.
                        return refs.isEmpty() ? null : refs; } }); } }

        /**
         * Four interleaved accumulators run over the bytes; a colour array of TILE * 3 = 49152
         * bytes fills them exactly, so the tail loop only runs for other lengths. The size key and
         * the transparency bit are folded into the final value.
         */
        private static int hash(byte[] b, int cols, int rows, boolean clear) {
            int a = 1, c = 2, d = 3, e = 4, i = 0;
            for(; i + 3 < b.length; i += 4) {
                a = a * 31 + b[i];
                c = c * 31 + b[i + 1];
                d = d * 31 + b[i + 2];
                e = e * 31 + b[i + 3]; }
            for(; i < b.length; i++) a = a * 31 + b[i];
            return (((a * 31 + c) * 31 + d) * 31 + e) * 31 + (((cols << 16 | rows) * 2) + (clear ? 1 : 0));
            } }
}
