package ai.resourcepack.ui.framework;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.CloseReason;
import ai.resourcepack.ui.framework.api.Cpu;
import ai.resourcepack.ui.framework.api.UIFramework;
import ai.resourcepack.ui.framework.api.View;
import ai.resourcepack.ui.framework.api.ViewContent;
import ai.resourcepack.ui.framework.api.ViewOptions;
import ai.resourcepack.ui.framework.api.WallContent;
import ai.resourcepack.ui.framework.api.WallScreen;
import ai.resourcepack.ui.framework.net.MapSender;
import ai.resourcepack.ui.framework.net.Names;
import ai.resourcepack.ui.framework.net.Nms;
import ai.resourcepack.ui.framework.net.Pipeline;
import ai.resourcepack.ui.framework.net.ServerWire;
import ai.resourcepack.ui.framework.net.SharedCompression;
import ai.resourcepack.ui.framework.pack.ForeignShaders;
import ai.resourcepack.ui.framework.pack.MergeCheck;
import ai.resourcepack.ui.framework.pack.ResourcePack;
import ai.resourcepack.ui.framework.pack.SiblingShaders;
import ai.resourcepack.ui.framework.pack.Siblings;
import ai.resourcepack.ui.framework.platform.Bedrock;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.framework.render.Palette;
import ai.resourcepack.ui.framework.world.Views;
import ai.resourcepack.ui.framework.world.Walls;
import ai.resourcepack.ui.libs.common.scheduler.Tasks;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The engine behind {@link UIFramework}: wires the pieces together and runs the tick. */
public final class Framework implements UIFramework, Listener {
    private final JavaPlugin plugin;
    private Settings settings;
    private Nms nms;
    private Palette palette;
    private ResourcePack pack;
    /** Watches the other packs players are sent for text shaders that clash with ours; set only when our pack is offered. */
    private SiblingShaders siblingShaders;
    private MapSender sender;
    private ServerWire wire;
    private Pipeline pipeline;
    private Walls walls;
    private Views views;
    private final List<Tasks.Handle> tasks = new ArrayList<>();
    /** The per-player tick, stopped at disable. */
    private Threads.PlayerTicks playerTicks;
    /** Runs work on the server thread (see {@link #serverThread()}). */
    private Executor serverThread;
    private final TickMeter meter = new TickMeter();

    /** This tick's picture streams, and the last set handed to the sender, so an unchanged set is not re-sent. */
    private final ArrayList<MapSender.Assignment> assigning = new ArrayList<>();
    private ArrayList<MapSender.Assignment> assigned = new ArrayList<>();
    /** One memo list per wall, reused so an unchanged frame allocates nothing. */
    private final Map<Walls.Wall, ArrayList<MapSender.Assignment>> wallAssignments = new IdentityHashMap<>();

