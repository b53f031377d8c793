package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.StartupNotes;
import ai.resourcepack.ui.framework.api.Cpu;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

/**
 * Compresses each map rectangle once and shares the finished frame among every player whose
 * connection compresses with the same threshold. The frame is written straight below the
 * connection's compression handler, so it is not compressed again per player.
 */
public final class SharedCompression implements AutoCloseable {

    /**
     * A kept frame that has not been handed out for longer than this is dropped at the next trim.
     */
    private static final long IDLE_NANOS = 1_000_000_000L;
    /**
     * Limit on the estimated bytes held by kept frames (16 MiB), counted with cost(). The least
     * recently used frames go first once it is passed.
     */
    private static final long MAX_RETAINED = 16L << 20;
    private static final long RECHECK_NANOS = 1_000_000_000L;
    /**
     * Encoded packets above 8 MiB are not compressed here and are left to the connection.
     */
    private static final int MAX_PACKET = 8 << 20;

    /**
     * Budget for compressing patches that only one player sees. It refills at {@code ALONE_SHARE} of
     * the time that passes, up to {@code ALONE_BURST_NANOS} of compression work; while it is used up,
     * such patches are not compressed here.
     */
    private static final double ALONE_SHARE = 0.5;
    private static final long ALONE_BURST_NANOS = 20_000_000;
    /**
     * A handler under this name passes check() only when its class is nested in the Connection
     * class.
     */
    private static final String HACKFIX = "hackfix";

    /** Marks an outbound handler that lets map packets pass unchanged. */
    interface LeavesMapsAlone {}

    public interface Packets {

        /**
         * Builds the uncompressed patch packet. It is used for encoding and for rebuilding a
         * packet when a frame cannot be written as it is.
         */
        Object patch(int mapId, int x, int y, int w, int h, byte[] rect);

        Object bundle(List<?> items);
    }

    /** A map patch compressed into a finished frame, with what is needed to build the packet again. */
    static final class Compressed {
        /**
         * The tile is kept so that the packet can be built again for a connection whose threshold
         * differs.
         */
        final byte[] frame, tile;
        final int threshold, mapId, x, y, w, h;
        /**
         * nanoTime of the last hand-out. Read and written only under the SharedCompression lock.
         */
        long used;

        Compressed(byte[] frame, int threshold, int mapId, int x, int y, int w, int h, byte[] tile) {
            this.frame = frame; this.threshold = threshold; this.mapId = mapId;
            this.x = x; this.y = y; this.w = w; this.h = h; this.tile = tile;
        }

        Object packet(Packets packets) {
            return packets.patch(mapId, x, y, w, h,
                SharedCompression.rectangle(tile, x, y, w, h));
        }
    }

    /** The compression threshold is part of the key because the frame carries it. */
    private record Key(byte[] tile, int x, int y, int w, int h, int mapId, int threshold) {}

    private final Packets packets;
    private final Logger log;
    /** {protocol info last asked about, the bundle delimiter packet found for it}. */
    private volatile Object[] delimiter = {null, null};
    // The pipeline introspection (Via, a Leaves map-stand, unknown handlers) is per-connection and
    // not free; the verdict is recomputed at most every RECHECK_NANOS.
    private record Route(int threshold, Object codec, Object delimiter) {}
    private record Checked(Route route, long at) {}
    private final Class<?> compressClass, prependerClass, encoderClass, unbundlerClass, connectionClass;
    private final String compressName, prependerName, encoderName;

    private final Object factory;
    private final MethodHandle threshold, protocolId, protocolCodec, bundlerInfo, unbundle, encode,
        deflate, closeCompressor;
    private final MethodHandle createCompressor;
    private final int level;
    private final String compressorName;
    private final List<Worker> workers = new ArrayList<>();
    private final ThreadLocal<Worker> worker = new ThreadLocal<>();
    /**
     * Access order, so iteration starts at the least recently used entry. trim() relies on this.
     */
    private final LinkedHashMap<Key, Compressed> kept = new LinkedHashMap<>(256, .75f, true);
    /**
     * The sum of cost() over the entries in kept.
     */
    private long retained;
    /**
     * Weak keys, so an entry goes away once its channel is no longer reachable.
     */
    private final Map<Channel, Checked> checked = new WeakHashMap<>();
    private boolean closed;
    private final Set<String> said = new HashSet<>();
    /**
     * Starts full, so the first 20 ms of single-viewer work is allowed at once.
     */
    private double aloneBudget = ALONE_BURST_NANOS;
    private long aloneAt = System.nanoTime();
    /** Counters only. */
    long made, reused, madeBytes, leftAlone;

