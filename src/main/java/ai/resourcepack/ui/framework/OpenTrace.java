package ai.resourcepack.ui.framework;

import ai.resourcepack.ui.framework.net.ClientVersion;
import ai.resourcepack.ui.framework.net.MapSender;
import ai.resourcepack.ui.framework.net.Nms;
import ai.resourcepack.ui.framework.net.ServerWire;
import ai.resourcepack.ui.framework.pack.Shaders;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Tells an owner why a screen takes as long to show as it does. */
public final class OpenTrace {
    private static volatile boolean on;
    private static final Set<UUID> traced = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Open> opens = new ConcurrentHashMap<>();

    private static volatile Env env;

    private static final String COUNTER = "uiengine_trace";

    private record Env(Logger log, Nms nms, ServerWire wire, MapSender sender) {}

    private OpenTrace() {}

    static void start(Logger log, Nms nms, ServerWire wire, MapSender sender) {
        env = new Env(log, nms, wire, sender);
    }

    static void stop() {
        env = null;
        on = false;
        traced.clear();
        // Each open's counter is taken out of its connection. With env already null, no report is
        // logged for these opens.
        for (Open o : opens.values()) {
            o.uncount();
        }
        opens.clear();
    }

    /** Turns tracing on or off for one player. */
    public static void trace(UUID player, boolean trace) {
        if (trace) {
            traced.add(player);
        } else {
            traced.remove(player);
            Open o = opens.remove(player);
            if (o != null) {
                o.uncount(); // take its counter out of the connection
            }
        }
        // The flag is recomputed from the set, so it is on exactly while someone is traced.
        on = !traced.isEmpty();
    }

    public static boolean on() {
        return on;
    }

    /** Whether this player is being traced. */
    public static boolean traced(UUID player) {
        return on && traced.contains(player);
    }

    /** This player's open underway, or none. */
    public static Open of(UUID player) {
        // A null player gives null, as does tracing being off.
        return on && player != null ? opens.get(player) : null;
    }

    /** Starts a traced open, or returns none when the player is not traced. */
    public static Open begin(Player player, String what) {
        // This returns null when the player is not traced or tracing is not started.
        if (!on || !traced.contains(player.getUniqueId())) {
            return null;
        }
        Env e = env;
        if (e == null) {
            return null;
        }
        Open o = new Open(player, what, e);
        // Only one open per player is tracked. A replaced open is finished with a cut reason, so
        // its report is still logged.
        Open old = opens.put(player.getUniqueId(), o);
        if (old != null) {
            old.finish("another open began before it was shown");
        }
        // The counter is hung only after the map holds this open.
        o.count(e);
        return o;
    }

    /** One open's milestones, reported when it ends. */
    public static final class Open {
        // in the order an open reaches them
        public static final int LOADED = 0;       // the page was loaded
        public static final int QUEUED = 1;       // the render was queued
        public static final int STARTED = 2;      // the render started
        public static final int DRAWN = 3;        // the render was done
        public static final int KEPT = 4;         // handed a picture kept from an earlier open
        public static final int FIRST_WRITE = 5;  // its first tile was written
        public static final int LAST_WRITE = 6;   // its last
        public static final int DELIVERED = 7;    // every tile was written
        public static final int TAKE_SENT = 8;    // the take was sent
        public static final int TAKE_PONG = 9;    // its pong came back
        public static final int SHOWN = 10;       // its frames and its camera (or panel) were sent
        public static final int CONFIRMED = 11;   // the client confirmed them
        private static final int PHASES = 12;

        private final UUID player;
        private final String name, what, client, compression;
        private final int ping;
        private final long held; // maps the client held when the open began

        private final long start = System.nanoTime();
        private final AtomicLongArray at = new AtomicLongArray(PHASES);
        private final AtomicLong raw = new AtomicLong(), wire = new AtomicLong();
        private final AtomicLong patches = new AtomicLong(), shared = new AtomicLong();
        /** What the connection sent in all since the open began, or -1 while no counter is in its pipeline. */
        private final AtomicLong connection = new AtomicLong();
        private volatile String kind = "page"; // from the view it opened, page or overlay
        private volatile Object view;
        private volatile boolean loadedAlready;
        private volatile Counter counter;
        private volatile boolean finished;
        private volatile String note;

        /** Something worth knowing about the open, before it ends. */
        public void note(String note) {
            this.note = note;
        }

        private Open(Player p, String what, Env e) {
            player = p.getUniqueId();
            name = p.getName();
            this.what = what;
            ping = p.getPing();
            // The held count is read once, when the open begins.
            held = e.sender.held(player);
            client = client(p);
            compression = e.wire.compression(p);
        }

        /** A milestone reached now. The first stands. */
        public void mark(int phase) {
            // Zero means a phase not reached yet, so a stored time is never 0. The compare-and-set
            // keeps the first time a phase is marked; later marks are ignored.
            at.compareAndSet(phase, 0, Math.max(1, System.nanoTime()));
        }

