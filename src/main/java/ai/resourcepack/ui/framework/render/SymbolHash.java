package ai.resourcepack.ui.framework.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * A minimal perfect hash from the symbol colours' RGB values to slots.
 *
 * <p>Keys are split into buckets by one multiply-shift hash and given a home
 * slot by another; each bucket gets a displacement byte that moves all its
 * keys onto free slots. Known multipliers are tried first, then a seeded
 * search, and the finished table is verified collision-free over every key.</p>
 */
public final class SymbolHash {
    /** Known {mul1, mul2} pairs, tried before searching. */
    private static final int[][] KNOWN = {
        {1372926309, -1157132563},
    };

    /** Bucket bits for the first search and for the fallback. */
    private static final int SMALL_BITS = 6, LARGE_BITS = 7;
    /** Random multiplier pairs tried at each bucket size. */
    private static final int SMALL_TRIES = 20_000, LARGE_TRIES = 100_000;

    public final int size;
    public final int bucketBits;
    public final int mul1, mul2;
    public final int[] displacements;

    public SymbolHash(int[] keys) {
        // A displacement is below size and is stored in one byte, so size may not exceed 256.
        if (keys.length < 1 || keys.length > 0x100)
            throw new IllegalArgumentException("1 to 256 colours, not " + keys.length);
        this.size = keys.length;
        int[] found = null;
        for (int[] m : KNOWN)
            if (found == null) found = attempt(keys, SMALL_BITS, m[0], m[1]);
        // The fixed seed means the same keys always give the same multipliers, displacements and
        // slots.
        var rnd = new Random(0);
        // The multipliers are forced odd.
        for (int t = 0; t < SMALL_TRIES && found == null; t++)
            found = attempt(keys, SMALL_BITS, rnd.nextInt() | 1, rnd.nextInt() | 1);
        // Fall back to one more bucket bit with the same seed sequence.
        rnd = new Random(0);
        for (int t = 0; t < LARGE_TRIES && found == null; t++)
            found = attempt(keys, LARGE_BITS, rnd.nextInt() | 1, rnd.nextInt() | 1);
        if (found == null)
            throw new IllegalStateException("No perfect hash for " + keys.length + " palette colours");
        bucketBits = found[0]; mul1 = found[1]; mul2 = found[2];
        // Four bytes per int: 64 buckets need 16 ints and 128 need 32. Empty buckets keep
        // displacement 0.
        this.displacements = new int[(1 << bucketBits) / 4];
        // Four displacement bytes per int.
        for (int b = 0; b < (1 << bucketBits); b++)
            displacements[b >> 2] |= found[3 + b] << ((b & 3) << 3);
        // Verify the finished table over every key.
        boolean[] seen = new boolean[size];
        // Checks the packed table, not just the search result.
        for (int k : keys) {
            int s = lookup(k);
            if (seen[s]) throw new IllegalStateException("Symbol hash is not perfect at " + Integer.toHexString(k));
            seen[s] = true;
        }
    }

    private int[] attempt(int[] keys, int bits, int m1, int m2) {
        int buckets = 1 << bits;
        List<List<Integer>> homes = new ArrayList<>();
        for (int b = 0; b < buckets; b++) homes.add(new ArrayList<>());
        for (int k : keys) homes.get(bucket(k, m1, bits)).add(home(k, m2));
        // Fullest buckets first - the greedy packing needs its table emptiest
        // exactly when the crowded keys want in.
        List<Integer> order = new ArrayList<>();
        for (int b = 0; b < buckets; b++) order.add(b);
        // Ties go to the lower bucket index, keeping the order deterministic.
        order.sort(Comparator.comparingInt((Integer b) -> -homes.get(b).size())
                .thenComparingInt(b -> b));
        boolean[] used = new boolean[size];
        int[] out = new int[3 + buckets];
        out[0] = bits;
        out[1] = m1;
        out[2] = m2;
        for (int b : order) {
            var hs = homes.get(b);
            if (hs.isEmpty()) break; // all later buckets are empty too
            int found = -1;
            // Displacements past size - 1 would only repeat earlier slots.
            for (int d = 0, candidate[] = new int[hs.size()]; d < size && found < 0; d++) {
                boolean ok = true;
                for (int i = 0; i < hs.size() && ok; i++) {
                    int s = (hs.get(i) + d) % size;
                    if (used[s]) ok = false;
                    for (int j = 0; j < i && ok; j++) // one bucket's own keys must not stack on one slot
                        if (candidate[j] == s) ok = false;
                    candidate[i] = s;
                }
                if (ok) {
                    found = d;
                    for (int s : candidate) used[s] = true;
                }
            }
            if (found < 0) return null;
            out[3 + b] = found;
        }
        return out;
    }

    public int lookup(int k) {
        int b = bucket(k, mul1, bucketBits);
        // Bucket b's byte sits at bits (b & 3) * 8 of int b >> 2.
        return (home(k, mul2) + (displacements[b >> 2] >>> ((b & 3) << 3) & 0xFF)) % size;
    }

    private static int bucket(int k, int m, int bits) {
        // The top bits of the product give a bucket in 0..2^bits - 1.
        return k * m >>> (32 - bits);
    }

    private int home(int k, int m) {
        // Top byte 255 with size 240 gives 255 * 240 >>> 8 = 239.
        return ((k * m >>> 24) * size) >>> 8; // scales the top byte into [0, size)
    }
}