    public Framework(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Whether a server version ({@code "1.21.11"} form) is below the minimum {@code [major, minor, patch]},
     * compared numerically part by part. Unparsable means not older than the minimum, so a version string
     * from a fork with an unusual shape is never rejected for it.
     */
    static boolean olderThan(String version, int... min) {
        String[] parts = version.split("\\.");
        for (int i = 0; i < min.length; i++) {
            int v;
            try {
                // A missing part counts as 0, so "1.21" against 1, 21, 11 compares 0 with 11 and
                // is older. "1.21.10" is older, while "1.21.11" and "1.22" are not.
                v = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            } catch (NumberFormatException e) {
                return false;
            }
            // The first part that differs decides. Later parts are never read, so "2.0.x" is not
            // older whatever x is.
            if (v != min[i]) return v < min[i];
        }
        return false;
    }

    /**
     * Start the engine, or return false to leave the plugin disabled.
     */
    public boolean enable() {
        Threads.useFoliaTicks();
        settings = Settings.load(plugin.getConfig());
        Cpu.configure(settings.cpuThreads);

        // Servers older than 1.21.11 are turned away up front with a clear message.
        String version = plugin.getServer().getBukkitVersion().split("-")[0];
        // Only the text before the first dash is compared, so a build suffix such as
        // "-R0.1-SNAPSHOT" does not reach the parse.
        if (olderThan(version, 1, 21, 11)) {
            plugin.getLogger().severe("MC GUI needs Spigot or Paper 1.21.11 or newer; this server is " + version + ".");
            return false;
        }

        // Resolve the version-dependent NMS names first: everything below touches NMS.
        try {
            Names.init(version);
            nms = new Nms(plugin.getServer());
        } catch (ReflectiveOperationException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "This server is not one MC GUI can drive (Spigot or Paper 1.21.11 or newer is needed): " + e, e);
            return false;
        }
        palette = new Palette(nms::mapColor, settings.dither);
        try {
            // Other plugins' packs that replace the text shader are merged into ours, so both draw.
            Path plugins = plugin.getDataFolder().toPath().toAbsolutePath().getParent();
            List<ForeignShaders.Found> foreign = settings.mergeShaders && settings.packMode != Settings.PackMode.OFF
                    ? foreignNow(plugins) : List.of();
            pack = new ResourcePack(settings, palette, plugin.getDataFolder().toPath(), plugin.getLogger(), foreign);
            // Later checks for such packs, under the same switches as the startup scan.
            if (settings.mergeShaders && settings.packMode != Settings.PackMode.OFF) {
                // Both async timers add to this set, so it must be concurrent. It is seeded with
                // the packs merged at startup so that they are not warned about as new.
                Set<String> seen = ConcurrentHashMap.newKeySet();
                for (ForeignShaders.Found f : foreign) seen.add(f.key());
                // With live remerge a changed pack is rebuilt in, checked every 30 s; without it the
                // check only warns, every 10 minutes.
                boolean live = pack.remergesLive();
                // Periods are in ticks at 20 per second. With live remerge, the first run is after
                // 600 ticks and the period is 600 (30 s). Without it, the first run is after 1200
                // (1 min) and the period is 12000 (10 min).
                tasks.add(Threads.asyncTimer(plugin, () -> foreignLater(plugins, seen),
                        live ? 600L : 1200L, live ? 600L : 12000L));
                // The server's own resource pack (server.properties) is fetched and checked too, every 6 hours.
                String serverPack = plugin.getServer().getResourcePack();
                if (serverPack != null && !serverPack.isBlank()) {
                    // The first fetch comes 100 ticks (5 s) after start, then every 6 * 60 * 60 *
                    // 20 = 432000 ticks.
                    tasks.add(Threads.asyncTimer(plugin, () -> fetchServerPack(serverPack, seen),
                            100L, 6L * 60 * 60 * 20));
                }
            }
            // Once the pack is up, offer it to online players who do not have it yet.
            ResourcePack built = pack;
            Siblings.register(plugin);
            // The ready callback uses the captured built, not the pack field, so it always sends
            // the instance that was started.
            pack.start("MCGUI/" + plugin.getDescription().getVersion(), () -> {
                // The scheduler throws once the plugin is disabled; nothing is left to do then.
                try {
                    Threads.global(plugin, () -> {
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            // Players who already have the pack and Bedrock players are skipped,
                            // so nobody is sent it twice from here.
                            if (!built.has(player.getUniqueId()) && !Bedrock.is(player)) {
                                Threads.on(plugin, player, () -> built.send(player));
                            }
                        }
                    });
                } catch (IllegalStateException | IllegalArgumentException ignored) {
                }
            });

            // Watch for other plugins' packs whose text shaders could sit over ours.
            if (pack.offers()) siblingShaders = new SiblingShaders(pack.bytes, plugin.getLogger());
            if (pack.mergedElsewhere()) {
                // Our text-shader changes ride inside another plugin's pack; check on it periodically.
                MergeCheck check = new MergeCheck(
                        plugin.getDataFolder().toPath().toAbsolutePath().getParent(), pack.bytes,
                        plugin.getLogger(), name -> Bukkit.getPluginManager().getPlugin(name) != null);
                // The first merge check runs after 200 ticks (10 s), then every 600 ticks (30 s).
                tasks.add(Threads.asyncTimer(plugin, check::run, 200L, 600L));
            }
        } catch (Exception e) {
            // A pack failure does not stop the enable. If the constructor threw, pack stays null
            // and hasPack is false for every player, so no view opens.
            plugin.getLogger().log(Level.SEVERE, "Could not build or serve the resource pack", e);
        }