        /** The page was already loaded when the open began. */
        public void loadedAlready() {
            loadedAlready = true;
            mark(LOADED);
        }

        /** The view it opened, and its kind. */
        public void view(Object view, String kind) {
            this.view = view;
            this.kind = kind;
        }

        public boolean of(Object view) {
            return this.view == view;
        }

        public boolean attached() {
            return view != null;
        }

        public void written(long raw, long wire, int patches, int sharedPatches) {
            // Once shown, later writes change none of this open's figures.
            if (at.get(SHOWN) != 0) {
                return; // writes after the open was shown are not part of it
            }
            long now = Math.max(1, System.nanoTime());
            at.compareAndSet(FIRST_WRITE, 0, now);
            // This is overwritten on every write, so it ends as the time of the last one.
            at.set(LAST_WRITE, now);
            this.raw.addAndGet(raw);
            this.wire.addAndGet(wire);
            this.patches.addAndGet(patches);
            this.shared.addAndGet(sharedPatches);
        }

        public void confirmed() {
            mark(CONFIRMED);
            finish(null);
        }

        public void finish(String cut) {
            // A second call returns here, so an open is reported at most once through this path.
            if (finished) {
                return;
            }
            finished = true;
            // This removes only while the map still holds this open, so a newer open for the same
            // player stays in place.
            opens.remove(player, this);
            uncount();
            Env e = OpenTrace.env;
            if (e != null) {
                e.log.info(line(cut));
            }
        }

        private String ms(int phase) {
            long t = at.get(phase);
            // This is whole milliseconds since the open began, truncated. For example, a phase
            // marked 2,700,000 ns after start reads "2"; a phase not reached reads "-".
            return t == 0 ? "-" : Long.toString((t - start) / 1_000_000);
        }

        private boolean has(int phase) {
            return at.get(phase) != 0;
        }

        /** The report line for this open. */
        String line(String cut) {
            StringBuilder b = new StringBuilder(512);
            b.append("Open trace: ").append(name).append(' ').append(what)
                    .append(" (").append(kind).append(", ")
                    .append(held == 0 ? "first open: the client holds none of its maps"
                            : "reopen: the client holds " + held + " maps")
                    .append("), ms from the command:");
            b.append(" page loaded ").append(ms(LOADED)).append(loadedAlready ? " (was loaded)" : "");
            // KEPT with no QUEUED means no render was queued for this open.
            if (has(KEPT) && !has(QUEUED)) {
                // nothing was rendered; a picture from an earlier open was reused
                b.append(", picture kept from an earlier open ").append(ms(KEPT));
            } else {
                b.append(", render queued ").append(ms(QUEUED))
                        .append(", started ").append(ms(STARTED))
                        .append(", done ").append(ms(DRAWN));
            }
            b.append(", tiles written ");
            if (patches.get() == 0) {
                b.append("none (the client had them all)");
            } else {
                b.append(ms(FIRST_WRITE)).append(" to ").append(ms(LAST_WRITE))
                        .append(" (").append(patches.get()).append(" patches, ")
                        .append(kb(raw.get())).append(" raw; ");
                long s = shared.get(), n = patches.get();
                if (s == 0) {
                    b.append("compressed by the connection");
                } else {
                    // The count is written as "all" when every patch was shared.
                    b.append(s == n ? "all" : Long.toString(s)).append(" compressed once for all to ")
                            .append(kb(wire.get())).append(s == n ? "" : ", the rest by the connection");
                }
                b.append(')');
            }
            b.append(", all written ").append(ms(DELIVERED));
            if (has(TAKE_SENT)) {
                b.append(", take sent ").append(ms(TAKE_SENT)).append(", its pong ").append(ms(TAKE_PONG));
            }
            b.append(kind.startsWith("overlay") ? ", panel and frames sent " : ", frames and camera sent ")
                    .append(ms(SHOWN));
            b.append(", client confirmed ").append(ms(CONFIRMED));
            long out = connection.get();
            if (out >= 0) {
                b.append(" | connection sent ").append(kb(out)).append(" in all meanwhile");
            }
            if (note != null) {
                b.append(" | ").append(note);
            }
            if (cut != null) {
                b.append(" | cut short: ").append(cut);
            }
            b.append(" | ping ").append(ping).append(" ms")
                    .append(" | connection ").append(compression)
                    .append(" | client ").append(client)
                    .append(" | server ").append(server())
                    .append(" | proxy: ").append(proxy());
            return b.toString();
        }

        private static String kb(long bytes) {
            // Sizes under 10240 bytes are written in bytes. From there on they are written in
            // whole KB: 10240 reads "10 KB" and 153600 reads "150 KB".
            return bytes < 10240 ? bytes + " B" : String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }

