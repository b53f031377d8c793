package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.OpenTrace;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.world.MapPool;
import ai.resourcepack.ui.framework.world.MapWall;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Sends map tile pictures to viewers on its own thread: a tile goes out only where it differs from
 * what that viewer is known to hold, as the changed rectangle, paced by a per-viewer byte budget
 * and a limit on unacknowledged bytes.
 */
public final class MapSender implements AutoCloseable {

    private final Wire wire;
    private final int bytesPerSecond;

    /** Patch bytes that may be in flight for one viewer before its sending pauses. */
    private final long maxInFlight;
    /** The most budget a viewer can hold. */
    private final long burst;

    /** What one viewer should see on one wall. */
    public record Assignment(Player player, MapWall wall, Canvas canvas, Canvas.Encoding encoding) {}

    private static final class Viewer {
        /** The tile contents this viewer is known to hold, by map id. Concurrent: write callbacks
         * change it from other threads. */
        final Map<Integer, byte[]> sent = new ConcurrentHashMap<>();
        long budget;
        /** Wire bytes per raw byte, learned from written packets; used to estimate a cost before
         * the packets exist. */
        double ratio = 1;

        final Map<MapWall, Frame> frames = new HashMap<>();
        /** The walls assigned to this viewer this pass; frames of other walls are dropped at the
         * end of it. */
        final Set<MapWall> walls = new HashSet<>();
        /** Patch bytes written to this viewer that have not landed yet. */
        final AtomicLong inFlight = new AtomicLong();
        /** The same, per wall. */
        final Map<MapWall, AtomicLong> wallInFlight = new ConcurrentHashMap<>();
        /** The map ids this viewer's walls point at, from the wire; null until the wire has them. */
        volatile Wire.Frames pointing;

        /** This pass's batch: the patches and what they stand for, written together at the flush. */
        final List<Wire.MapPatch> pending = new ArrayList<>();
        final List<Patch> patches = new ArrayList<>();
        long batchCost;
        long batchCharged;
        /** Counts forgotten patches, so a settled frame is judged again after one. */
        final AtomicInteger forgets = new AtomicInteger();
    }

    /** A written patch, kept so a failed write can be taken back. */
    private record Patch(int id, byte[] tile, int cost, AtomicLong wallInFlight) {}

    private static final class Frame {
        /** The canvas this frame was made for; another canvas starts a fresh frame. */
        final Canvas canvas;
        /** The picture this viewer is being brought to, tile by tile. */
        final byte[][] tile;
        /** The map ids the queued tiles go to. */
        int[] maps;
        /** Tile positions still to send, in order. */
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        /** What this frame last matched without anything to send; the same state again is skipped. */
        Canvas.Snapshot settled;
        int[] settledMaps;
        int settledForgets, settledSends;

        Frame(Canvas canvas, int tiles) {
            this.canvas = canvas;
            this.tile = new byte[tiles][];
        }
    }

    private final Map<UUID, Viewer> viewers = new ConcurrentHashMap<>();
    private final AtomicReference<List<Assignment>> latest = new AtomicReference<>(List.of());
    private final AtomicLong bytesSent = new AtomicLong();
    private final Logger log;
    private final Thread loop = new Thread(this::run, "MCGUI-send");
    private volatile boolean closed;
    /** The last pass left work undone. */
    private volatile boolean unsent;
    private long lastRun = System.nanoTime();

    /** What a viewer left with: its budget, and when. */
    private final Map<UUID, long[]> left = new ConcurrentHashMap<>();

    /** What a leaving viewer held: the pointing and its tiles, weakly. */
    private record Held(Wire.Frames connection, Map<Integer, WeakReference<byte[]>> tiles) {}

    private final Map<UUID, Held> held = new ConcurrentHashMap<>();

    /** Called after every pass and whenever a write lands. */
    public void onProgress(Runnable callback) {
        this.progress = callback;
    }

    private volatile Runnable progress;

    private void progressed() {
        Runnable p = progress;
        if (p != null) p.run();
    }

