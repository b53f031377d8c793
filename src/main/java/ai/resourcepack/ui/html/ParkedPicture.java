package ai.resourcepack.ui.html;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  A finished picture stored as square blocks of pixels. Blocks with identical content are
 *  shared between all parked pictures, so pictures that look alike cost little extra memory.
 */
public final class ParkedPicture {

    /** Edge length of a block in pixels. */
    static final int BLOCK = 128;

    private final int        w;
    private final int        h;
    private final int[][]    blocks;

    private ParkedPicture(int w, int h, int[][] blocks) {
        this.w = w; this.h = h; this.blocks = blocks;
    }

    /** Whether an image can park: premultiplied ARGB in a single int bank that holds exactly
     *  its own pixels, with no offset or translation. */
    public static boolean parks(BufferedImage img) {
        // Both of and unpark index the backing array as y * width + x, so the array must hold
        // exactly the image's own pixels, starting at 0, with no offset or translation.
        return img != null &&
               img.getType() == BufferedImage.TYPE_INT_ARGB_PRE &&
               img.getRaster().getDataBuffer() instanceof DataBufferInt db &&
               db.getOffset() == 0 &&
               db.getNumBanks() == 1 &&
               db.getData().length == img.getWidth() * img.getHeight() &&
               img.getRaster().getSampleModelTranslateX() == 0 &&
               img.getRaster().getSampleModelTranslateY() == 0;
    }

    /** Splits the image's pixels into blocks, reusing identical blocks already stored. */
    public static ParkedPicture of(BufferedImage img) {
        if (!parks(img))
            throw new IllegalArgumentException("Not a picture that parks");
        int w = img.getWidth(), h = img.getHeight();
        int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

        // Ceiling division, so a partial edge block still gets a slot: a width of 300 gives 3
        // columns, the last one 44 pixels wide.
        int cols = (w + BLOCK - 1) / BLOCK, rows = (h + BLOCK - 1) / BLOCK;
        int[][] blocks = new int[cols * rows][];
        for (int by = 0; by < rows; by++)
            for (int bx = 0; bx < cols; bx++)
                blocks[by * cols + bx] = SHARED.block(
                        px, w, bx * BLOCK, by * BLOCK, Math.min(BLOCK, w - bx * BLOCK), Math.min(BLOCK, h - by * BLOCK));
        return new ParkedPicture(w, h, blocks);
    }

    public int width()  { return w; }

    public int height() { return h; }

    /** Copies the stored blocks back into an image of the same size. */
    public BufferedImage unpark(BufferedImage into) {
        if (!parks(into) || into.getWidth() != w || into.getHeight() != h)
            throw new IllegalArgumentException("Not a picture of this size");
        int[] px = ((DataBufferInt) into.getRaster().getDataBuffer()).getData();
        int cols = (w + BLOCK - 1) / BLOCK;
        for (int i = 0; i < blocks.length; i++) {
            // Recovers each block's position and size from its row-major index, with the same edge
            // clipping that of used.
            int x = (i % cols) * BLOCK, y = (i / cols) * BLOCK, bw = Math.min(BLOCK, w - x), bh = Math.min(BLOCK, h - y);
            int[] b = blocks[i];
            for (int r = 0; r < bh; r++)
                System.arraycopy(b, r * bw, px, (y + r) * w + x, bw);
        }
        return into;
    }

    /** How many blocks at the same position are the very same shared array in both pictures. */
    public int sameBlocks(ParkedPicture other) {
        int n = 0;
        for (int i = 0; i < Math.min(blocks.length, other.blocks.length); i++)
            if (blocks[i] == other.blocks[i])
                n++;
        return n;
    }

    private static final Blocks SHARED = new Blocks();

    /** The store of shared blocks, looked up by content hash and held weakly. */
    private static final class Blocks {

        private final Map<Integer, List<Ref>> byHash = new HashMap<>();

        /** Receives blocks that are no longer referenced by any picture. */
        private final ReferenceQueue<int[]> gone = new ReferenceQueue<>();

        private static final class Ref extends WeakReference<int[]> {
            final int hash;

            Ref(int[] b, int hash, ReferenceQueue<int[]> q) {
                super(b, q); this.hash = hash;
            }
        }

        /**
         * The store is one static instance used by every picture, so lookups and inserts are
         * serialised; collected entries are purged first.
         */
        synchronized int[] block(int[] px, int stride, int x, int y, int bw, int bh) {
            purge();
            int hash = hash(px, stride, x, y, bw, bh);
            List<Ref>  refs = byHash.get(hash);
            if (refs != null)
                for (Ref r : refs) {
                    int[] b = r.get();
                    // The length check keeps a block of another size that shares the hash from
                    // being compared; same() settles hash collisions.
                    if (b != null && b.length == bw * bh && same(b, px, stride, x, y, bw, bh))
                        return b;
                }

            /* No stored block matches: copy this one and remember it */
            int[] b = new int[bw * bh];
            for (int r = 0; r < bh; r++)
                System.arraycopy(px, (y + r) * stride + x, b, r * bw, bw);
            // Held weakly, so a block lives only as long as some picture references it; its entry
            // is then queued and removed by purge.
            byHash.computeIfAbsent(hash, k -> new ArrayList<>(1)).add(new Ref(b, hash, gone));
            return b;
        }

        /** Drops the entries of blocks that have been collected. */
        private void purge() {
            Reference<? extends int[]> r;
            while ((r = gone.poll()) != null) {
                Ref ref = (Ref) r;
                List<Ref>  refs = byHash.get(ref.hash);
                // An emptied hash bucket is dropped so the map does not keep keys for collected
                // blocks.
                if (refs != null && refs.remove(ref) && refs.isEmpty())
                    byHash.remove(ref.hash);
            }
        }

        private static int hash(int[] px, int stride, int x, int y, int bw, int bh) {
            // Four running sums take alternate columns in steps of four, and columns left over at
            // a row's end go into a; int overflow simply wraps.
            int a = 1, b = 2, c = 3, d = 4;
            for (int r = 0; r < bh; r++) {
                int o = (y + r) * stride + x, i = 0;
                for (; i + 3 < bw; i += 4) {
                    a = a * 31 + px[o + i];     b = b * 31 + px[o + i + 1];
                    c = c * 31 + px[o + i + 2]; d = d * 31 + px[o + i + 3];
                }
                for (; i < bw; i++) a = a * 31 + px[o + i];
            }
            // Folds in the block size, so blocks of different shapes that have the same pixel
            // prefix get different hashes.
            return ((a * 31 + b) * 31 + c) * 31 + d + bw * 7919 + bh;
        }

        private static boolean same(int[] block, int[] px, int stride, int x, int y, int bw, int bh) {
            for (int r = 0; r < bh; r++) {
                int o = (y + r) * stride + x;
                // Compares the block one row at a time, because rows of the source are a stride
                // apart while rows of the block are packed.
                if (!Arrays.equals(block, r * bw, r * bw + bw, px, o, o + bw))
                    return false;
            }
            return true;
        }
    }
}