        /* Hangs a byte counter in this player's connection, before the prepender, on the channel's
         * event loop. */
        private void count(Env e) {
            // The value stays -1 until the handler is really in the pipeline, and the report then
            // leaves the connection figure out.
            connection.set(-1);
            Channel channel = e.nms.channel(Bukkit.getPlayer(player));
            if (channel == null) {
                return;
            }
            Counter c = new Counter(this);
            counter = c;
            try {
                channel.eventLoop().execute(() -> {
                    ChannelPipeline p = channel.pipeline();
                    // A different counter, or none, means the open was uncounted or replaced
                    // before this task ran, so nothing is added.
                    if (counter != c || p.get("prepender") == null) {
                        return; // the open ended first, or there is no prepender to hang it before
                    }
                    if (p.get(COUNTER) != null) {
                        p.remove(COUNTER); // a counter left by an earlier open
                    }
                    // Netty passes outbound writes from the tail towards the head, so this handler
                    // sees what leaves the prepender.
                    p.addBefore("prepender", COUNTER, c);
                    c.channel = channel;
                    // This only moves -1 to 0, so a value already set is never reset.
                    connection.compareAndSet(-1, 0); // counting from here
                });
            } catch (RejectedExecutionException ignored) {
                // connection is closing anyway
            }
        }

        private void uncount() {
            Counter c = counter;
            counter = null;
            if (c == null) {
                return;
            }
            // Clearing this stops counting at once. Removing the handler waits for the event loop,
            // and any bytes written before then would otherwise count under an open that has
            // ended.
            c.open = null; // writes before the removal below count nowhere
            Channel channel = c.channel;
            if (channel == null) {
                return;
            }
            try {
                channel.eventLoop().execute(() -> {
                    // The name is shared by every open's counter, so the identity check keeps a
                    // newer open's counter in the pipeline.
                    if (channel.pipeline().get(COUNTER) == c) {
                        channel.pipeline().remove(COUNTER); // and never another open's
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /** Counts the bytes written to the player's connection. */
    private static final class Counter extends ChannelOutboundHandlerAdapter {
        volatile Open open; // gone when the open ends, so nothing is counted later under it
        volatile Channel channel;

        Counter(Open open) {
            this.open = open;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            Open o = open;
            if (o != null) {
                // Only ByteBuf and ByteBufHolder messages are counted; others pass through
                // uncounted.
                if (msg instanceof ByteBuf b) {
                    o.connection.addAndGet(b.readableBytes());
                } else if (msg instanceof ByteBufHolder h) {
                    o.connection.addAndGet(h.content().readableBytes());
                }
            }
            // Every message is passed on unchanged, with its promise, whether counted or not.
            ctx.write(msg, promise);
        }
    }

    private static String client(Player p) {
        int protocol = ClientVersion.protocol(p);
        Shaders.Dialect d = Shaders.Dialect.of(protocol);
        // The version is the dialect constant's name without its first character, with underscores
        // turned into dots.
        String version = d == null ? "unknown version" : d.name().substring(1).replace('_', '.');
        return version + " (protocol " + protocol
                + (Bukkit.getPluginManager().getPlugin("ViaVersion") != null ? ", ViaVersion on" : "") + ")";
    }

    private static String server() {
        String s = Bukkit.getName() + " " + Bukkit.getVersion();
        // the average tick time, where the server offers it; otherwise just the version
        try {
            // This is looked up by reflection. Any failure leaves just the name and version.
            double tick = (Double) Bukkit.getServer().getClass().getMethod("getAverageTickTime")
                    .invoke(Bukkit.getServer());
            s += String.format(Locale.ROOT, ", ticks %.1f ms", tick);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return s;
    }

    private static volatile String proxy;

    static String proxy() {
        // The answer is cached after the first lookup. Callers racing before then each look it up
        // and store the same kind of result.
        String known = proxy;
        if (known != null) {
            return known;
        }
        // Paper's GlobalConfiguration, looked up through the server's class loader; where it is
        // missing the lookup fails quietly.
        ClassLoader server = Bukkit.getServer().getClass().getClassLoader();
        StringBuilder found = new StringBuilder();
        try {
            Class<?> global = Class.forName(
                    "io.papermc.paper.configuration.GlobalConfiguration", true, server);
            Object config = global.getMethod("get").invoke(null);
            Object proxies = global.getField("proxies").get(config);
            Object velocity = proxies.getClass().getField("velocity").get(proxies);
            if (velocity.getClass().getField("enabled").getBoolean(velocity)) {
                found.append("Velocity forwarding");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // BungeeCord forwarding lives in Spigot's own config.
        try {
            if (Class.forName("org.spigotmc.SpigotConfig", true, server).getField("bungee").getBoolean(null)) {
                // When both forwardings are found, they are joined with a comma.
                found.append(found.isEmpty() ? "" : ", ").append("BungeeCord forwarding");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return proxy = found.isEmpty() ? "none detected" : found.toString();
    }
}