    /**
     * Every class, field and method is looked up here. Any mismatch fails construction instead of
     * failing later.
     */
    private SharedCompression(Packets packets, Logger log, int level)
        throws ReflectiveOperationException {
        this.packets = packets;
        this.log = log;
        MethodHandles.Lookup l = MethodHandles.lookup();
        String net = "net.minecraft.network.";
        compressName = "compress";
        prependerName = "prepender";
        encoderName = "encoder";
        compressClass = Reflect.cls(net + "CompressionEncoder");
        prependerClass = Reflect.cls(net + "Varint21LengthFieldPrepender");
        encoderClass = Reflect.cls(net + "PacketEncoder");
        unbundlerClass = Reflect.cls(net + "PacketBundleUnpacker");
        connectionClass = Reflect.cls(net + "Connection");
        protocolInfo = Reflect.field(encoderClass, "protocolInfo");
        protocolInfo.setAccessible(true);
        threshold = l.unreflect(Reflect.method(compressClass, "getThreshold"));

        Class<?> info = Reflect.cls(net + "ProtocolInfo");
        protocolId = l.unreflect(Reflect.method(info, "id"));
        protocolCodec = l.unreflect(Reflect.method(info, "codec"));
        play = Reflect.field(Reflect.cls(net + "ConnectionProtocol"), "PLAY").get(null);
        encode = l.unreflect(Reflect.method(Reflect.cls(net + "codec.StreamEncoder"),
            "encode", Object.class, Object.class));
        bundlerInfo = l.unreflect(Reflect.method(info, "bundlerInfo"));
        Class<?> bundler = Reflect.cls(net + "protocol.BundlerInfo");
        unbundle = l.unreflect(Reflect.method(bundler, "unbundlePacket",
            Reflect.cls(net + "protocol.Packet"), Consumer.class));

        Object loader = Reflect.field(Class.forName(
            "com.velocitypowered.natives.util.Natives"), "compress").get(null);
        factory = Reflect.method(loader.getClass(), "get").invoke(loader);
        Class<?> compressorType = Class.forName(
            "com.velocitypowered.natives.compression.VelocityCompressor");
        createCompressor = l.unreflect(Reflect.method(Class.forName(
                "com.velocitypowered.natives.compression.VelocityCompressorFactory"),
            "create", int.class));
        this.level = level;
        compressorName = String.valueOf(
            Reflect.method(loader.getClass(), "getLoadedVariant").invoke(loader));
        deflate = l.unreflect(Reflect.method(compressorType, "deflate", ByteBuf.class, ByteBuf.class));
        closeCompressor = l.unreflect(Reflect.method(compressorType, "close"));
        // Creates a first compressor right away.
        worker();
    }

    public static SharedCompression create(Packets packets, Logger log) {
        try {
            // Returns null when the server's classes do not match. Callers then leave compression
            // to each connection.
            SharedCompression shared = new SharedCompression(packets, log, paperLevel());
            StartupNotes.say(log, "Maps",
                "Compressed once for every viewer (" + shared.compressorName + ")",
                "Map pictures are compressed once for everyone watching them "
                    + "(" + shared.compressorName + ").");
            return shared;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            log.info("Map pictures are compressed by each player's connection: this server's "
                + "network classes are not the ones shared compression was written for (" + e + ").");
            return null;
        }
    }

    /** Creates it with the given compression level, letting failures through. */
    static SharedCompression create(Packets packets, Logger log, int level)
        throws ReflectiveOperationException {
        return new SharedCompression(packets, log, level);
    }

