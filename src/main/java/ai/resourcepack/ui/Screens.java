package ai.resourcepack.ui;

import ai.resourcepack.ui.event.PageCloseEvent;
import ai.resourcepack.ui.framework.OpenTrace;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.Click;
import ai.resourcepack.ui.framework.api.CloseReason;
import ai.resourcepack.ui.framework.api.Key;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.api.UIFramework;
import ai.resourcepack.ui.framework.api.View;
import ai.resourcepack.ui.framework.api.ViewContent;
import ai.resourcepack.ui.framework.api.ViewOptions;
import ai.resourcepack.ui.framework.api.WallContent;
import ai.resourcepack.ui.framework.api.WallScreen;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Every place a page is shown outside the chest GUI: on a wall placed in the world,
 * or over the whole of the viewer's screen. Keeps track of the walls and their
 * sessions, the fullscreen views, and saves the walls so they are put back at start.
 */
public final class Screens implements Listener {

    private final MCGUIPlugin plugin;
    private final Renders renderers;

    /** Where the placed walls are saved. */
    private final File file;

    /**
     * Keyed by the lower-cased name, so names match without regard to case; each Wall keeps its
     * name as given, and that is the name written to screens.yml.
     */
    private final Map<String, Wall> walls = new ConcurrentHashMap<>();

    /** Wall data whose world isn't loaded yet, or that could not be put back: kept
     *  as config, not as Wall objects, until its world loads. */
    private final Map<String, ConfigurationSection> waiting = new ConcurrentHashMap<>();

    /**
     * At most one fullscreen view per player. Entries are removed with the two-argument remove, so
     * a replaced view that closes late cannot drop its successor.
     */
    private final Map<UUID, Seated> views = new ConcurrentHashMap<>();

    /** "I am opening this" tickets. A page loads off the thread; closing the view
     *  meanwhile must win, so a late arrival finds no ticket and throws itself away
     *  rather than opening over the top of a decision the player already made. */
    private final Map<UUID, Object> opening = new ConcurrentHashMap<>();

    Screens(MCGUIPlugin plugin, Renders renderers) {
        this.plugin = plugin;
        this.renderers = renderers;
        this.file = new File(plugin.getDataFolder(), "screens.yml");
    }

    /** The page's ui:height meta in pixels ("px" allowed, at least 64), or the
     *  fallback when the page has none or it is not a number. */
    static double designHeight(Page p, double fallback) {
        if (p == null) {
            return fallback;
        }
        String v = p.meta("ui:height");
        if (v != null) {
            try {
                // Only a "px" suffix is removed. For example, "480px" gives 480, and "40" is
                // raised to 64.
                return Math.max(64.0, Double.parseDouble(v.trim().replace("px", "")));
            } catch (NumberFormatException e) {
                // not a number: take the fallback
            }
        }
        return fallback;
    }

    /** Places a wall, replacing any wall of the same name, and saves. */
    public Wall place(String name, String page, Location topLeft,
            org.bukkit.block.BlockFace facing, int cols, int rows,
            boolean shared, double height) {
        if (name.indexOf('.') >= 0) {
            // the name becomes a path in screens.yml, where a dot would split it
            throw new IllegalArgumentException("a screen's name cannot have a '.' in it");
        }
        // The old wall under this name, in any case, is taken down before the new one goes up.
        Wall old = walls.remove(name.toLowerCase());
        if (old != null) {
            old.remove();
        }
        // A waiting entry under the same name would be written over this wall's keys on save, and
        // would be put back over it when its world loads.
        waiting.remove(name.toLowerCase());
        Wall wall = new Wall(name, page, topLeft, facing, cols, rows, shared, height);
        wall.screen = UIFramework.get().placeWall(topLeft, facing, cols, rows, wall);
        walls.put(name.toLowerCase(), wall);
        save();
        return wall;
    }

