package ai.resourcepack.ui.framework.pack;

import java.util.Arrays;
import java.util.Random;

/**
 * A perfect hash from a packed RGB key to its palette symbol.
 *
 * <p>Odd multipliers are drawn from a fixed-seed random source until one maps every key to a
 * distinct slot out of {@link #SLOTS}. The result is then checked, so a palette that cannot be
 * answered fails here rather than later.
 */
public final class SymbolHash
{
    public static final int BITS = 12;

    public static final int SLOTS = 1 << BITS;

    public final int mul;

    /** One byte per slot, symbol + 1; zero is empty. */
    public final int[] packed = new int[SLOTS >> 2];

    /**
     * @param keys packed RGB, symbol index = array position
     */
    public SymbolHash(int[] keys)
    {
        if (keys.length > 255)
            throw new IllegalArgumentException(
                "A byte holds at most 255 symbols, not " + keys.length);

        // Every tried multiplier is odd, so 0 can mean "none found".
        int found = 0;
        final boolean[] used = new boolean[SLOTS];
        final Random rnd = new Random(0);

        // Duplicate keys always collide, so they use up every attempt and end in the exception
        // below.
        for (int attempt = 0; attempt < 1_000_000 && found == 0; ++attempt)
        {
            // Only odd multipliers are tried; an even one discards the key's top bits.
            final int m = rnd.nextInt() | 1;
            Arrays.fill(used, false);

            boolean ok = true;
            for (final int k : keys)
            {
                final int s = slot(k, m);
                if (used[s])
                {
                    ok = false;
                    break;
                }
                used[s] = true;
            }

            if (ok)
                found = m;
        }

        if (found == 0)
            throw new IllegalStateException(
                "No perfect hash for " + keys.length + " palette colours");

        this.mul = found;
        for (int i = 0; i < keys.length; ++i)
        {
            final int s = slot(keys[i], mul);
            // Slot 4095 lands in packed[1023] at shift 24, the top byte.
            packed[s >> 2] |= (i + 1) << ((s & 3) * 8);
        }

        // Every key must resolve back to its own symbol.
        for (int i = 0; i < keys.length; ++i)
            if (lookup(keys[i]) != i)
                throw new IllegalStateException("Symbol hash is not perfect at " + i);
    }

    /** The symbol for a key that was in the build set. */
    public int lookup(int key)
    {
        final int s = slot(key, mul);
        // An empty slot yields -1. A key outside the build set may land on another key's slot and
        // get that key's symbol.
        return ((packed[s >> 2] >>> ((s & 3) * 8)) & 0xFF) - 1;
    }

    private static int slot(int key, int mul)
    {
        // Takes the top 12 bits of the 32-bit product, giving a slot from 0 to 4095.
        return (key * mul) >>> (32 - BITS);
    }
}