    /** Paper's configured compression level, or -1 when it is unset or cannot be read. */
    private static int paperLevel() {
        try {
            Object config = Reflect.method(Class.forName(
                "io.papermc.paper.configuration.GlobalConfiguration"), "get").invoke(null);
            Object misc = Reflect.field(config.getClass(), "misc").get(config);
            Object level = Reflect.field(misc.getClass(), "compressionLevel").get(misc);
            // Paper's setting is an optional int. -1 stands for "not set".
            return (Integer) Reflect.method(level.getClass(), "or", int.class).invoke(level, -1);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** One patch: its shared compressed frame, or null when it is not compressed here. */
    public Object patch(Channel channel, int mapId, int x, int y, int w, int h, byte[] tile,
        boolean shared) {
        // Null when the patch is not compressed here, as described for patches().
        return patches(channel, List.of(new Wire.MapPatch(mapId, x, y, w, h, tile, shared))).get(0);
    }

    /**
     * A {@code Compressed} for each patch, or null where the patch is not compressed here (no usable
     * route, budget used up, too big, or closed). Compressed frames are shared across the players.
     */
    public List<Object> patches(Channel channel, List<Wire.MapPatch> patches) {
        int count = patches.size();
        Object[] result = new Object[count];
        long now = System.nanoTime();
        // Lookups happen under the lock; the compression runs with it released, so close() is not
        // blocked on it.
        int[] pending = new int[count];
        int compress = 0;
        Route route;
        // Lookups and budget checks happen under the lock. Compression runs outside it.
        synchronized (this) {
            if (closed) return Arrays.asList(result);
            route = route(channel, now);
            if (route == null) return Arrays.asList(result);
            // The budget is refilled once per call, all from the same now. For example, 10 ms
            // since the last refill adds 5 ms, up to the 20 ms cap.
            boolean accrued = false;
            for (int i = 0; i < count; i++) {
                Wire.MapPatch p = patches.get(i);
                Compressed hit = kept.get(key(p, route));
                if (hit != null) {
                    // Already compressed for someone: free for this player whatever they asked for.
                    reused++;
                    hit.used = now;
                    result[i] = hit;
                    continue;
                }
                if (!p.shared()) {
                    // A patch no one else sees: held to the budget for such patches.
                    if (!accrued) {
                        aloneBudget = Math.min(ALONE_BURST_NANOS,
                            aloneBudget + (now - aloneAt) * ALONE_SHARE);
                        aloneAt = now;
                        accrued = true;
                    }
                    // Only the sign is checked here, and the budget is charged after compression.
                    // So every single-viewer patch in one call passes while the budget is
                    // positive, and the budget can fall below zero. At -4 ms it needs 8 ms of
                    // elapsed time to turn positive again.
                    if (aloneBudget <= 0) { leftAlone++; continue; }
                }
                pending[compress++] = i;
            }
        }
        if (compress == 0) return Arrays.asList(result);

        // Indexed by patch position, not by position in pending.
        Compressed[] fresh = new Compressed[count];
        long[] spent = new long[count];
        int n = compress;
        IntConsumer one = j -> {
            int i = pending[j];
            long t0 = System.nanoTime();
            fresh[i] = worker().compress(route, patches.get(i));
            spent[i] = System.nanoTime() - t0;
        };
        // With more than one patch, the deflates are spread over the shared pool; the calling thread
        // takes part as well.
        AtomicInteger next = new AtomicInteger();
        CountDownLatch left = new CountDownLatch(n);
        Runnable take = () -> {
            for (int j; (j = next.getAndIncrement()) < n;)
                try { one.accept(j); } finally { left.countDown(); }
        };
        // With parallelism 8 and 5 patches, 4 helpers are queued and the calling thread is the
        // fifth. Called from a pool worker, the caller does all the work itself.
        if (n > 1 && !(Thread.currentThread() instanceof ForkJoinWorkerThread)) {
            ForkJoinPool pool = Cpu.pool();
            for (int helpers = Math.min(n, pool.getParallelism()) - 1; helpers > 0; helpers--)
                pool.execute(take);
        }
        // The latch counts one per claimed patch. Helpers that start after everything is claimed
        // exit at once, and await returns once all n are done.
        take.run();
        try {
            left.await();
        } catch (InterruptedException e) {
            // Keep whatever was done; the rest stays uncompressed.
            Thread.currentThread().interrupt();
        }

        synchronized (this) {
            // Nothing is handed out after close, not even cache hits found earlier.
            if (closed) return Arrays.asList(new Object[count]);
            for (int j = 0; j < n; j++) {
                int i = pending[j];
                // The real time spent is charged, so a single-viewer patch is paid for once it has
                // been compressed.
                if (!patches.get(i).shared()) aloneBudget -= spent[i];
                Compressed comp = fresh[i];
                if (comp != null) {
                    made++;
                    madeBytes += comp.frame.length;
                    comp.used = now;
                    // Another call may have stored the same key in the meantime. Cost is only
                    // added for a new key.
                    if (kept.put(key(patches.get(i), route), comp) == null) retained += cost(comp);
                    result[i] = comp;
                }
                // else it stays null for this patch.
            }
            trim(now);
        }
        return Arrays.asList(result);
    }

    private static Key key(Wire.MapPatch p, Route route) {
        return new Key(p.tile(), p.x(), p.y(), p.w(), p.h(), p.mapId(), route.threshold);
    }

    /**
     * One worker per thread, kept in a ThreadLocal. Workers are shared out under the workers lock.
     */
    private Worker worker() {
        Worker w = worker.get();
        if (w == null) {
            synchronized (workers) {
                // A worker left by a thread that has ended is taken over rather than kept open.
                for (Worker o : workers) if (!o.owner.isAlive()) { w = o; break; }
                if (w == null) { w = new Worker(); workers.add(w); }
                w.owner = Thread.currentThread();
            }
            worker.set(w);
        }
        return w;
    }

    /** One compressor and its working set, used by at most one thread at a time. */
    private final class Worker {
        private final Object compressor;
        private final ByteBuf raw = Unpooled.directBuffer(32768);
        private final ByteBuf out = Unpooled.directBuffer(32768);
        private boolean closed;
        /** The thread this worker belongs to; guarded by {@code workers}. */
        private Thread owner;

        Worker() {
            try {
                compressor = createCompressor.invoke(factory, level);
            } catch (Throwable t) {
                // Nothing is held if the compressor cannot be made.
                raw.release(); out.release();
                throw Nms.rethrow(t);
            }
        }

        /**
         * Synchronized so that close() waits for a compress in progress before releasing the
         * buffers.
         */
        synchronized Compressed compress(Route route, Wire.MapPatch p) {
            if (closed) return null;
            Object packet = packets.patch(p.mapId(), p.x(), p.y(), p.w(), p.h(),
                rectangle(p.tile(), p.x(), p.y(), p.w(), p.h()));
            raw.clear(); out.clear();
            try {
                encode.invoke(route.codec, raw, packet);
                int plain = raw.readableBytes();
                if (plain > MAX_PACKET) return null;
                // The framing CompressionEncoder writes: the uncompressed length, or 0 below the
                // threshold, then the data.
                if (plain < route.threshold) {
                    writeVarInt(out, 0);
                    out.writeBytes(raw);
                } else {
                    writeVarInt(out, plain);
                    // Room for deflate output that does not shrink the data.
                    out.ensureWritable(plain + 64);
                    deflate.invoke(compressor, raw, out);
                }
            } catch (Throwable t) {
                throw Nms.rethrow(t);
            }
            // Copied out because raw and out are reused for the worker's next patch.
            byte[] bytes = new byte[out.readableBytes()];
            out.getBytes(out.readerIndex(), bytes);
            return new Compressed(bytes, route.threshold, p.mapId(), p.x(), p.y(), p.w(), p.h(),
                p.tile());
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            raw.release();
            out.release();
            try {
                closeCompressor.invoke(compressor);
            } catch (Throwable t) {
                throw Nms.rethrow(t);
            }
        }
    }

    public static boolean any(List<?> list) {
        for (Object p : list) if (p instanceof Compressed) return true;
        return false;
    }

    /**
     * Writes the items to one player. Compressed frames go straight below the compression handler
     * when the route still holds and the threshold matches; otherwise their packets are built again.
     * With {@code bundle} the items are framed by bundle delimiters, or sent as one bundle packet
     * when there is no route.
     */
    public ChannelFuture write(Channel channel, List<Object> items, boolean bundle) {
        // The pipeline is checked again at send time, bypassing the cache and without logging.
        Route route = route(channel, false);
        ChannelHandlerContext ctx = route == null ? null : channel.pipeline().context(compressName);
        if (ctx == null) {
            List<Object> raw = new ArrayList<>(items.size());
            for (Object o : items)
                raw.add(o instanceof Compressed c ? c.packet(packets) : o);
            if (bundle) return channel.write(packets.bundle(raw));
            ChannelFuture f = null;
            for (Object r : raw) f = channel.write(r);
            return f;
        }
        // Bundle delimiters go on both sides of the items, so the client applies them together.
        ChannelFuture future = bundle ? channel.write(route.delimiter) : null;
        for (Object o : items) {
            if (o instanceof Compressed c) {
                // A frame carries the threshold it was made for. Any other threshold gets a
                // rebuilt packet through the full pipeline.
                if (c.threshold == route.threshold)
                    // Wrapped read-only, not copied: the bytes are shared by every player.
                    future = ctx.write(Unpooled.wrappedBuffer(c.frame).asReadOnly());
                else future = channel.write(c.packet(packets));
            } else future = channel.write(o);
        }
        if (bundle) future = channel.write(route.delimiter);
        return future;
    }

    /**
     * Stops the compressors and drops what they compressed. Workers are closed outside this
     * object's lock, since each waits for its own compress to finish.
     */
    @Override public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            kept.clear();
            checked.clear();
        }
        synchronized (workers) {
            // Each close waits on its worker's own lock, so a running compress finishes first.
            for (Worker w : workers) w.close();
            workers.clear();
        }
    }