    /** Keeps a leaver's tiles for its return — only when it has a pointing and nothing of it is
     * still in flight. */
    private void remember(UUID id, Viewer v) {
        // Tiles still in flight may yet fail. Their forget would then reach only the dropped
        // viewer, and the kept copy would still list them.
        if (v.pointing == null || v.inFlight.get() != 0) {
            held.remove(id);
            return;
        }
        // Weak references: the tiles are kept only as long as something else still holds them.
        Map<Integer, WeakReference<byte[]>> tiles =
                new HashMap<>(v.sent.size() * 2);
        v.sent.forEach((map, tile) -> tiles.put(map, new WeakReference<>(tile)));
        held.put(id, new Held(v.pointing, tiles));
    }

    /** Puts back what a returning viewer held, if it returns on the same pointing. */
    private void recall(UUID id, Viewer v, Wire.Frames connection) {
        Held h = held.remove(id);
        // Held tiles are used only for the very same pointing object they were sent under.
        if (h == null || h.connection != connection) return;
        h.tiles.forEach((map, ref) -> {
            byte[] t = ref.get();
            // Anything the viewer has already recorded wins over the kept copy.
            if (t != null) v.sent.putIfAbsent(map, t);
        });
    }

    /** A new viewer: its budget is what it left with plus what its absence refilled, up to the
     * burst; the full burst when nothing is remembered. */
    private Viewer fresh(UUID id, long now) {
        Viewer v = new Viewer();
        long[] was = left.remove(id);
        // For example, at 1,000,000 bytes per second, a viewer that left with 100,000 and returns
        // 200 ms later gets 300,000, capped at the burst of 500,000.
        v.budget = was == null ? burst : Math.min(burst, was[0] + bytesPerSecond * (now - was[1]) / 1_000_000_000L);
        return v;
    }

    /** How long a leaver's budget is remembered. */
    private static final long LEAVER_BUDGET_NANOS = 500L * 1_000_000;

    public MapSender(Wire wire, int bytesPerSecond, Logger log) {
        this.wire = wire;
        this.bytesPerSecond = bytesPerSecond;
        // The in-flight limit is at least 800,000 bytes. For example, 2,000,000 bytes per second
        // gives max(800,000, 200,000) = 800,000, with a burst of 1,000,000.
        this.maxInFlight = Math.max(800_000, bytesPerSecond / 10);
        this.burst = bytesPerSecond / 2L; // half a second's worth
        this.log = log;
        loop.setDaemon(true);
    }

    /** Replaces what the viewers should see: one assignment per viewer per wall. */
    public void update(List<Assignment> assignments) {
        latest.set(assignments);
        wake();
    }

    /** Wakes the sending loop. */
    public void wake() {
        LockSupport.unpark(loop);
    }

    public long bytesSent() {
        return bytesSent.get();
    }

    /** Whether the last pass left work undone. */
    boolean unsent() {
        return unsent;
    }

    /** Whether the player's client holds the current picture of the wall, with nothing in flight
     * for it. */
    public boolean delivered(UUID player, MapWall wall) {
        for (Assignment x : latest.get()) {
            if (x.player.getUniqueId().equals(player) && x.wall == wall) return delivered(x);
        }
        return false;
    }

    public boolean delivered(Assignment wanted) {
        Viewer v = viewers.get(wanted.player.getUniqueId());
        if (v == null) return false;
        MapWall wall = wanted.wall;
        // Only this wall's in-flight counts, not the viewer's.
        AtomicLong delivering = v.wallInFlight.get(wall);
        if (delivering != null && delivering.get() > 0) return false;
        int[] maps = maps(v, wall);
        var snap = wanted.canvas.snapshot();
        for (int t = 0; t < wall.tiles(); t++) {
            if (!wall.sends(t)) continue; // tiles that are not sent are not judged
            // The check is by identity: the held tile must be the very array the snapshot gives
            // for that encoding.
            if (v.sent.get(maps[t]) != snap.tile(t, wanted.encoding)) return false;
        }
        return true;
    }

    /** Forgets a viewer: what it holds, and any tiles kept from a leave. Its budget is remembered
     * for a while. */
    public void reset(UUID player) {
        held.remove(player);
        Viewer v = viewers.remove(player);
        // The timestamp lets fresh() add what the absence refilled. Entries older than
        // LEAVER_BUDGET_NANOS are dropped in pass().
        if (v != null) left.put(player, new long[]{v.budget, System.nanoTime()});
    }