        pipeline = new Pipeline(nms, plugin.getLogger());
        wire = new ServerWire(nms, pipeline,
                settings.sharedCompression ? SharedCompression.create(ServerWire.packets(nms), plugin.getLogger()) : null);
        sender = new MapSender(wire, settings.bytesPerSecond, plugin.getLogger());
        OpenTrace.start(plugin.getLogger(), nms, wire, sender);
        views = new Views(plugin, settings, nms, pipeline, sender, palette, settings.mapIdBase);
        // Views ask whether a player's pack is still loading, and why a player without it cannot open one.
        views.packLoading(player -> pack != null && pack.raising(player.getUniqueId()), this::packLost);
        // Walls number their maps from mapIdBase + 1024, while views are given mapIdBase itself.
        walls = new Walls(plugin, nms, settings.mapIdBase + 1024, settings.viewDistance, settings.reach,
                views::seated, views::hides);

        serverThread = Threads.server(plugin, nms.serverThread());

        Threads.register(this, plugin);
        Threads.register(walls, plugin);
        Threads.register(views, plugin);
        // The global tick, every tick, and a tick per player.
        tasks.add(Threads.globalTimer(plugin, this::tick, 1, 1));
        playerTicks = Threads.PlayerTicks.start(plugin, this::playerTick);
        sender.start();