    /**
     * Called under this object's lock. A null route is cached as well, so a refused or unready
     * channel is asked again only after RECHECK_NANOS.
     */
    private Route route(Channel channel, long now) {
        Checked c = checked.get(channel);
        if (c == null || now - c.at > RECHECK_NANOS) {
            c = new Checked(route(channel, true), now);
            checked.put(channel, c);
        }
        return c.route;
    }

    /** Checks the pipeline now; with {@code say}, a reason for refusing is logged once. */
    private Route route(Channel channel, boolean say) {
        Object checked = check(channel);
        return checked instanceof String reason ? refuse(say, reason) : (Route) checked;
    }

    /** How this channel is compressed and whether shared compression is used for it. */
    String describe(Channel channel) {
        ChannelHandler compress = channel.pipeline().get(compressName);
        String level;
        try {
            level = compress == null ? "not compressed" : compress.getClass() == compressClass
                ? "compressed from " + (int) threshold.invoke(compress) + " bytes"
                : "compressed by " + compress.getClass().getName();
        } catch (Throwable t) {
            throw Nms.rethrow(t);
        }
        Object checked = check(channel);
        return level + (checked instanceof Route ? ", shared compression used"
            : checked instanceof String reason ? ", shared compression not used: " + reason
            : ", shared compression not ready yet");
    }