    /**
     * False only when the name is neither placed nor waiting; the file is saved only when
     * something was removed.
     */
    public boolean remove(String name) {
        Wall wall = walls.remove(name.toLowerCase());
        // a wall still waiting for its world counts as a wall as well
        boolean wasWaiting = waiting.remove(name.toLowerCase()) != null;
        if (wall == null && !wasWaiting) {
            return false;
        }
        if (wall != null) {
            wall.remove();
        }
        save();
        return true;
    }

    public java.util.Collection<Wall> walls() {
        return walls.values();
    }

    /** The wall holding that block, if any. */
    public Wall wallAt(org.bukkit.Location block) {
        for (Wall wall : walls.values()) {
            // Worlds are compared by reference, not by name.
            if (wall.topLeft.getWorld() != block.getWorld()) {
                continue;
            }
            // walk the wall's blocks: columns run sideways to its facing, rows down
            int rx = wall.facing.getModZ();
            int rz = -wall.facing.getModX();
            for (int r = 0; r < wall.rows; r++) {
                for (int c = 0; c < wall.cols; c++) {
                    int x = wall.topLeft.getBlockX() + rx * c;
                    int y = wall.topLeft.getBlockY() - r;
                    int z = wall.topLeft.getBlockZ() + rz * c;
                    if (x == block.getBlockX() && y == block.getBlockY() && z == block.getBlockZ()) {
                        return wall;
                    }
                }
            }
        }
        return null;
    }