        // Players already online when the engine starts get the same setup the join handlers give
        // to later players.
        for (Player p : Bukkit.getOnlinePlayers()) {
            watchPacks(p);
            pipeline.trackHud(p);
            // Bedrock cannot load the pack.
            if (!Bedrock.joined(p) && pack != null) pack.send(p);
            readUses(p);
        }
        // The engine is published only after every part is up, and disable clears it first, so API
        // callers never see a half-built engine.
        UIFramework.Holder.set(this);
        return true;
    }

    /** Whether another plugin on this server is installed under the given data-folder name. */
    private boolean installed(String name) {
        for (Plugin p : Bukkit.getPluginManager().getPlugins())
            if (p != plugin && p.getDataFolder().getName().equals(name)) return true;
        return false;
    }

    /** The foreign text-shader packs to merge right now: the server's pack first, then plugins' packs with other shaders. */
    private List<ForeignShaders.Found> foreignNow(Path plugins) {
        List<ForeignShaders.Found> foreign = new ArrayList<>();
        ForeignShaders.serverPack(plugin.getDataFolder().toPath()).ifPresent(foreign::add);
        for (ForeignShaders.Found f : ForeignShaders.scan(
                ForeignShaders.folders(plugins, plugin.getDataFolder().toPath(), this::installed), plugins))
            if (foreign.stream().noneMatch(g -> g.sameShaders(f))) foreign.add(f);
        return foreign;
    }

    /** Periodic check: with live remerge, rebuild with the packs found now and resend; otherwise warn once per new pack. */
    private void foreignLater(Path plugins, Set<String> seen) {
        ResourcePack built = pack;
        // Null when the pack could not be built at startup. Then there is nothing to merge into.
        if (built == null) return;
        if (built.remergesLive()) {
            // A failure is logged, and the next run tries again.
            List<ForeignShaders.Found> now = foreignNow(plugins);
            try {
                // Players are sent the pack again only when remerge reports that the pack changed.
                if (built.remerge(now)) resend(built);
            } catch (InterruptedException e) {
                // Keep the interrupt status.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                plugin.getLogger().warning("Another plugin's pack that replaces Minecraft's text shader "
                        + "has changed since MC GUI started, and MC GUI could not rebuild its pack with "
                        + "it (" + e.getMessage() + "). It tries again shortly; a restart also does it.");
            }
            return;
        }
        // Without live remerge, warn once per pack not seen before.
        List<ForeignShaders.Found> now = ForeignShaders.scan(
                ForeignShaders.folders(plugins, plugin.getDataFolder().toPath(), this::installed), plugins);
        for (ForeignShaders.Found f : now) {
            // A false add means this pack was merged at startup or already warned about, by this
            // scan or the server-pack fetch.
            if (!seen.add(f.key())) continue;
            // Whether this is the plugin whose pack was merged at startup, changed since.
            boolean same = built.mergedWith != null && built.mergedWith.plugin().equals(f.plugin());
            plugin.getLogger().warning(f.label() + " replaces Minecraft's text shader, as MC GUI's pack does, "
                    + "and " + (same ? "has changed since MC GUI merged it in" : "was not there when MC GUI started")
                    + ". Restart the server and MC GUI merges it into its own pack, so both draw; until then "
                    + "a player sees whichever pack is on top.");
        }
    }

    /**
     * Fetch the server's own {@code resource-pack} and, if it replaces Minecraft's text shader, rebuild with it
     * live or warn once, by the same key set as the plugin scan.
     */
    private void fetchServerPack(String url, Set<String> seen) {
        try {
            // Only a true result goes on to merge or warn.
            if (!ForeignShaders.fetchServerPack(url, plugin.getDataFolder().toPath())) return;
            ResourcePack built = pack;
            if (built != null && built.remergesLive()) {
                // The downloaded copy is read by foreignNow, so one rebuild covers it.
                foreignLater(plugin.getDataFolder().toPath().toAbsolutePath().getParent(), seen);
                return;
            }
            ForeignShaders.serverPack(plugin.getDataFolder().toPath()).ifPresent(f -> {
                if (!seen.add(f.key())) return;
                plugin.getLogger().warning("The server's resource pack (server.properties) replaces Minecraft's "
                        + "text shader, as MC GUI's pack does. Restart the server and MC GUI merges it into its "
                        + "own pack, so both draw; until then its text effects do not show for players with MC "
                        + "GUI's pack on top.");
            });
        } catch (Exception e) {
            // Best effort: log and go on.
            plugin.getLogger().info("Could not fetch the server's resource pack (server.properties) to merge its text shader: " + e.getMessage());
        }
    }

    /** Send a rebuilt pack to everyone online, except Bedrock players and those who declined it. */
    private void resend(ResourcePack built) {
        // The scheduler throws once the plugin is disabled, and then there is no one to resend to.
        try {
            Threads.global(plugin, () -> {
                for (Player p : Bukkit.getOnlinePlayers())
                    if (!Bedrock.is(p) && !built.declined(p.getUniqueId()))
                        Threads.on(plugin, p, () -> built.send(p));
            });
        } catch (IllegalStateException | IllegalArgumentException ignored) {
        }
    }

    public void disable() {
        // The API is withdrawn before teardown so that no new calls reach parts being closed.
        UIFramework.Holder.set(null);
        OpenTrace.stop();
        // Stop the timers before anything is torn down.
        tasks.forEach(Tasks.Handle::cancel);
        tasks.clear();
        if (playerTicks != null) playerTicks.stop();
        playerTicks = null;
        // Each teardown runs on its own, so one failing does not stop the rest.
        if (views != null) step("close the open views", () -> views.closeAll(CloseReason.SHUTDOWN));
        if (walls != null) step("remove the walls", walls::removeAll);
        if (pipeline != null)
            step("take the handlers out of players' connections", () -> pipeline.close(Bukkit.getOnlinePlayers()));
        if (sender != null) step("stop sending map pictures", sender::close);
        if (wire != null) step("let go of the map compressor", wire::close);
        if (pack != null) step("stop serving the resource pack", pack::close);
        if (siblingShaders != null) step("stop reading sibling packs", siblingShaders::close);
        siblingShaders = null;
        // The CPU workers go last.
        Cpu.shutdown();
        // Listeners are unregistered after teardown, so events arriving during shutdown still find
        // the parts in place.
        HandlerList.unregisterAll(this);
        if (walls != null) HandlerList.unregisterAll(walls);
        if (views != null) HandlerList.unregisterAll(views);
    }

    /** Run one shutdown step, logging rather than propagating a failure so the rest still runs. */
    private void step(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Could not " + what, e);
        }
    }

    private void tick() {
        // On Folia the global tick counts the ticks itself.
        if (Threads.folia()) Threads.countTick();
        meter.begin();
        try {
            work();
        } finally {
            // The meter is ended in finally so each begin is paired with an end even when work
            // throws.
            meter.end(Platform.tick());
        }
    }

    /**
     * One player's slice of the tick: their views and their walls.
     */
    private void playerTick(Player player) {
        views.tick(player);
        walls.tick(player);
    }

    /** The global tick's work: advance views and walls, then hand the sender the current picture streams. */
    private void work() {
        views.tick();
        walls.tick();

        // Collect every picture stream: the views', then each wall's per viewer.
        ArrayList<MapSender.Assignment> out = assigning;
        out.clear();
        views.assignments(out);
        List<Walls.Wall> all = walls.all();
        for (int w = 0; w < all.size(); w++) {
            Walls.Wall wall = all.get(w);
            List<Player> viewers = walls.viewers(wall);
            ArrayList<MapSender.Assignment> last = wallAssignments.computeIfAbsent(wall, k -> new ArrayList<>());
            // Entries are matched by position in the viewer order, so if a viewer joins or leaves
            // earlier in the list, every later entry is rebuilt, not reused.
            int kept = 0;
            for (int i = 0; i < viewers.size(); i++) {
                Player viewer = viewers.get(i);
                Canvas canvas;
                try {
                    canvas = wall.content().canvas(viewer);
                } catch (RuntimeException | LinkageError e) {
                    // A content's bug costs only its own frames, not the tick.
                    plugin.getLogger().log(Level.WARNING, "A screen's content failed", e);
                    // A failed or null canvas does not advance kept, so the next viewer takes this
                    // slot and its memo entry is rebuilt.
                    continue;
                }
                if (canvas == null) continue;
                // Picked per frame from whether the viewer has the pack.
                Canvas.Encoding encoding = hasPack(viewer) ? Canvas.Encoding.HI : Canvas.Encoding.PLAIN;
                // Reuse the last assignment when it is unchanged; otherwise replace it.
                MapSender.Assignment a = kept < last.size() ? last.get(kept) : null;
                // These are reference comparisons. A canvas whose pixels changed but is the same
                // object keeps its assignment, and a new but equal canvas replaces it.
                if (a == null || a.player() != viewer || a.canvas() != canvas
                        || a.encoding() != encoding) {
                    a = new MapSender.Assignment(viewer, wall.map(), canvas, encoding);
                    if (kept < last.size()) last.set(kept, a); else last.add(a);
                }
                kept++;
                out.add(a);
                // Show the wall's frames once a picture has reached a viewer who wants them.
                if (walls.wantsFrames(wall, viewer) && sender.delivered(a)) {
                    wall.map().showFrames(viewer);
                }
            }
            while (last.size() > kept) last.removeLast();
        }
        // Drop removed walls' memo lists.
        if (wallAssignments.size() > all.size())
            wallAssignments.keySet().removeIf(Walls.Wall::removed);

        // An unchanged set is never re-pushed.
        if (out.equals(assigned)) return;
        // The sender gets a copy because out is the reused assigning list, cleared and refilled on
        // the next tick. Handing it over directly would let the sender's set change under it and
        // would make the equals check above always true.
        assigned = new ArrayList<>(out);
        sender.update(assigned);
    }

    // --- UIFramework -----------------------------------------------------

    @Override
    public Canvas canvas(int cols, int rows) {
        // A canvas wakes the sender when drawn on, so new frames do not wait for the next pass.
        return new Canvas(palette, cols, rows, sender::wake);
    }

    @Override
    public WallScreen placeWall(Location topLeft, BlockFace facing, int cols, int rows, WallContent content) {
        return walls.place(topLeft, facing, cols, rows, content);
    }

    @Override
    public View openView(Player player, ViewContent content, ViewOptions options) {
        // On Folia a view is opened from the player's own region thread.
        if (Threads.folia() && !Threads.owns(player)) {
            throw new IllegalStateException("A view is opened from " + player.getName()
                    + "'s own thread (on Folia, their region's)");
        }
        // Bedrock cannot load the pack.
        if (Bedrock.is(player)) {
            throw new IllegalStateException(BEDROCK_REFUSAL);
        }
        // The refusal names its own cause: a pack this server offers is offered again; a pack MC GUI is
        // merged into was declined or failed; otherwise the pack is turned off.
        if (!hasPack(player)) {
            if (pack != null && pack.offers()) {
                // The pack is offered again before the refusal is thrown, so the player can accept
                // it and retry.
                pack.send(player);
                throw new IllegalStateException(PACK_DECLINED + " It has been offered to you again.");
            }
            if (pack != null && pack.mergedElsewhere()) {
                throw new IllegalStateException(pack.declined(player.getUniqueId()) ? PACK_DECLINED : PACK_FAILED);
            }
            throw new IllegalStateException("Screens need the MC GUI resource pack, which is turned off on this server (resource-pack.mode).");
        }
        // Runs only once the player is known to have the pack, just before the view opens.
        pack.raise(player);
        return views.open(player, content, options == null ? ViewOptions.DEFAULT : options);
    }

    /** Why a view cannot open right now, in the refusal's own words, or null when it can. */
    private String packLost(Player player) {
        if (hasPack(player)) return null;
        return pack != null && pack.declined(player.getUniqueId()) ? PACK_DECLINED : PACK_FAILED;
    }

    @Override
    public View viewOf(Player player) {
        return views.viewOf(player);
    }

    @Override
    public boolean hasPack(Player player) {
        return pack != null && !Bedrock.is(player) && pack.has(player.getUniqueId());
    }

    @Override
    public long bytesSent() {
        return sender.bytesSent();
    }

    @Override
    public Executor serverThread() {
        return serverThread;
    }

    /** The tick-time meter. */
    public TickMeter meter() {
        return meter;
    }
    /** The view registry. */
    Views views() { return views; }
    /** The wall registry. */
    Walls walls() { return walls; }
    /** The served pack. */
    ResourcePack pack() { return pack; }

    // Runs first on join, so the player's pack pushes are watched from the start.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoinFirst(PlayerJoinEvent e) {
        watchPacks(e.getPlayer());
        pipeline.trackHud(e.getPlayer());
    }

    private void watchPacks(Player player) {
        SiblingShaders seen = siblingShaders;
        // No watching happens when our pack is not offered, since siblingShaders is then null.
        if (seen == null) return;
        UUID id = player.getUniqueId();
        pipeline.packPushes(player, push -> seen.pushed(id, push.id(), push.url(), push.hash()));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        sender.reset(e.getPlayer().getUniqueId());
        // Bedrock players are not offered the pack.
        boolean bedrock = Bedrock.joined(e.getPlayer());
        if (pack != null && !bedrock) pack.send(e.getPlayer());
        readUses(e.getPlayer());
    }

    /** Pass the entity ids a player uses to the walls, on that player's thread. */
    private void readUses(Player player) {
        pipeline.useEntities(player,
                id -> Threads.player(plugin, player, nms.serverThread()).execute(() -> walls.frameUsed(player, id)));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (pack != null) pack.left(e.getPlayer().getUniqueId());
        if (siblingShaders != null) siblingShaders.left(e.getPlayer().getUniqueId());
        Bedrock.left(e.getPlayer().getUniqueId());
        sender.reset(e.getPlayer().getUniqueId());
    }

    // Tracks the player's answer to our pack (or, when merged, to the pack ours rides in), so a player
    // who declined or failed it is not shown art they cannot render, and notes other packs accepted
    // while ours is offered, which may sit over ours.
    @EventHandler
    public void onPack(PlayerResourcePackStatusEvent e) {
        if (pack == null) return;
        UUID id = e.getPlayer().getUniqueId();
        // Does this event concern the pack we sent this player?
        boolean ours = ResourcePack.PACK_ID.equals(e.getID());
        if (e.getStatus() == PlayerResourcePackStatusEvent.Status.ACCEPTED) {
            if (ours) pack.markAccepted(id);
            // Another pack accepted while ours is offered may sit over ours.
            else if (pack.offers()) siblingAccepted(e.getPlayer(), e.getID());
        }
        // Other packs' statuses matter only when ours rides in one of them.
        if (!ours && !pack.mergedElsewhere()) return;
        switch (e.getStatus()) {
            case SUCCESSFULLY_LOADED -> pack.markLoaded(e.getPlayer().getUniqueId());
            case DECLINED -> pack.markRefused(e.getPlayer().getUniqueId(), true);
            // A failure to download or load refuses screens like a decline does.
            case FAILED_DOWNLOAD, INVALID_URL, FAILED_RELOAD -> {
                pack.markRefused(e.getPlayer().getUniqueId(), false);
                // With packs merged, say where to look for the reason.
                if (pack.mergedElsewhere())
                    plugin.getLogger().warning(e.getPlayer().getName() + "'s game could not load a resource "
                            + "pack this server sent (" + e.getStatus() + "), so screens will not open for them. "
                            + "With MC GUI merged into another plugin's pack, see what MC GUI said about that pack "
                            + "at startup; the reason the game gives is in the player's own latest.log.");
            }
            // A discarded pack is forgotten, unless ours is merged elsewhere.
            case DISCARDED -> { if (!pack.mergedElsewhere()) pack.forget(e.getPlayer().getUniqueId()); }
            default -> {}
        }
        // ACCEPTED, DOWNLOADED and DISCARDED are not final answers. Any other status of our pack
        // ends its loading.
        if (ours && e.getStatus() != PlayerResourcePackStatusEvent.Status.ACCEPTED
                && e.getStatus() != PlayerResourcePackStatusEvent.Status.DOWNLOADED
                && e.getStatus() != PlayerResourcePackStatusEvent.Status.DISCARDED)
            // Our own pack got a final answer.
            pack.raised(id);
        // Every status change resets the player's sending state, including statuses for other
        // packs when ours is merged into them.
        sender.reset(e.getPlayer().getUniqueId());
    }

    /**
     * Another pack was accepted while ours is offered: mark the player buried under it, then weigh whether
     * it replaces our text shader, right away if that is already known, otherwise once it is.
     */
    private void siblingAccepted(Player player, UUID sibling) {
        UUID id = player.getUniqueId();
        SiblingShaders seen = siblingShaders;
        // Without SiblingShaders the pack cannot be inspected, so it is keyed by its id and taken
        // to replace our text shader.
        String by = seen == null ? "id:" + sibling : seen.key(id, sibling);
        pack.markBuried(id, by);
        if (seen == null) {
            buriedUnder(player, by, true);
            return;
        }
        CompletableFuture<Boolean> replaces = seen.replaces(id, sibling);
        // An already-finished result is used at once on this thread, and join does not wait.
        if (replaces.isDone()) {
            buriedUnder(player, by, replaces.join());
            return;
        }
        // A late result arrives off the player's thread and is moved onto it. A scheduler refusal
        // after disable is dropped.
        replaces.thenAccept(r -> {
            try {
                Threads.on(plugin, player, () -> buriedUnder(player, by, r));
            } catch (IllegalStateException | IllegalArgumentException ignored) {
            }
        });
    }

    /** Once known whether the other pack replaces our text shader: clear it as harmless, or close a view it buries. */
    private void buriedUnder(Player player, String by, boolean replaces) {
        if (!replaces) {
            pack.harmless(by);
        } else if (player.isOnline() && pack.buriedBy(player.getUniqueId(), by) && views.viewOf(player) != null) {
            views.close(player, CloseReason.CLOSED);
        }
    }

    /**
     * The refusal given to Bedrock players, who cannot load the pack.
     */
    public static final String BEDROCK_REFUSAL = "Screens work in Minecraft Java Edition only: "
            + "Bedrock Edition cannot load the resource pack they are drawn with.";

    // Why a view will not open for a player without the pack.
    private static final String PACK_DECLINED = "You have not loaded the resource pack that screens need.";
    private static final String PACK_FAILED = "Your game could not load the resource pack of this server, which screens need.";
}