    /** A Route, the reason there is none, or null when it cannot be told yet. */
    private Object check(Channel channel) {
        // Only Netty's own channel classes are accepted.
        if (!channel.getClass().getName().startsWith("io.netty.")) {
            // A wrapped channel may change what is written, so sharing is not used behind it.
            return "its channel is a " + channel.getClass().getName() + " (a plugin wraps the connection)";
        }
        ChannelPipeline p = channel.pipeline();
        List<String> names = p.names();
        int at = names.indexOf(compressName);
        ChannelHandler compress = at < 0 ? null : p.get(compressName);
        if (compress == null) return "it is not compressed (network-compression-threshold is -1)";
        if (compress.getClass() != compressClass)
            return "its compression is " + compress.getClass().getName();
        ChannelHandler prepender = p.get(prependerName);
        // names runs from head to tail, so the prepender must be the very next handler after
        // compression on the way out.
        if (at == 0 || !prependerName.equals(names.get(at - 1))
            || prepender == null || prepender.getClass() != prependerClass)
            return "something sits between its compression and its framing";

        Object encoder = null;
        // Every outbound handler after the compression has to be known to let map packets through
        // unchanged.
        for (int i = at + 1; i < names.size(); i++) {
            String name = names.get(i);
            ChannelHandler h = p.get(name);
            // Inbound-only handlers do not see writes.
            if (h == null || !(h instanceof ChannelOutboundHandler)) continue;
            Class<?> k = h.getClass();
            if (k == encoderClass && name.equals(encoderName)) { encoder = h; continue; }
            if (k == unbundlerClass) continue;
            if (k == connectionClass) continue;
            if (h instanceof LeavesMapsAlone) continue;
            if (name.equals(HACKFIX)
                && k.getName().startsWith(connectionClass.getName() + "$")) continue;
            ViaVersionState.Stand via = ViaVersionState.stand(h);
            if (via == ViaVersionState.Stand.PASSES) continue;
            if (via == ViaVersionState.Stand.TRANSLATES)
                return "ViaVersion is translating its packets for another game version (handler '"
                    + name + "', " + k.getName() + ")";
            // Any other handler, or a Via whose state cannot be read, is refused.
            return "handler '" + name + "' (" + k.getName()
                + ") sees its packets on their way out and would not see map pictures";
        }
        // Null means "not ready", unlike a String reason, which means refused.
        if (encoder == null) return null;           // no encoder yet: asked again later
        try {
            Object info = protocolInfo.get(encoder);
            // Shared only in the play protocol.
            if (protocolId.invoke(info) != play) return null;
            Object delimiter = delimiter(info);
            // No delimiter means this protocol cannot frame a bundle, so nothing is shared yet.
            return delimiter == null ? null
                : new Route((int) threshold.invoke(compress), protocolCodec.invoke(info), delimiter);
        } catch (Throwable t) {
            throw Nms.rethrow(t);
        }
    }
    private final Field protocolInfo;
    private final Object play;

