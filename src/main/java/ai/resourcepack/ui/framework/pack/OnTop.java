package ai.resourcepack.ui.framework.pack;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// Tracks, per player, which other packs sit on top of ours and whether our pack is being raised again.
final class OnTop {

    /** How many ticks a raise is waited for. */
    static final int RAISE_TIMEOUT = 600;

    // The other packs this player's responses show on top of ours. A set: more than one can be on top at once.
    private final Map<UUID, Set<String>> buriedBy = new ConcurrentHashMap<>();
    // The raise each player has outstanding, as the tick it expires at.
    private final Map<UUID, Integer> raisingUntil = new ConcurrentHashMap<>();

    /**
     * An accepted response clears every pack recorded on top for that player.
     */
    void accepted(UUID player) {
        buriedBy.remove(player);
    }

    void buried(UUID player, String by) {
        // The set is concurrent, so updates from different threads do not get lost.
        buriedBy.computeIfAbsent(player, k -> ConcurrentHashMap.newKeySet()).add(by);
    }

    /** A pack that does no harm to ours no longer counts as burying it, for any player. */
    void harmless(String by) {
        for (Set<String> packs : buriedBy.values()) {
            packs.remove(by);
        }
    }

    boolean buried(UUID player) {
        Set<String> packs = buriedBy.get(player);
        return packs != null && !packs.isEmpty();
    }

    boolean buriedBy(UUID player, String by) {
        Set<String> packs = buriedBy.get(player);
        return packs != null && packs.contains(by);
    }

    // Takes the packs burying ours and starts a raise in one step; false when nothing buried ours.
    boolean raise(UUID player, int now) {
        // Removing and testing in one atomic step means two callers cannot both start a raise for
        // the same burial.
        Set<String> packs = buriedBy.remove(player);
        if (packs != null && !packs.isEmpty()) {
            raisingUntil.put(player, now + RAISE_TIMEOUT);
            return true;
        }
        return false;
    }

    // Whether a raise for this player is still within its time; an expired one is dropped.
    boolean raising(UUID player, int now) {
        Integer until = raisingUntil.get(player);
        if (until == null) {
            return false;
        }
        // Subtracting keeps the comparison right even when the tick count wraps past
        // Integer.MAX_VALUE.
        if (now - until < 0) {
            return true;
        }
        // The two-argument remove keeps a newer raise that was stored in the meantime.
        raisingUntil.remove(player, until);
        return false;
    }

    void raised(UUID player) {
        raisingUntil.remove(player);
    }

    /**
     * Both maps are cleared, so no state is kept for players who left.
     */
    void left(UUID player) {
        buriedBy.remove(player);
        raisingUntil.remove(player);
    }
}