    /** Reads screens.yml and puts the walls back; walls in worlds not loaded yet
     *  wait for those worlds. */
    void load() {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("screens");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(key);
            if (s == null) {
                continue;
            }
            World world = Bukkit.getWorld(s.getString("world", ""));
            if (world == null) {
                // put up when that world loads
                plugin.getLogger().info("Screen '" + key + "' is in world '"
                        + s.getString("world") + "', which is not loaded; it goes up "
                        + "when that world loads");
                // Same lower-cased key as walls, so place and remove find it.
                waiting.put(key.toLowerCase(), s);
                continue;
            }
            putBack(s, world);
        }
        // Counts only the walls put up now, not those waiting.
        StartupNotes.say(plugin.getLogger(), "Screens",
                walls.size() + " placed",
                "Placed " + walls.size() + (walls.size() == 1 ? " screen" : " screens"));
    }

    /** Builds and places a wall from its saved section. */
    private void putBack(ConfigurationSection s, World world) {
        // The section name is the wall's name as it was saved, case kept.
        String key = s.getName();
        try {
            // Missing keys fall back to page "menu", facing NORTH, 4 columns by 3 rows, not
            // shared, and height 0 (the plugin's wall height). An unknown facing makes valueOf
            // throw, which lands in the catch below.
            Wall wall = new Wall(key, s.getString("page", "menu"),
                    new org.bukkit.Location(world, s.getInt("x"),
                            s.getInt("y"), s.getInt("z")),
                    org.bukkit.block.BlockFace.valueOf(
                            s.getString("facing", "NORTH")),
                    s.getInt("columns", 4),
                    s.getInt("rows", 3),
                    s.getBoolean("shared", false),
                    s.getDouble("height", 0));
            wall.screen = UIFramework.get().placeWall(wall.topLeft, wall.facing,
                    wall.cols, wall.rows, wall);
            walls.put(key.toLowerCase(), wall);
        } catch (RuntimeException e) {
            // something is likely off with the saved entry
            plugin.getLogger().warning("Could not put screen '" + key
                    + "' back: " + e.getMessage());
            // kept, so it is not dropped from the file on the next save
            waiting.put(key.toLowerCase(), s);
        }
    }

    /** A world has come up; the walls waiting for it go up. */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        World world = event.getWorld();
        // Iterating a ConcurrentHashMap while removing from it is allowed; the iterator does not
        // throw.
        for (java.util.Map.Entry<String, ConfigurationSection> e : waiting.entrySet()) {
            if (!world.getName().equals(e.getValue().getString("world"))) {
                continue;
            }
            // Removed before putBack, because putBack re-adds the entry on failure, and the other
            // order would then drop it.
            waiting.remove(e.getKey());
            putBack(e.getValue(), world);
        }
    }

    /** Writes every wall, placed or waiting, to screens.yml. */
    void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (Wall w : walls.values()) {
            // The name as given; place refuses dots, so it stays a single path element.
            String p = "screens." + w.name + ".";
            yaml.set(p + "page", w.page);
            yaml.set(p + "world", w.topLeft.getWorld().getName());
            yaml.set(p + "x", w.topLeft.getBlockX());
            yaml.set(p + "y", w.topLeft.getBlockY());
            yaml.set(p + "z", w.topLeft.getBlockZ());
            yaml.set(p + "facing", w.facing.name());
            yaml.set(p + "columns", w.cols);
            yaml.set(p + "rows", w.rows);
            yaml.set(p + "shared", w.shared);
            // A height of 0 is left out; load reads a missing height as 0 again.
            if (w.height > 0) {
                yaml.set(p + "height", w.height);
            }
        }
        // a world that is away is not a reason to forget you had a wall there
        for (ConfigurationSection s : waiting.values()) {
            // write the section's own keys under 'screens.<name>', not its
            // absolute path, which already starts with 'screens.<name>'
            for (String k : s.getKeys(true)) {
                // getKeys(true) also lists the parent sections, which would set whole subtrees;
                // the leaves already carry their full relative path.
                if (!s.isConfigurationSection(k)) {
                    yaml.set("screens." + s.getName() + "." + k, s.get(k));
                }
            }
        }
        try {
            // A failed write is only logged; the walls stay up in memory, and the file keeps its
            // older contents.
            plugin.getDataFolder().mkdirs();
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save screens.yml: " + e.getMessage());
        }
    }

    /** A placed wall: hands each viewer's looking, clicking and scrolling to a session. */
    final class Wall implements WallContent {

        final String name;
        final String page;
        final org.bukkit.Location topLeft;
        final org.bukkit.block.BlockFace facing;
        final int cols;
        final int rows;
        final boolean shared;

        /** Height handed to the sessions; 0 uses the plugin's wall height. */
        final double height;

        /** Taken down when the wall goes (or the plugin does). */
        WallScreen screen;

        /** Per viewer, when the wall is not shared. */
        private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

        private Session sharedSession;

        Wall(String name, String page, org.bukkit.Location topLeft,
                org.bukkit.block.BlockFace facing, int cols, int rows, boolean shared,
                double height) {
            this.name = name;
            this.page = page;
            this.topLeft = topLeft;
            this.facing = facing;
            this.cols = cols;
            this.rows = rows;
            this.shared = shared;
            this.height = height;
        }

        /** The session for this viewer: the shared one, or their own. */
        private Session session(Player viewer) {
            if (shared) {
                if (sharedSession == null) {
                    // The shared session has no viewer id.
                    sharedSession = newSession(null);
                }
                return sharedSession;
            }
            return sessions.computeIfAbsent(viewer.getUniqueId(),
                    id -> newSession(id));
        }

        private Session newSession(UUID viewer) {
            Canvas canvas = UIFramework.get().canvas(cols, rows);
            Session s = new Session(plugin, renderers, canvas, viewer,
                    height > 0 ? height : plugin.wallHeight(rows));
            s.screen = name;
            // closing a page goes back to the wall's home page
            s.close = () -> {
                if (s.pageName() != null
                        && !s.pageName().equals(plugin.pages().normalise(page))) {
                    s.open(page, null, false);
                }
            };
            // start on the home page
            s.open(page, null, false);
            return s;
        }

        /** Every session of this wall, the shared one included. */
        java.util.Collection<Session> all() {
            java.util.List<Session> out = new java.util.ArrayList<>(sessions.values());
            if (sharedSession != null) {
                out.add(sharedSession);
            }
            return out;
        }

        @Override
        public Canvas canvas(Player viewer) {
            Session s = session(viewer);
            // Null while the session has nothing showing.
            return s.showing() ? s.canvas : null;
        }

        @Override
        public void look(Player viewer, int x, int y) {
            session(viewer).pointer(x, y);
        }

        @Override
        public void lookAway(Player viewer) {
            // Uses get rather than session(), so looking away never creates a session.
            Session s = shared ? sharedSession : sessions.get(viewer.getUniqueId());
            if (s != null) {
                s.pointerGone();
            }
        }

        @Override
        public void click(Player viewer, int x, int y, Click click) {
            Session s = session(viewer);
            // With fullscreen on walls enabled, a right click opens fullscreen and never reaches
            // the wall's page.
            if (click == Click.RIGHT && plugin.wallFullscreen()) {
                // open fullscreen on the page the viewer is on, not the home page
                String at = s.pageName() != null ? s.pageName() : page;
                // problems go to the action bar
                java.util.function.Consumer<String> tell = problem -> Platform
                        .actionBar(viewer, Component.text(problem, NamedTextColor.RED));
                try {
                    open(viewer, at, tell);
                } catch (IllegalStateException e) {
                    tell.accept(e.getMessage());
                }
                return;
            }
            s.click(x, y, viewer);
        }

        @Override
        public boolean scroll(Player viewer, int x, int y, int notches) {
            // only when scrolling on walls is turned on
            if (!plugin.wallScroll()) {
                // False: the wall did not take the scroll.
                return false;
            }
            session(viewer).scroll(notches);
            return true;
        }

        @Override
        public void left(Player viewer) {
            // Only a per-viewer session is dropped; the shared one stays for the others.
            Session s = sessions.remove(viewer.getUniqueId());
            if (s != null) {
                s.dispose();
            }
        }

        void remove() {
            if (screen != null) {
                screen.remove();
            }
            for (Session s : all()) {
                s.dispose();
            }
            sessions.clear();
            sharedSession = null;
        }
    }

    /** A page shown over the viewer's whole screen. */
    final class Seated implements ViewContent {

        final Session session;
        View view;

        /** The page the hotbar was last made roomy for. */
        private Page restedFor;

        Seated(Session session) {
            this.session = session;
        }

        @Override
        public Canvas canvas() {
            // While view is still null, which is during openView, the canvas is given regardless;
            // after that, null whenever nothing is showing.
            return view != null && !session.showing() ? null : session.canvas;
        }

        @Override
        public void pointer(View view, int x, int y) {
            session.pointer(x, y);
        }

        @Override
        public void click(View view, int x, int y, Click click) {
            session.click(x, y);
        }

        @Override
        public void scroll(View view, int x, int y, int notches) {
            session.scroll(notches);
        }

        /** Moves the held hotbar slot away from the number keys the page uses, once
         *  per page. */
        void restHotbar() {
            Page p = session.page();
            // Pages are compared by identity, so a reloaded page, being a new Page object, rests
            // the hotbar again.
            if (view == null || p == null || p == restedFor) {
                return;
            }
            restedFor = p;
            Set<Integer> used = session.numberKeys();
            if (used.isEmpty()) {
                return;
            }
            // the slot that, with its two neighbours, takes the fewest of those keys
            int best = 8;
            int fewest = Integer.MAX_VALUE;
            for (int slot = 8; slot >= 0; slot--) {
                int lost = 0;
                for (int d = -1; d <= 1; d++) {
                    if (used.contains(Math.floorMod(slot + d, 9))) {
                        lost++;
                    }
                }
                if (lost < fewest) {
                    fewest = lost;
                    best = slot;
                }
            }
            view.restSlot(best);
        }

        @Override
        public void key(View view, Key key, boolean down) {
            // Order matters: scripts see both presses and releases, then only presses go on, to
            // the page's own keys first and navigation last.
            if (session.scriptKey(key, down)) {
                return; // the page's scripts get the key first
            }
            if (!down) {
                return;
            }
            if (session.key(Keys.name(key))) {
                return; // a number or a letter this page wanted, not navigation
            }
            switch (key) {
                case UP -> session.scroll(-1);
                case DOWN -> session.scroll(1);
                case SWAP_HANDS -> {
                    // goes back, or closes when there is nothing to go back to
                    if (!session.goBack()) {
                        view.close();
                    }
                }
                default -> {
                }
            }
        }

        @Override
        public void closed(View view, CloseReason reason) {
            Player p = view.player();
            if (p != null) {
                org.bukkit.Bukkit.getPluginManager().callEvent(
                        new PageCloseEvent(p, session.pageName(), reason));
            }
            session.dispose();
            // Two-argument remove, so a newer view for this player stays mapped.
            views.remove(session.viewer, this);
        }
    }

    /* --- entry ------------------------------------------------------------------- */

    /**
     * Open a page over the viewer's screen; false when there is no such page. A page
     * not loaded yet is loaded first, and problems found later go to {@code problem}.
     */
    public boolean open(Player player, String page,
            java.util.function.Consumer<String> problem) {
        String n = plugin.pages().normalise(page);
        if (n == null || !plugin.pages().exists(n)) {
            return false;
        }
        // The trace starts before any thread hop, so the hop is timed as well.
        OpenTrace.begin(player, n);
        // on Folia, open on the player's own thread
        if (!Threads.owns(player) && Threads.folia()) {
            Threads.on(plugin, player, () -> {
                try {
                    if (!openNow(player, n, problem)) {
                        problem.accept("No page called '" + page + "'.");
                    }
                } catch (IllegalStateException e) {
                    problem.accept(e.getMessage());
                }
            });
            return true;
        }

        return openNow(player, n, problem);
    }

    /** The part that runs on the player's own thread. */
    private boolean openNow(Player player, String n, java.util.function.Consumer<String> problem) {
        // Checked again, as on Folia this runs later, and the page may have gone in between.
        if (!plugin.pages().exists(n)) {
            return false;
        }
        UUID id = player.getUniqueId();
        Page p = plugin.pages().loaded(n);
        if (p != null) {
            OpenTrace.Open trace = OpenTrace.of(id);
            if (trace != null) {
                trace.loadedAlready();
            }
            // a load still pending is superseded
            opening.remove(id);
            return seat(player, n, p);
        }
        Object ticket = new Object();
        // Replaces any earlier ticket, so only the latest request for this player opens.
        opening.put(id, ticket);
        plugin.pages().load(n).thenAcceptAsync(loaded -> {
            // closed or superseded while loading
            if (!opening.remove(id, ticket)) {
                return;
            }
            // The player may have left while the page loaded.
            Player now = org.bukkit.Bukkit.getPlayer(id);
            if (now == null) {
                return;
            }
            OpenTrace.Open trace = OpenTrace.of(id);
            if (trace != null) {
                trace.mark(0);
            }
            try {
                if (loaded == null || !seat(now, n, loaded)) {
                    problem.accept("Could not open '" + n + "': see the console.");
                }
            } catch (IllegalStateException e) {
                problem.accept(e.getMessage());
            }
        }, Threads.player(plugin, player, plugin.serverThread()));
        // True means the request was taken, not that the page is open yet.
        return true;
    }

    /** Builds the session for a loaded page and opens the fullscreen view on it. */
    private boolean seat(Player player, String n, Page p) {
        int[] size = plugin.viewSize(p);
        Canvas canvas = UIFramework.get().canvas(size[0], size[1]);
        Session session = new Session(plugin, renderers, canvas,
                player.getUniqueId(), plugin.viewHeight());
        Seated seated = new Seated(session);
        // the page's pointer shape goes to the view, and closing the page closes it
        session.pointerShape = shape -> {
            View v = seated.view;
            if (v != null && v.open() && v.pointer() != shape) {
                v.pointer(shape);
            }
        };
        session.close = () -> {
            View v = seated.view;
            if (v != null) {
                v.close();
            }
        };
        // Mapped before the old view closes, so the old view's closed callback, which removes only
        // itself, leaves this one in place.
        Seated old = views.put(player.getUniqueId(), seated);
        if (old != null && old.view != null) {
            old.view.close(); // one view at a time
        }
        try {
            // view is set only when openView returns; until then, the pointer and close hooks
            // above find null and do nothing.
            seated.view = UIFramework.get().openView(player, seated,
                    ViewOptions.DEFAULT.overlay(p.overlay()).blur(p.overlayBlur()));
        } catch (IllegalStateException e) {
            // the view was refused: leave no session behind, and let the caller report it
            views.remove(player.getUniqueId(), seated);
            session.dispose();
            throw e;
        }
        // the page opens only once the view was given
        if (!session.open(n, null, false)) {
            seated.view.close();
            return false;
        }
        // start with the arrow pointer
        seated.view.pointer(Pointer.ARROW);
        session.layers(seated.view.layers());
        return true;
    }

    /** Shut whatever is over the viewer's screen - a loading request still running
     *  included, which is what keeps it from opening over the top of this. */
    public boolean close(Player player) {
        // The ticket goes first, so a load finishing now finds none and discards itself. When only
        // a load was pending, this still counts as having closed something.
        boolean wasOpening = opening.remove(player.getUniqueId()) != null;
        Seated s = views.get(player.getUniqueId());
        if (s != null && s.view != null) {
            s.view.close();
            return true;
        }
        return wasOpening;
    }

    /** The page a player's screen is on. */
    String pageOf(Player player) {
        Seated s = views.get(player.getUniqueId());
        return s == null ? null : s.session.pageName();
    }

    /* --- keeping it up to date ----------------------------------------------------- */

    /**
     * A page changed on disk: drop its cached first picture and older repaints of the
     * same file, and let every session reload it.
     */
    void reloaded(String page) {
        Page current = plugin.pages().loaded(page);
        plugin.firstPictures().invalidate(page, current);
        if (current != null) {
            // Keeps repaints of the current Page and drops those of older Page objects for the
            // same file.
            plugin.repaints().invalidate(
                    p -> p != current && p.file.equals(current.file));
        }
        for (Wall w : walls.values()) {
            for (Session s : w.all()) {
                s.reloaded(page);
            }
        }
        for (Seated s : views.values()) {
            s.session.reloaded(page);
        }
    }

    /** Tells every schemed session, on walls and in views, that its picture has arrived. */
    void redrawSchemed() {
        for (Wall w : walls.values()) {
            for (Session s : w.all()) {
                if (s.schemed()) {
                    s.pictureArrived();
                }
            }
        }
        for (Seated s : views.values()) {
            if (s.session.schemed()) {
                s.session.pictureArrived();
            }
        }
    }

    /** Ticks every wall session, and the fullscreen views unless on Folia. */
    void tick(long n) {
        for (Wall w : walls.values()) {
            for (Session s : w.sessions.values()) {
                s.tick(n);
            }
            if (w.sharedSession != null) {
                w.sharedSession.tick(n);
            }
        }
        // on Folia each view is ticked on its player's own thread instead
        if (Threads.folia()) {
            return;
        }
        for (Seated s : views.values()) {
            s.session.tick(n);
            s.restHotbar();
        }
    }

    /** One viewer's part of the tick, on their thread. */
    void tick(Player player, long n) {
        Seated s = views.get(player.getUniqueId());
        if (s == null) {
            return;
        }
        s.session.tick(n);
        s.restHotbar();
    }

    /** Walls, wall sessions and fullscreen views. */
    int[] counts() {
        int sessions = 0;
        for (Wall w : walls.values()) {
            // A shared session counts as one, however many players view it.
            sessions += w.sessions.size() + (w.sharedSession != null ? 1 : 0);
        }
        return new int[] { walls.size(), sessions, views.size() };
    }

    /** Closes every view and takes every wall down. */
    void shutdown() {
        // Tickets cleared first, so loads finishing during or after shutdown discard themselves.
        opening.clear();
        // A copy, so the loop runs over a fixed set while closing changes views.
        for (Seated s : new ArrayList<>(views.values())) {
            if (s.view != null) {
                s.view.close();
            }
        }
        views.clear();
        // The walls are taken down but not saved, so screens.yml keeps them for the next start.
        for (Wall w : walls.values()) {
            w.remove();
        }
        walls.clear();
    }
}