    /** The protocol's bundle delimiter packet, found by unbundling an empty bundle; the last is cached. */
    private Object delimiter(Object info) throws Throwable {
        // One cached pair. The volatile array keeps the info and its delimiter together for
        // readers.
        Object[] last = delimiter;
        if (last[0] == info) return last[1];
        Object unbundler = bundlerInfo.invoke(info);
        if (unbundler == null) return null;
        Object[] got = new Object[1];
        // Only the first packet the unbundler emits is kept as the delimiter.
        Consumer<Object> first = p -> { if (got[0] == null) got[0] = p; };
        unbundle.invoke(unbundler, packets.bundle(List.of()), first);
        delimiter = new Object[] {info, got[0]};
        return got[0];
    }

    private Route refuse(boolean say, String reason) {
        if (say) {
            boolean first;
            // At most 64 distinct reasons are logged. Later ones go unlogged.
            synchronized (said) { first = said.size() < 64 && said.add(reason); }
            if (first) log.info("Map pictures are compressed by the player's own connection where "
                + reason + ".");
        }
        return null;
    }

    private void trim(long now) {
        Iterator<Compressed> it = kept.values().iterator();
        while (it.hasNext()) {
            Compressed c = it.next();
            // Stops at the first entry that is within both limits. Entries after it were used more
            // recently.
            if (retained <= MAX_RETAINED && now - c.used <= IDLE_NANOS) return;
            it.remove();
            retained -= cost(c);
        }
    }

    private static long cost(Compressed c) {
        // Frame and tile bytes plus 64 bytes of estimated bookkeeping.
        return c.frame.length + c.tile.length + 64L;
    }

    /** The rectangle as {@code map_item_data} sends it: a dense w-by-h block, rows cut from the 128-wide tile. */
    static byte[] rectangle(byte[] tile, int x, int y, int w, int h) {
        // Requires x + w ≤ 128 and y + h ≤ 128, or arraycopy throws. Row 0 of x=10, y=2 starts at
        // 2 * 128 + 10 = 266.
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++)
            System.arraycopy(tile, (y + row) * 128 + x, out, row * w, w);
        return out;
    }

    private static void writeVarInt(ByteBuf b, int v) {
        // An unsigned shift, so a negative value still ends after 5 bytes.
        while ((v & ~0x7F) != 0) { b.writeByte((v & 0x7F) | 0x80); v >>>= 7; }
        b.writeByte(v);
    }

    /**
     * Under the lock, because kept is not thread-safe.
     */
    synchronized int kept() { return kept.size(); }
}