    /** How many tiles a viewer is known to hold — for diagnostics and tests. */
    public long held(UUID player) {
        Viewer v = viewers.get(player);
        if (v != null) return v.sent.size();
        Held h = held.get(player);
        return h == null ? 0 : h.tiles.size();
    }

    public void start() {
        loop.start();
    }

    /** Runs passes until closed: parks until woken, or only briefly while work is left. */
    private void run() {
        while (!closed) {
            // Any failure, even an Error, counts as work left, so the loop retries after the short
            // park instead of waiting for a wake.
            try { pass(); } catch (Throwable e) { unsent = true; warn(e); }
            if (unsent) {
                // Work is left: come back after 8 ms.
                LockSupport.parkNanos(8_000_000);
            } else {
                // Nothing left: wait for a wake().
                LockSupport.park(this);
            }
        }
    }

    @Override
    public void close() {
        // This only asks the loop to stop; a pass that is already running finishes first.
        closed = true;
        wake();
    }

    private long lastWarning;

    /** Logs a failure, at most once a minute. */
    private void warn(Throwable e) {
        long now = System.nanoTime();
        if (now - lastWarning > 60_000_000_000L) {
            lastWarning = now;
            log.log(Level.WARNING, "Sending map pictures failed (shown at most once a minute)", e);
        }
    }

