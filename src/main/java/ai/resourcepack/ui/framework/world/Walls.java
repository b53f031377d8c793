package ai.resourcepack.ui.framework.world;

import ai.resourcepack.ui.framework.api.Click;
import ai.resourcepack.ui.framework.api.WallContent;
import ai.resourcepack.ui.framework.api.WallScreen;
import ai.resourcepack.ui.framework.net.Nms;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Every placed wall screen: its maps, who is close enough to see each one, its frames
 * shown and hidden as that changes, and the tracing that turns where a player looks
 * into looks, clicks and scrolls on the screen's content.
 */
public final class Walls implements Listener {

    /** How far past the view distance a player who already sees a wall keeps it. */
    static final double KEEP_BEYOND = 8.0;

    private final Plugin plugin;
    private final Nms nms;

    private final double viewDistance;
    private final double reach;
    private final Predicate<Player> seated;
    private final BiPredicate<Player, MapWall> hidden;

    /**
     * Every change republishes placed, so a tick loop walks one fixed snapshot.
     */
    private final List<Wall> walls = new CopyOnWriteArrayList<>();

    /** The walls as the tick loops walk them — replaced, never edited. */
    private volatile Wall[] placed = new Wall[0];
    /**
     * The tick collectViewers last filled every wall's list for.
     */
    private int viewersTick = -1;
    private int nextMapId;

    private final MapPool pool;

    public Walls(Plugin plugin, Nms nms, int firstMapId, double viewDistance, double reach,
                 Predicate<Player> seated, BiPredicate<Player, MapWall> hidden) {
        this.plugin = plugin;
        this.nms = nms;
        this.nextMapId = firstMapId;
        this.pool = new MapPool(firstMapId);
        this.viewDistance = viewDistance;
        this.reach = reach;
        this.seated = seated;
        this.hidden = hidden;
    }

    /** A placed wall: its map and whatever owns its content. */
    public final class Wall implements WallScreen {

        final MapWall map;
        final WallContent content;
        volatile boolean removed;

        /*
         * Reused buffers: the viewers in range this tick, the viewers last reported, and
         * the tick the viewer list was built for.
         */
        private final List<Player> viewers = new ArrayList<>();
        private final List<Player> counted = new ArrayList<>();
        private int viewersTick = -1;

        Wall(MapWall map, WallContent content) {
            this.map = map;
            this.content = content;
        }

        public MapWall map() { return map; }
        @Override public int cols() { return map.cols; }
        @Override public int rows() { return map.rows; }
        @Override public BlockFace facing() { return map.facing; }
        @Override public Location topLeft() {
            return new Location(map.world, map.anchorX, map.anchorY, map.anchorZ);
        }
        @Override public WallContent content() { return content; }
        @Override public boolean removed() { return removed; }

