package ai.resourcepack.ui.html.css;

import ai.resourcepack.ui.libs.jsoup.nodes.Attribute;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.function.IntConsumer;

/**
 * Counting Bloom filter of the tag, id, class and attribute-name hashes of
 * the elements above the one being matched. A selector whose ancestor hashes
 * are not all present cannot match, so it is rejected without walking up.
 */
public final class AncestorFilter {

    private static final int BITS = 12;
    private static final int MASK = (1 << BITS) - 1;
    private final int[] counts = new int[1 << BITS];

    /** A hash of {@code value} (ASCII case folded, since quirks mode matches ids and classes that way). */
    public static int hash(String value, int seed) {
        int h = seed;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 'A' && c <= 'Z') c += 32;
            h = (h ^ c) * 0x5bd1e995;
            h ^= h >>> 15;
        }
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        return h ^ h >>> 16;
    }

    public void push(Element e) {
        keys(e, h -> {
            counts[h & MASK]++;
            counts[h >>> BITS & MASK]++;
        });
    }

    public void pop(Element e) {
        keys(e, h -> {
            counts[h & MASK]--;
            counts[h >>> BITS & MASK]--;
        });
    }

    /** False when some hash is surely absent from the ancestors. */
    boolean mayHave(int[] hashes) {
        for (int h : hashes) {
            if (counts[h & MASK] == 0 || counts[h >>> BITS & MASK] == 0) return false;
        }
        return true;
    }

    /** The element's own fingerprint, in the form of {@link Selector}'s subject mask. */
    static long mask(Element e) {
        long[] m = {0};
        keys(e, h -> m[0] |= Selector.bit(h));
        return m[0];
    }

    /** Hashes the element's tag, id, classes and attribute names with the seeds Selector uses. */
    private static void keys(Element e, IntConsumer out) {
        out.accept(hash(e.normalName(), 790248285));
        String id = e.id();
        if (!id.isEmpty()) out.accept(hash(id, 1821285621));
        String list = e.attr("class");
        for (int i = 0, n = list.length(); i < n; ) {
            while (i < n && Selector.space(list.charAt(i))) i++;
            int start = i;
            while (i < n && !Selector.space(list.charAt(i))) i++;
            if (i > start) out.accept(hash(list.substring(start, i), 1488253411));
        }
        for (Attribute a : e.attributes()) out.accept(hash(a.getKey(), 489438026));
    }
}