    /** One pass over all assignments; public so tests can drive it without the thread. */
    public void pass() {
        List<Assignment> assignments = latest.get();
        long now = System.nanoTime();
        // Elapsed time turns into budget: 10 ms at 1,000,000 bytes per second refills 10,000
        // bytes.
        long refill = bytesPerSecond * (now - lastRun) / 1_000_000_000L;
        lastRun = now;
        Set<UUID> seen = new HashSet<>();
        // How many assignments show each picture; a patch of a picture shown more than once is
        // marked shared.
        watching.clear();
        // Diff rectangles are remembered for this pass only.
        diffs.clear();
        for (Assignment a : assignments) {
            watching.merge(new Watch(a.canvas, a.encoding), 1, Integer::sum);
        }
        for (Assignment a : assignments) {
            Viewer v = viewers.computeIfAbsent(a.player.getUniqueId(), id -> fresh(id, now));
            // A viewer with several walls is refilled and asked for its pointing once per pass,
            // not once per assignment.
            if (seen.add(a.player.getUniqueId())) {
                v.budget = Math.min(v.budget + refill, burst);
                // Ask the wire for the pointing until it has one, then put back what the viewer
                // held under it.
                if (v.pointing == null) {
                    v.pointing = wire.frames(a.player);
                    if (v.pointing != null) recall(a.player.getUniqueId(), v, v.pointing);
                }
            }
            v.walls.add(a.wall);
            // One failing assignment must not stop the others.
            try { send(a, v); } catch (RuntimeException e) { warn(e); }
        }
        // Each viewer's batch goes out as one write.
        for (Assignment a : assignments) {
            // This runs once per assignment. After a viewer's first flush its batch is empty, so
            // later calls return at once.
            try { flush(a.player, viewers.get(a.player.getUniqueId())); } catch (RuntimeException e) { warn(e); }
        }
        // Viewers gone this pass: their budget is kept for a while, their tiles if they can be
        // trusted.
        var it = viewers.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (seen.contains(e.getKey())) continue;
            left.put(e.getKey(), new long[]{e.getValue().budget, now});
            remember(e.getKey(), e.getValue());
            it.remove();
        }
        // Budgets of viewers that stay away are dropped.
        left.values().removeIf(x -> now - x[1] > LEAVER_BUDGET_NANOS);
        for (Viewer v : viewers.values()) {
            // Frames of walls no longer shown go, and so do their in-flight counters once drained.
            v.frames.keySet().retainAll(v.walls);
            // Counters still above zero stay, because pending write callbacks hold them through
            // their patches and still subtract from them.
            v.wallInFlight.entrySet().removeIf(x -> !v.walls.contains(x.getKey()) && x.getValue().get() == 0);
            v.walls.clear();
        }
        // Whether anything is left for another pass.
        boolean left = again;
        again = false;
        for (Viewer v : viewers.values()) {
            // Any frame with tiles still queued keeps the loop polling every 8 ms.
            for (Frame f : v.frames.values()) left |= !f.queue.isEmpty();
        }
        unsent = left;
        progressed();
    }

    /** The map ids a viewer's wall points at: the wire's pointing when it has a fitting one, the
     * wall's own maps otherwise. */
    private static int[] maps(Viewer v, MapWall wall) {
        Wire.Frames f = v.pointing;
        int[] p = f == null ? null : f.pointing(wall);
        return p != null && p.length == wall.tiles() ? p : wall.ownMaps();
    }

    /** A picture as shown: its canvas and encoding. */
    private record Watch(Canvas canvas, Canvas.Encoding encoding) {}

    /** How many assignments show each picture this pass. */
    private final Map<Watch, Integer> watching = new HashMap<>();
    /** Diff rectangles of this pass, by current tile, with the previous tile they were made
     * against. */
    private final IdentityHashMap<byte[], Object[]> diffs = new IdentityHashMap<>();
    /** A remap had to wait; another pass should follow soon. */
    private boolean again;
    /** Scratch space for {@link #pooled}. */
    private int[] counts = new int[0];

    /** The changed rectangle between two tiles, remembered for the pass. */
    private int[] changed(byte[] base, byte[] current) {
        if (base == null) return diff(null, current);
        Object[] memo = diffs.get(current);
        // The memo is keyed by the identity of the current tile and is valid only for the same
        // base. Viewers that share a picture and hold the same previous tile reuse one diff.
        if (memo != null && memo[0] == base) return (int[]) memo[1];
        int[] d = diff(base, current);
        diffs.put(current, new Object[]{base, d});
        return d;
    }

    private void send(Assignment a, Viewer v) {
        int tiles = a.wall.tiles();
        // A canvas that does not match the wall's size is not sent.
        if (a.canvas.cols() != a.wall.cols || a.canvas.rows() != a.wall.rows) return;

        Frame frame = v.frames.get(a.wall);
        if (frame == null || frame.canvas != a.canvas) {
            frame = new Frame(a.canvas, tiles); // a new canvas: everything comes
            v.frames.put(a.wall, frame);
        }
        if (frame.queue.isEmpty()) {
            // Nothing queued: take a new snapshot, unless it is what was last found level.
            var snap = a.canvas.snapshot();
            int[] maps = maps(v, a.wall);
            int forgets = v.forgets.get();
            // The maps array is compared by identity, so a different array counts as a change even
            // with the same ids. A forget or a new sends version also reopens a settled frame.
            if (snap.sameAs(frame.settled) && maps == frame.settledMaps
                    && forgets == frame.settledForgets && a.wall.sendsVersion() == frame.settledSends) return;
            boolean diff = false;
            for (int t = 0; t < tiles; t++) {
                // Tiles the wall does not send take what the viewer already holds, so they never
                // count as differing.
                frame.tile[t] = a.wall.sends(t) ? snap.tile(t, a.encoding) : v.sent.get(maps[t]);
                diff |= frame.tile[t] != v.sent.get(maps[t]);
            }
            if (!diff) {
                frame.settled = snap;
                frame.settledMaps = maps;
                frame.settledForgets = forgets;
                frame.settledSends = a.wall.sendsVersion();
                return;
            }
            frame.settled = null;
            MapPool pool = a.wall.pool();
            frame.maps = maps;
            int[] to = null;
            // Without a pointing from the wire no remap is tried, and tiles are sent onto the maps
            // they already sit on.
            if (v.pointing != null && pool == null) {
                // A private wall: move tiles onto maps that already show their picture.
                to = repointed(maps, frame.tile, v.sent);
            } else if (v.pointing != null) {
                // A pooled wall: find maps in the pool, or wait for pending patches.
                if (counts.length < pool.end() - pool.base) counts = new int[pool.end() - pool.base];
                to = pooled(a.wall, pool, maps, frame.tile,
                        w -> maps(v, w), v.sent, pending(v), counts);
                // WAIT leaves the queue empty, so the next pass judges this frame again from the
                // start.
                if (to == WAIT) { again = true; return; }
            }
            if (to != null) {
                // shift also returns true when it only put the remap off; in that case it has
                // already asked for another pass.
                if (shift(a, v, frame, maps, to)) return;
                // The wire could not repoint: a pooled wall tries again next pass.
                if (pool != null) { again = true; return; }
            }
            // A private wall whose repoint failed falls through to here and is sent onto its
            // current maps.
            for (int t = 0; t < tiles; t++) {
                if (frame.tile[t] != v.sent.get(maps[t])) frame.queue.add(t);
            }
        }

        // Send queued tiles while the budget and the in-flight limit allow.
        while (true) {
            Integer pos = frame.queue.peekFirst();
            if (pos == null) break;
            int id = frame.maps[pos];
            byte[] current = frame.tile[pos];
            int[] rect = changed(v.sent.get(id), current);
            // Nothing differs, so the map already shows this picture and is recorded at no cost.
            if (rect == null) {
                v.sent.put(id, current);
                frame.queue.pollFirst();
                continue;
            }
            int cost = rect[2] * rect[3];
            // The limits are checked before each patch, not against the patch's cost. The last
            // patch may therefore take the budget below zero, and later refills pay it back.
            if (v.budget <= 0
                    || v.inFlight.get() >= maxInFlight) break;
            AtomicLong delivering = v.wallInFlight.computeIfAbsent(a.wall, w -> new AtomicLong());
            v.inFlight.addAndGet(cost);
            delivering.addAndGet(cost);
            // Patches collect in the viewer's batch, and flush writes them at the end of the pass.
            v.pending.add(patch(a, id, rect, current));
            v.patches.add(new Patch(id, current, cost, delivering));
            v.batchCost += cost;
            long taken = estimate(v, cost);
            v.batchCharged += taken;
            v.budget -= taken;
            // Counted as delivered; a failed write takes it back.
            v.sent.put(id, current);
            frame.queue.pollFirst();
        }
    }

    /** A patch of one tile's changed rectangle, marked shared when more than one assignment shows
     * the picture. */
    private Wire.MapPatch patch(Assignment a, int id, int[] rect, byte[] tile) {
        Integer watchers = watching.get(new Watch(a.canvas, a.encoding));
        // A patch is shared when at least two assignments, from any viewers, show the same canvas
        // with the same encoding.
        boolean shared = watchers != null && watchers > 1;
        return new Wire.MapPatch(id, rect[0], rect[1], rect[2], rect[3], tile, shared);
    }

    /** Writes the viewer's batch of this pass as one. */
    private void flush(Player player, Viewer v) {
        if (v == null || v.pending.isEmpty()) return;
        // The batch is copied and cleared before the packets are built, so a throw in made() does
        // not leave it to be written again next pass.
        List<Wire.MapPatch> pending = List.copyOf(v.pending);
        List<Patch> patches = List.copyOf(v.patches);
        long cost = v.batchCost;
        long charged = v.batchCharged;
        v.pending.clear();
        v.patches.clear();
        v.batchCost = 0;
        v.batchCharged = 0;
        List<Object> packets = made(player, v, pending, patches, cost);
        charge(v, pending, packets, charged);
        write(player, v, packets, patches, cost, false);
    }

    /** The expected wire bytes for a raw byte count. */
    private static long estimate(Viewer v, long raw) {
        // The estimate is rounded up: at a ratio of 0.6, 1,001 raw bytes cost 601.
        return (long) Math.ceil(raw * v.ratio);
    }

    /** Settles the budget against the measured packet sizes, estimating the unmeasured ones, and
     * learns the ratio from the measured ones. */
    private void charge(Viewer v, List<Wire.MapPatch> lot, List<Object> packets, long charged) {
        long actual = 0;
        long known = 0;
        long estimated = 0;
        for (int i = 0; i < lot.size(); i++) {
            Wire.MapPatch p = lot.get(i);
            long raw = (long) p.w() * p.h();
            long size = i < packets.size() ? wire.wireBytes(packets.get(i)) : -1;
            if (size >= 0) {
                actual += size;
                known += raw;
            } else {
                estimated += raw;
            }
        }
        long spent = actual + estimate(v, estimated);
        // Only measured sizes teach the ratio.
        if (known > 0) {
            // This is a moving average capped at 1. Starting from a ratio of 1, 550 wire bytes for
            // 1,000 raw bytes give 0.7 + 0.3 × 0.55 = 0.865.
            v.ratio = 0.7 * v.ratio + 0.3 * Math.min(1.0, actual / (double) known);
        }
        // The up-front estimate is replaced by the measured spend. If 1,000 was charged and 865
        // was spent, 135 comes back, never above the burst.
        v.budget = Math.min(burst, v.budget + charged - spent);
    }

    /** Builds the packets for a lot of patches; if that fails, the patches are taken back. */
    private List<Object> made(Player player, Viewer v, List<Wire.MapPatch> pending,
                              List<Patch> patches, long cost) {
        try {
            return wire.patches(player, pending);
        } catch (RuntimeException | Error e) {
            forget(v, patches);
            landed(v, patches, cost);
            throw e;
        }
    }

    /** Writes the packets; when they land the in-flight is released, and patches of a failed write
     * are forgotten. */
    private void write(Player player, Viewer v, List<Object> packets,
                       List<Patch> patches, long cost, boolean together) {
        // This stays false when write throws as well, so the finally block undoes both cases.
        boolean queued = false;
        try {
            queued = wire.write(player, packets, together,
                    ok -> {
                        if (ok) bytesSent.addAndGet(cost);
                        else forget(v, patches);
                        if (ok && OpenTrace.on()) {
                            traced(OpenTrace.of(player.getUniqueId()), packets,
                                    patches.size(), cost);
                        }
                        landed(v, patches, cost);
                    });
        } finally {
            // Not queued: the callback will not run, so undo here.
            if (!queued) {
                forget(v, patches);
                landed(v, patches, cost);
            }
        }
    }

    private void traced(OpenTrace.Open trace, List<Object> packets,
                        int patches, long cost) {
        if (trace == null) return;
        long wireBytes = 0;
        int measured = 0;
        for (Object p : packets) {
            long size = wire.wireBytes(p);
            if (size >= 0) {
                wireBytes += size;
                measured++;
            }
        }
        trace.written(cost, wireBytes, patches, measured);
    }

    private static void forget(Viewer v, List<Patch> patches) {
        // A tile is removed only while its map still holds this exact tile, so a later patch to
        // the same map is kept.
        for (Patch p : patches) v.sent.remove(p.id, p.tile);
        v.forgets.incrementAndGet(); // settled frames are judged again
    }

    /** A write is done, landed or failed: its bytes leave the in-flight counts. */
    private void landed(Viewer v, List<Patch> patches, long cost) {
        v.inFlight.addAndGet(-cost);
        for (Patch p : patches) p.wallInFlight.addAndGet(-p.cost);
        wake(); // a pass waiting on the in-flight limit can go on
        progressed();
    }

    /** For a private wall: a new pointing that moves tiles onto maps already showing their
     * picture, or null when nothing would move. */
    static int[] repointed(int[] maps, byte[][] want, Map<Integer, byte[]> sent) {
        int tiles = maps.length;
        // Keyed by identity: two tiles are the same picture only when they are the same array. If
        // two maps show one array, the last map wins.
        Map<byte[], Integer> showing = new IdentityHashMap<>();
        for (int id : maps) {
            byte[] shown = sent.get(id);
            if (shown != null) showing.put(shown, id);
        }
        int[] to = new int[tiles];
        Arrays.fill(to, -1);
        Set<Integer> taken = new HashSet<>();
        // Tiles whose map already shows their picture stay.
        for (int t = 0; t < tiles; t++) {
            if (sent.get(maps[t]) == want[t]) {
                to[t] = maps[t];
                taken.add(maps[t]);
            }
        }
        boolean moved = false;
        for (int t = 0; t < tiles; t++) {
            if (to[t] >= 0) continue;
            Integer id = showing.get(want[t]);
            // The add keeps one map from going to two tiles.
            if (id != null && taken.add(id)) {
                to[t] = id;
                moved = true;
            }
        }
        if (!moved) return null;
        for (int t = 0; t < tiles; t++) {
            // Tiles that did not move keep their own map, as long as no other tile has taken it.
            if (to[t] < 0 && taken.add(maps[t])) to[t] = maps[t];
        }
        // The rest get whatever maps are left over.
        ArrayDeque<Integer> spare = new ArrayDeque<>();
        for (int id : maps) {
            if (!taken.contains(id)) spare.add(id);
        }
        for (int t = 0; t < tiles; t++) {
            if (to[t] < 0) to[t] = spare.poll();
        }
        return to;
    }

    /** For a pooled wall: maps for its changed tiles, preferring pool maps already showing the
     * picture; null when nothing moves, {@link #WAIT} when a wanted picture is still pending.
     * @param coming map id → the tile still queued for it */
    static int[] pooled(MapWall wall, MapPool pool,
                        int[] maps, byte[][] frames, Function<MapWall, int[]> mapsOf,
                        Map<Integer, byte[]> displayed, Map<Integer, byte[]> coming, int[] counts) {
        int base = pool.base;
        int width = pool.end() - base;
        int tiles = maps.length;
        Arrays.fill(counts, 0, width, 0);
        // How many tiles point at each pool map: the other walls', then this wall's.
        var walls = pool.walls();
        // Each pool map's entry counts the tiles of every wall in the pool that point at it, so a
        // count of zero means no wall shows that map.
        for (var w : walls) if (w != wall) for (int id : mapsOf.apply(w)) {
            if (id >= base && id - base < width) counts[id - base]++;
        }
        for (int id : maps) {
            if (id >= base && id - base < width) counts[id - base]++;
        }
        int[] to = new int[tiles];
        boolean changed = false;
        for (int t = 0; t < tiles; t++) {
            if (frames[t] != null && displayed.get(maps[t]) != frames[t]) {
                to[t] = -1;
                changed = true;
                // A changing tile gives up its map here, so that map may count as free in the
                // search below.
                if (maps[t] >= base && maps[t] - base < width) counts[maps[t] - base]--;
            } else {
                to[t] = maps[t];
            }
        }
        if (!changed) return null;
        // Which pool map shows each picture, not counting maps with a patch pending; a map that
        // is pointed at is preferred over one nobody points at.
        Map<byte[], Integer> held = new IdentityHashMap<>();
        for (var w : walls) for (int id : w.ownMaps()) {
            byte[] shown = displayed.get(id);
            if (shown != null && !coming.containsKey(id)) {
                Integer had = held.putIfAbsent(shown, id);
                // When two maps show the same picture, one that is pointed at is kept over one
                // that nobody points at.
                if (had != null && counts[had - base] == 0 && counts[id - base] > 0) held.put(shown, id);
            }
        }
        for (int t = 0; t < tiles; t++) {
            if (to[t] < 0) {
                Integer id = held.get(frames[t]);
                if (id != null) {
                    to[t] = id;
                    counts[id - base]++;
                }
            }
        }
        // A wanted picture still on its way: wait for it instead of sending it again.
        if (!coming.isEmpty()) {
            Set<byte[]> arriving = Collections.newSetFromMap(new IdentityHashMap<>());
            arriving.addAll(coming.values());
            for (int t = 0; t < tiles; t++) {
                if (to[t] < 0 && arriving.contains(frames[t])) return WAIT;
            }
        }
        Map<byte[], Integer> claimed = new IdentityHashMap<>(); // the same picture shares one map
        // The rover is not reset for each tile. Counts only grow in this loop, so a wall found to
        // have no free map stays without one.
        int rover = 0; // where the search through the other walls' maps goes on
        for (int t = 0; t < tiles; t++) {
            if (to[t] >= 0) continue;
            // A free map in this order: one already claimed for the same picture, the tile's own,
            // the one it points at, any of this wall's, then any of the pool's.
            int id = -1;
            Integer leader = claimed.get(frames[t]);
            if (leader != null) id = leader;
            if (id < 0 && free(wall.mapId(t), base, width, counts, coming)) id = wall.mapId(t);
            if (id < 0 && free(maps[t], base, width, counts, coming)) id = maps[t];
            for (int i = 0; id < 0 && i < tiles; i++) {
                if (free(wall.mapId(i), base, width, counts, coming)) id = wall.mapId(i);
            }
            for (; id < 0 && rover < walls.length; rover++) {
                for (int other : walls[rover].ownMaps()) {
                    if (free(other, base, width, counts, coming)) { id = other; break; }
                }
                if (id >= 0) break;
            }
            // This is thrown inside send, so the pass logs it and goes on with the next
            // assignment.
            if (id < 0) throw new IllegalStateException("No free map in the pool for tile " + t);
            to[t] = id;
            counts[id - base]++;
            claimed.putIfAbsent(frames[t], id);
        }
        // The result is null when the search ends on the same maps the wall already has.
        return Arrays.equals(to, maps) ? null : to;
    }

    /** A pool map nobody points at and with no patch pending. */
    private static boolean free(int id, int base, int width, int[] counts, Map<Integer, byte[]> coming) {
        return id >= base && id - base < width && counts[id - base] == 0 && !coming.containsKey(id);
    }

    /** Returned by {@link #pooled} when a remap must wait for pending patches. */
    static final int[] WAIT = new int[0];

    /** Map id → the tile still queued for it, over all of this viewer's frames. */
    private static Map<Integer, byte[]> pending(Viewer v) {
        Map<Integer, byte[]> out = new HashMap<>();
        // Queued tiles of every wall of the viewer count, so a pooled wall does not take a map
        // that another wall is still filling.
        for (Frame f : v.frames.values()) for (int t : f.queue) out.put(f.maps[t], f.tile[t]);
        return out;
    }

    /** Repoints the wall and sends what the new maps lack, in one write. Returns false when the
     * wire cannot repoint a tile; when the budget or the in-flight limit does not allow it, nothing
     * is sent and another pass is asked for. */
    private boolean shift(Assignment a, Viewer v, Frame frame, int[] maps, int[] to) {
        List<Object> packets = new ArrayList<>();
        for (int t = 0; t < to.length; t++) {
            if (to[t] != maps[t]) {
                // Every repoint is built before anything changes, so a null leaves the pointing,
                // the budget and the held tiles as they were.
                Object repoint = wire.repoint(a.wall, t, to[t]);
                if (repoint == null) return false;
                packets.add(repoint);
            }
        }
        // The whole remap waits: no repoint goes out without the patches for its new maps. The
        // queue stays empty, so the frame is judged again next pass.
        if (v.budget <= 0 || v.inFlight.get() >= maxInFlight) {
            again = true;
            return true;
        }
        AtomicLong delivering = v.wallInFlight.computeIfAbsent(a.wall, w -> new AtomicLong());
        List<Patch> patches = new ArrayList<>();
        List<Wire.MapPatch> lot = new ArrayList<>();
        Set<Integer> carry = new HashSet<>();
        long cost = 0;
        for (int t = 0; t < to.length; t++) {
            int id = to[t];
            if (!carry.add(id)) continue; // tiles sharing a map are sent once
            byte[] current = frame.tile[t];
            int[] rect = changed(v.sent.get(id), current);
            if (rect == null) { v.sent.put(id, current); continue; } // already shown
            int c = rect[2] * rect[3];
            lot.add(patch(a, id, rect, current));
            patches.add(new Patch(id, current, c, delivering));
            cost += c;
        }
        // The pointing is changed before the write, and a failed write does not undo it; only the
        // patch tiles are forgotten.
        v.pointing.point(a.wall, to);
        v.inFlight.addAndGet(cost);
        delivering.addAndGet(cost);
        long charged = estimate(v, cost);
        v.budget -= charged;
        // Tiles are marked as held before made(), and made() forgets them again if it fails.
        for (Patch p : patches) v.sent.put(p.id, p.tile);
        List<Object> expanded = made(a.player, v, lot, patches, cost);
        charge(v, lot, expanded, charged);
        packets.addAll(expanded);
        // Here together is true, so the repoints and patches go out in one write, unlike flush.
        write(a.player, v, packets, patches, cost, true);
        return true;
    }

    /** The rectangle {x, y, w, h} where two 128×128 tiles differ: the whole tile when there is no
     * previous one, null when they are equal. */
    static int[] diff(byte[] previous, byte[] current) {
        if (previous == null) return new int[]{0, 0, 128, 128};
        int left = 128;
        int top = 128;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < 128; y++) {
            int row = y * 128;
            // This gives the first differing column counted from the row start, or -1 when the two
            // rows match.
            int first = Arrays.mismatch(previous, row, row + 128, current, row, row + 128);
            if (first < 0) continue;
            if (first < left) left = first;
            // The last difference in the row, searched only where it could widen the rectangle.
            for (int x = 127; x > right && x > first; x--) {
                if (previous[row + x] != current[row + x]) {
                    right = x;
                    break;
                }
            }
            // When the backward search finds nothing past first, first itself is the last
            // difference in the row.
            if (first > right) right = first;
            if (top == 128) top = y;
            bottom = y;
        }
        // For example, differences only at (5,3) and (9,4) give {5, 3, 5, 2}.
        return right < 0 ? null : new int[]{left, top, right - left + 1, bottom - top + 1};
    }
}