        /** Take the screen down — its frames despawn, the players in range are told they
            left, and the maps go back to the pool. */
        @Override
        public void remove() {
            // A second call does nothing.
            if (removed) return;
            removed = true;
            walls.remove(this);
            // Republished first, so loops that read placed from here on skip this wall.
            placed = walls.toArray(new Wall[0]);
            map.despawn();
            pool.remove(map);
            // Everyone last counted in range hears that they left; players no longer online are
            // skipped.
            Set<UUID> watchers = inRange.remove(this);
            if (watchers != null) {
                for (UUID id : watchers) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) left(this, p);
                }
            }
            // Looks at this wall are dropped without a lookAway.
            looks.values().removeIf(l -> l.wall == this);
        }
    }

    /** Place a wall with its top-left corner at the given location. */
    public WallScreen place(Location topLeft, BlockFace facing, int cols, int rows,
                      WallContent content) {
        MapWall map = new MapWall(topLeft.getWorld(),
                topLeft.getBlockX(), topLeft.getBlockY(), topLeft.getBlockZ(),
                facing, cols, rows, nextMapId);
        // Each wall takes cols × rows consecutive map ids. A 4 × 3 wall placed at id 100 uses 100
        // to 111, and the next wall starts at 112.
        nextMapId += cols * rows;
        Wall wall = new Wall(map, content);
        map.share(nms);
        pool.add(map);
        walls.add(wall);
        placed = walls.toArray(new Wall[0]);
        return wall;
    }

    public List<Wall> all() { return walls; }

    private Wall byFrame(int entityId) {
        // A negative tile means the entity is not one of this wall's frames.
        for (Wall w : placed) if (w.map.tileOfEntity(entityId) >= 0) return w;
        return null;
    }

    /** True when this player is not yet shown the wall's frames and the wall is not
        hidden from them. */
    public boolean wantsFrames(Wall wall, Player player) {
        return !wall.map.shownTo(player) && !hidden.test(player, wall.map);
    }

    /** The players close enough to see a wall, computed at most once per tick. */
    public List<Player> viewers(Wall wall) {
        int tick = Platform.tick();
        if (viewersTick != tick) collectViewers();
        // Also rebuilt here for a wall placed after this tick's collectViewers, whose list still
        // carries an older tick.
        if (wall.viewersTick != tick) {
            wall.viewersTick = tick;
            wall.viewers.clear();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (inRange(p, p.getWorld(), wall.map)) wall.viewers.add(p);
            }
        }
        return wall.viewers;
    }

    /** One pass over the online players that fills every wall's viewer list. */
    private void collectViewers() {
        int tick = Platform.tick();
        viewersTick = tick;
        if (placed.length == 0) return;
        for (Wall wall : placed) {
            wall.viewersTick = tick;
            wall.viewers.clear();
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            World world = p.getWorld();
            for (Wall wall : placed) {
                if (inRange(p, world, wall.map)) wall.viewers.add(p);
            }
        }
    }

    /** In range within the view distance; a player already shown the wall keeps it up to
        KEEP_BEYOND further, so standing near the edge does not flicker. */
    private boolean inRange(Player p, World world, MapWall map) {
        if (map.world != world) return false;
        Location at = p.getLocation();
        double d = map.distanceSquared(at.getX(), at.getY(), at.getZ());
        // With viewDistance 32, a player already shown the wall keeps it out to 40 blocks, a
        // squared distance of 1600.
        if (d <= viewDistance * viewDistance) return true;
        double keep = viewDistance + KEEP_BEYOND;
        return d <= keep * keep && map.shownTo(p);
    }

    private static boolean within(Player p, World world, MapWall map, double squared) {
        if (map.world != world) return false;
        Location at = p.getLocation();
        return map.distanceSquared(at.getX(), at.getY(), at.getZ()) <= squared;
    }

    /** Stands close enough to some wall that tracing its look is worthwhile. */
    private boolean nearAny(Player player) {
        World world = player.getWorld();
        for (Wall wall : placed) {
            // A cheap distance filter before any ray tracing: reach plus the wall's radius plus
            // two blocks of slack.
            double r = reach + wall.map.radius() + 2;
            if (within(player, world, wall.map, r * r)) return true;
        }
        return false;
    }

    private static boolean same(List<Player> a, List<Player> b) {
        if (a.size() != b.size()) return false;
        // Compared by identity and in order, so a reordering counts as a change and only costs
        // rebuilding the id set.
        for (int i = 0; i < a.size(); i++) if (a.get(i) != b.get(i)) return false;
        return true;
    }

    /** The ids of the players last known to be in range of each wall. */
    private final Map<Wall, Set<UUID>> inRange = new HashMap<>();

    /** Hide frames from players who left range, tell the content who left, and trace
        every player's look. */
    public void tick() {
        // Forced every tick, so viewers() below reuses these lists instead of rebuilding them.
        collectViewers();
        for (Wall wall : placed) {
            List<Player> viewers = viewers(wall);
            // Walked backwards, since hideFrames may remove the player from this list.
            List<Player> shown = wall.map.shown();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Player p = shown.get(i);
                // Frames also come down once a wall becomes hidden from a player who is still in
                // range.
                if (!inRange(p, p.getWorld(), wall.map) || hidden.test(p, wall.map)) {
                    wall.map.hideFrames(p);
                }
            }
            // Only when the viewers changed since the last pass.
            if (same(viewers, wall.counted)) continue;
            wall.counted.clear();
            wall.counted.addAll(viewers);
            Set<UUID> now = new HashSet<>();
            for (Player p : viewers) now.add(p.getUniqueId());
            Set<UUID> before = inRange.put(wall, now);
            if (before == null) continue; // the first pass has nobody to report as left
            for (UUID id : before) {
                if (now.contains(id)) continue;
                // Players no longer online come back null; onQuit has already reported them.
                Player p = Bukkit.getPlayer(id);
                if (p != null) left(wall, p);
            }
        }

        // Leftover looks still get traced, so their content hears lookAway.
        if (placed.length == 0 && looks.isEmpty()) return;
        if (Threads.folia()) return; // on Folia each player's look is traced by tick(Player)
        for (Player p : Bukkit.getOnlinePlayers()) look(p);
    }

    /** Trace one player's look, on the thread that owns that player. */
    public void tick(Player player) {
        if (placed.length == 0 && looks.isEmpty()) return;
        look(player);
    }

    private void look(Player p) {
        // Seated players, and players far from every wall, have no look.
        Look now = seated.test(p) || !nearAny(p) ? null : aim(p);
        Look before = now == null ? looks.remove(p.getUniqueId()) : looks.put(p.getUniqueId(), now);
        try {
            // lookAway fires only when the look ends or moves to another wall. look fires only for
            // a new wall or pixel. Each call has its own try, so a failing lookAway still lets
            // look run.
            if (before != null && (now == null || before.wall != now.wall)) {
                before.wall.content.lookAway(p);
            }
        } catch (RuntimeException | LinkageError e) {
            failed("on a look away", e);
        }
        try {
            if (now != null && (before == null || before.wall != now.wall
                    || before.x != now.x || before.y != now.y)) {
                now.wall.content.look(p, now.x, now.y);
            }
        } catch (RuntimeException | LinkageError e) {
            failed("on a look", e);
        }
    }

    /** Tell a content somebody has left its range; a failure is logged, not thrown. */
    private void left(Wall wall, Player player) {
        try {
            wall.content.left(player);
        } catch (RuntimeException | LinkageError e) {
            failed("when a player left", e);
        }
    }

    private void failed(String when, Throwable e) {
        plugin.getLogger().log(Level.WARNING, "A screen's content failed " + when, e);
    }

    private Look lookOf(Player p) { return looks.get(p.getUniqueId()); }

    /** The nearest wall pixel the player's line of sight hits within reach, or null when
        a block stands in front of it. */
    private Look aim(Player player) {
        var eye = player.getEyeLocation();
        Vector from = eye.toVector(), dir = eye.getDirection();
        Look best = null;
        double bestT = Double.MAX_VALUE;
        for (Wall wall : placed) {
            if (wall.map.world != player.getWorld()) continue;
            double[] hit = wall.map.pixelAlong(from, dir, reach);
            if (hit == null) continue;
            // hit[2] is the distance along the ray; the nearest wall wins, and that distance
            // bounds the block trace.
            if (hit[2] >= bestT) continue;
            best = new Look(wall, (int) hit[0], (int) hit[1]);
            bestT = hit[2];
        }
        if (best == null) return null;
        // The trace stops 0.07 short of the screen hit and ignores passable blocks.
        var block = player.getWorld().rayTraceBlocks(eye, dir, Math.max(0, bestT - 0.07),
                FluidCollisionMode.NEVER, true);
        // Any block in front of the screen blocks the aim.
        return block == null ? best : null;
    }

    /** The wall a player looks at and the pixel on it. */
    private record Look(Wall wall, int x, int y) {
    }

    private final Map<UUID, Look> looks = new ConcurrentHashMap<>();

    /* ---- touch --------------------------------------------------------------------- */

    /** Tick of each player's last left click on a screen. */
    private final Map<UUID, Long> lastSwing = new HashMap<>();
    /** Tick of each player's last right click on a screen; a swing right after one is
        not a left click. */
    private final Map<UUID, Long> lastUse = new HashMap<>();

    @EventHandler(priority = EventPriority.LOW)
    public void onSwing(PlayerAnimationEvent e) {
        if (e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Look look = lookOf(e.getPlayer());
        if (look == null || seated.test(e.getPlayer())) return;

        long now = Platform.tick();
        UUID id = e.getPlayer().getUniqueId();
        Long used = lastUse.get(id);
        if (used != null && now - used <= 1) return; // the swing of a right click
        Long last = lastSwing.put(id, now);
        // A swing under two ticks after the last is dropped, and the timestamp moves anyway, so
        // swinging every tick clicks only once.
        if (last != null && now - last < 2) return;
        look.wall.content.click(e.getPlayer(), look.x, look.y, Click.LEFT);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        if (lookOf(e.getPlayer()) == null || seated.test(e.getPlayer())) return;

        switch (e.getAction()) {
            // Keeps the player from breaking blocks behind the screen; the click itself
            // comes through the swing.
            case LEFT_CLICK_BLOCK -> e.setCancelled(true);

            case RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR -> {
                // Cancelled for both hands so the held item is never used; only the main
                // hand clicks.
                e.setCancelled(true);
                // Each hand fires its own event; both are cancelled, but only the main hand
                // clicks.
                if (e.getHand() != EquipmentSlot.HAND) return;
                rightClick(e.getPlayer(), lookOf(e.getPlayer()));
            }
            default -> { }
        }
    }

    /** A right click on one of a wall's frames counts as a right click on the screen
        when the player is looking at that wall. */
    public void frameUsed(Player player, int entityId) {
        if (!player.isOnline() || seated.test(player)) return;
        Wall wall = byFrame(entityId);
        if (wall == null) return;
        Look look = lookOf(player);
        if (look != null && look.wall == wall) rightClick(player, look);
    }

    private void rightClick(Player player, Look look) {
        long now = Platform.tick();
        Long last = lastUse.put(player.getUniqueId(), now);
        // The timestamp moves even for a dropped click. Clicks at ticks 100, 105 and 111 give two
        // clicks: 100 and 111.
        if (last != null && now - last <= 5) return; // at most one per five ticks

        look.wall.content.click(player, look.x, look.y, Click.RIGHT);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onScroll(PlayerItemHeldEvent e) {
        Look look = lookOf(e.getPlayer());
        if (look == null || seated.test(e.getPlayer())) return;

        // Maps the slot change into -4..4 across the nine-slot hotbar. Slot 8 to 0 gives 1, and 0
        // to 8 gives -1.
        int delta = Math.floorMod(e.getNewSlot() - e.getPreviousSlot() + 4, 9) - 4;
        if (Math.abs(delta) != 1) return; // only a one-slot step, wrapping included, is a scroll
        // Cancelled only when the content takes the scroll, so the held slot stays put.
        if (look.wall.content.scroll(e.getPlayer(), look.x, look.y, delta)) e.setCancelled(true);
    }

    /* ---- viewer lifetime ----------------------------------------------------------- */

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        looks.remove(id);
        lastSwing.remove(id);
        lastUse.remove(id);
        forgetFrames(e.getPlayer());
        // Every wall the player was in range of hears that they left.
        for (var entry : new ArrayList<>(inRange.entrySet())) {
            if (entry.getValue().remove(id)) left(entry.getKey(), e.getPlayer());
        }
    }

    /**
     * Once shownTo reads false again, wantsFrames lets the frames be sent anew.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) { forgetFrames(e.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent e) { forgetFrames(e.getPlayer()); }

    /** Drop what each wall remembers having shown this player. */
    private void forgetFrames(Player player) {
        for (Wall w : placed) w.map.forget(player);
    }

    /** Remove the walls of a world being unloaded. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent e) {
        // walls is copy-on-write, so removing during the loop walks a snapshot.
        for (Wall w : walls) if (w.map.world == e.getWorld()) w.remove();
    }

    /** Take every screen down. */
    public void removeAll() {
        for (Wall w : new ArrayList<>(walls)) w.remove();
    }
}
