package ai.resourcepack.ui.framework.net;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bar texts about to be sent to each player by this engine itself, so
 * that a bar seen in the channel can be told apart from the others.
 */
public final class OwnBars {

    /** How long an expected bar stays expected. */
    private static final long LIFE_NANOS = 5_000_000_000L;

    /** The most bars expected at once for one player. */
    private static final int MOST = 8;

    /**
     * The time is a System.nanoTime() reading.
     */
    private record Expected(String text, long at) {}

    /**
     * Each player has one queue, which is locked on itself for every read and change.
     */
    private static final Map<UUID, ArrayDeque<Expected>> expected = new ConcurrentHashMap<>();

    /**
     * A bar about to be sent to this player.
     *
     * <p>Each is credited once, to the first matching bar seen.
     */
    public static void expect(UUID player, String text) {
        ArrayDeque<Expected> queue = expected.computeIfAbsent(player, k -> new ArrayDeque<>());
        long now = System.nanoTime();
        synchronized (queue) {
            // Times are compared by difference, so a wrapped nanoTime still ages correctly. A bar
            // counts as expired after 5 s.
            queue.removeIf(e -> now - e.at > LIFE_NANOS);
            // With 8 already waiting, the oldest is dropped so the newest is kept.
            if (queue.size() >= MOST)
                queue.removeFirst();
            queue.addLast(new Expected(text, now));
        }
    }

    /** Credits a bar seen in the channel to an expected one, once. */
    static boolean take(UUID player, String text) {
        ArrayDeque<Expected> queue = expected.get(player);
        // Nothing was ever expected for this player.
        if (queue == null)
            return false;
        long now = System.nanoTime();
        synchronized (queue) {
            queue.removeIf(e -> now - e.at > LIFE_NANOS);
            Iterator<Expected> it = queue.iterator();
            while (it.hasNext()) {
                // Matches are checked oldest first. The same text expected twice is credited
                // twice, once per take.
                if (it.next().text.equals(text)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    static void forget(UUID player) { expected.remove(player); }

    private OwnBars() {}
}
