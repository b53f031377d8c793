package ai.resourcepack.ui.framework.world;

import ai.resourcepack.ui.framework.OpenTrace;
import ai.resourcepack.ui.framework.Settings;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.Click;
import ai.resourcepack.ui.framework.api.CloseReason;
import ai.resourcepack.ui.framework.api.HoverLayers;
import ai.resourcepack.ui.framework.api.Key;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.api.View;
import ai.resourcepack.ui.framework.api.ViewContent;
import ai.resourcepack.ui.framework.api.ViewOptions;
import ai.resourcepack.ui.framework.net.MapSender;
import ai.resourcepack.ui.framework.net.Nms;
import ai.resourcepack.ui.framework.net.Pipeline;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.framework.render.Palette;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/**
 * Every open fullscreen view, one per player: its maps, stacked in the player's eye block
 * for the pack's shaders to spread over the screen, the player held still behind it, and
 * the turns, clicks, keys and scrolls that move its pointer and reach its content.
 */
public final class Views implements Listener {

    /** How far a view's pitch strays from level before it is pulled back. */
    static final float REWIND = 60f;
    /** Ticks between looks for entities that came in front of a view. */
    static final int REFRESH = 20;

    static final String STILL_LOADING =
            "Your resource pack is still loading. Open this again once it has.";

    private final Plugin plugin;
    private final Settings settings;
    private final Nms nms;
    private final Pipeline pipeline;
    private final MapSender sender;
    private final Palette palette;
    private final int firstMapId;

    /**
     * Until packLoading sets them, no player counts as loading and none lacks the pack.
     */
    private Predicate<Player> loading = p -> false;
    private Function<Player, String> lost = p -> null;

    private final Map<UUID, Seat> seats = new ConcurrentHashMap<>();

    /* Each player's field of view, pointer speed and mouse steps, kept across their views. */
    private final Map<UUID, Integer> fovs = new ConcurrentHashMap<>();
    private final Map<UUID, Double> speeds = new ConcurrentHashMap<>();
    private final Map<UUID, MouseSteps> steps = new ConcurrentHashMap<>();

    public Views(Plugin plugin, Settings settings, Nms nms, Pipeline pipeline, MapSender sender,
                 Palette palette, int firstMapId) {
        this.plugin = plugin;
        this.settings = settings;
        this.nms = nms;
        this.pipeline = pipeline;
        this.sender = sender;
        this.palette = palette;
        this.firstMapId = firstMapId;
    }

    /** Whether a player's pack is still loading, and why a player without it cannot open a
        view (null when they can). */
    public void packLoading(Predicate<Player> loading, Function<Player, String> lost) {
        this.loading = loading;
        this.lost = lost;
    }

    /** An open view: its player, content, maps and pointer. */
    final class Seat implements View, Pipeline.Mouse {

        private final Player player;
        final ViewContent content;
        private final ViewOptions options;
        final MapWall wall;
        /** Where the player's eye is put, facing the wall, and where they stood before. */
        private final Location camera, back;
        private final double eyeHeight;
        private final PrivateView unseen;
        private final LayerSet layers;
        private final MouseSteps mouse;
        private final OpenTrace.Open trace;
        private final int width, height;
        /** Pointer pixels per degree of turn at the default mouse sensitivity. */
        private final double perDegree;

        /* The pointer and the turn it follows; written on the connection's thread. */
        private volatile double x, y;
        private double scale;
        private float lastYaw, lastPitch;
        private boolean settled, rewinding;

        private volatile Pointer shape = Pointer.ARROW;
        private volatile boolean shown, open = true;
        private boolean showing;
        /**
         * A value of -1 means nothing yet. The first report always goes out because the pointer is
         * never negative, the first layer check always frames, and no held slot has been saved.
         */
        private int reportedX = -1, reportedY = -1, age, layerChanges = -1, restedFrom = -1;
        /**
         * The initial values are half of Long.MIN_VALUE, so "now - last" cannot overflow and the
         * first swing or use always counts as long ago.
         */
        private long lastSwing = Long.MIN_VALUE / 2, lastUse = Long.MIN_VALUE / 2;
        private final Set<Key> down = EnumSet.noneOf(Key.class);
        private volatile MapSender.Assignment assignment;
        private final MapSender.Assignment layerAssignment;

        Seat(Player player, ViewContent content, ViewOptions options) {
            this.player = player;
            this.content = content;
            this.options = options;
            Canvas canvas = content.canvas();
            int fov = fovOf(player);
            back = player.getLocation();
            Location eye = player.getEyeLocation();
            eyeHeight = eye.getY() - back.getY();
            wall = ahead(eye, canvas.cols(), canvas.rows(), fov);
            camera = wall.cameraLocation(fov);
            MapWall.Stack stack = MapWall.Stack.at(camera);
            wall.spawnFor(nms, player, stack);
            unseen = new PrivateView(wall, camera, true);
            width = canvas.width();
            height = canvas.height();
            x = width / 2.0;
            y = height / 2.0;
            // Steps are kept per player across views, so what was learnt carries into the next
            // view.
            mouse = steps.computeIfAbsent(player.getUniqueId(), id -> new MouseSteps(Double.NaN));
            // For example, a height of 720 and a field of view of 70 give about 10.3 pixels per
            // degree at speed 1, so turning through the whole field of view sweeps the whole
            // height.
            perDegree = height / (double) fov * settings.pointerSpeed * pointerSpeedOf(player);
            scale = scale();

            // Hover layers take the map ids after the view's and its signature's.
            int capacity = Math.min(settings.hoverLayers, 1024 - wall.tiles() - 1);
            if (settings.clientPointer && capacity > 0) {
                MapWall maps = new MapWall(wall.world, wall.anchorX, wall.anchorY, wall.anchorZ,
                        wall.facing, capacity, 1, wall.signatureMapId() + 1);
                maps.spawnFor(nms, player, stack);
                int side = (wall.facing.getModZ() != 0 ? Palette.LAYER_ALONG_Z : 0)
                        | (wall.facing.getModX() + wall.facing.getModZ() > 0 ? Palette.LAYER_LOOKS_NEGATIVE : 0);
                layers = new LayerSet(palette, new Canvas(palette, capacity, 1, sender::wake), maps,
                        canvas.cols(), canvas.rows(), scale, side);
                layerAssignment = new MapSender.Assignment(player, maps, layers.canvas, Canvas.Encoding.HI);
            } else {
                layers = null;
                layerAssignment = null;
            }

            // Traced when its player is: the open begun for a page, or one begun here.
            OpenTrace.Open begun = OpenTrace.of(player.getUniqueId());
            // An open that was begun elsewhere is reused only while it is not yet attached to a
            // view.
            trace = begun != null && !begun.attached() ? begun : OpenTrace.begin(player, "a view");
            if (trace != null) trace.view(this, options.overlay() ? "overlay" : "page");
        }

        /** Holds the player still behind the view, their eye on the camera, facing the wall. */
        private void seat() {
            mouse.hold();
            pipeline.watch(player, this, -1);
            pipeline.conceal(player, true);
            pipeline.hold(player, true);
            pipeline.hideParticles(player, true);
            pipeline.hideHud(player, settings.hideHud);
            nms.resendMovement(player);
            // The rotation goes first, so the teleport's answer says the client has both.
            nms.send(player, nms.rotate(camera.getYaw(), false, 0f, false));
            // The teleport places the feet, so eyeHeight is taken off to land the eye on the
            // camera.
            nms.teleportKeepingRotation(player, camera.getX(), camera.getY() - eyeHeight, camera.getZ());
            unseen.open(plugin, player);
        }

        /** Pointer pixels per degree at the mouse step learnt so far. */
        private double scale() {
            double step = mouse.step();
            // A mouse step finer than the default gives more pixels per degree, so the pointer
            // speed does not follow the player's sensitivity. For example, a step of half the
            // default doubles the scale.
            return Double.isNaN(step) ? perDegree : perDegree * MouseSteps.DEFAULT / step;
        }

        /**
         * Null once the player is offline.
         */
        @Override public Player player() { return player.isOnline() ? player : null; }
        @Override public ViewContent content() { return content; }
        @Override public int pointerX() { return (int) x; }
        @Override public int pointerY() { return (int) y; }
        @Override public boolean shown() { return shown; }
        @Override public boolean open() { return open; }
        @Override public HoverLayers layers() { return layers; }
        @Override public Pointer pointer() { return shape; }
        @Override public void pointer(Pointer shape) { this.shape = shape; }

        @Override
        public void restSlot(int slot) {
            // Ignored once the view has closed.
            if (!open) return;
            var inventory = player.getInventory();
            // Only the first slot is remembered, so repeated rests still give back the slot held
            // before the view.
            if (restedFrom < 0) restedFrom = inventory.getHeldItemSlot();
            inventory.setHeldItemSlot(slot);
        }

        @Override
        public void close() {
            close(CloseReason.CLOSED);
        }

        /* ---- the mouse, on the connection's thread ------------------------------------ */

        /** The client took the camera's rotation: turns count from it. */
        @Override
        public synchronized void teleported() {
            lastYaw = camera.getYaw();
            lastPitch = 0f;
            settled = true;
            rewinding = false;
            mouse.hold();
        }

        /** A turn moves the pointer; a pitch strayed too far is pulled back to level. */
        @Override
        public synchronized void turned(float yaw, float pitch) {
            // Turns are ignored until the client confirms the camera's rotation. Counting them
            // earlier would measure from the player's old look.
            if (!settled || !open) return;
            // A newly learnt step changes the scale from this turn on.
            if (mouse.sample(pitch)) scale = scale();
            if (rewinding) {
                // Turns still on their way from before the pull are not counted.
                if (Math.abs(pitch) > REWIND / 2) return;
                rewinding = false;
            } else {
                // The yaw difference is wrapped, so a turn across the ±180 seam stays small. From
                // 179 to -179 the difference is -358, which wraps to 2 degrees, not a jump across
                // the screen.
                x = Math.max(0, Math.min(width - 1, x + wrapped(yaw - lastYaw) * scale));
                y = Math.max(0, Math.min(height - 1, y + (pitch - lastPitch) * scale));
            }
            // These are updated even while rewinding, so the first counted turn after the pull
            // starts from the level pitch.
            lastYaw = yaw;
            lastPitch = pitch;
            // Pulling back to level well before the pitch limit keeps room to turn both up and
            // down.
            if (Math.abs(pitch) > REWIND) {
                rewinding = true;
                mouse.hold();
                pipeline.sendNow(player.getUniqueId(), nms.pitch(0f));
            }
        }

        /** Drop, read from the packet: the server fires no event while the held slot is empty. */
        @Override
        public void dropped() {
            // This is called on the connection's thread. The key goes to the content on the thread
            // that owns the player.
            Threads.player(plugin, player, nms.serverThread()).execute(() -> press(Key.DROP));
        }

        /* ---- on the player's thread ---------------------------------------------------- */

        void tick() {
            String why = lost.apply(player);
            // While the pack is still loading, a reason to close is ignored. The view closes only
            // once loading has ended without the pack.
            if (why != null && !loading.test(player)) {
                close(CloseReason.CLOSED);
                player.sendMessage(why);
                return;
            }
            report();
            // The frames and the camera go out only after the maps they show have been delivered.
            if (!showing && assignment != null && sender.delivered(assignment)) show();
            // Layers are reframed only after showing, and only when their change count has moved.
            if (showing && layers != null && layers.changes() != layerChanges) {
                layerChanges = layers.changes();
                layers.wall.frameOnly(player, layers.framed());
            }
            // Once every REFRESH ticks, that is every 20 ticks.
            if (++age % REFRESH == 0) unseen.refresh(player);
        }

        /** The picture has reached the client: its frames and the camera go out. */
        private void show() {
            showing = true;
            if (trace != null) trace.mark(OpenTrace.Open.DELIVERED);
            wall.showTo(player);
            if (options.overlay()) {
                // The overlay's name: its grid, tint and blur, on the map after its tiles.
                int blur = (int) Math.round(Math.max(0, Math.min(Palette.SYMBOLS - 1, options.blur())));
                nms.send(player, nms.mapPatch(wall.signatureMapId(), 0, 0, 128, 128,
                        palette.markSignature(wall.cols, wall.rows, assignment.canvas().tint(), blur)));
                wall.showSignature(player);
            }
            nms.setCamera(player, player);
            if (trace != null) {
                trace.mark(OpenTrace.Open.SHOWN);
                if (pipeline.pongsLost(player.getUniqueId())) trace.note("the client answers no pings");
            }
            OpenTrace.Open t = trace;
            // The view counts as shown only once the client has caught up, not when the packets
            // leave.
            pipeline.afterClientCaughtUp(player, () -> {
                shown = true;
                if (t != null) t.confirmed();
            });
            // Where a shader mod keeps the pack's shaders from drawing the view, this is what shows.
            if (!settings.shadersNotice.isEmpty()) Platform.actionBar(player, Component.text(settings.shadersNotice));
        }

        void assign(List<MapSender.Assignment> out) {
            Canvas canvas;
            try {
                canvas = content.canvas();
            } catch (RuntimeException | LinkageError e) {
                failed("on its canvas", e);
                return;
            }
            if (canvas != null) {
                // The canvas is compared by identity, so content that swaps in another canvas gets
                // a new assignment on its maps.
                if (assignment == null || assignment.canvas() != canvas)
                    assignment = new MapSender.Assignment(player, wall, canvas, Canvas.Encoding.HI_TILED);
                out.add(assignment);
            }
            if (layerAssignment != null) out.add(layerAssignment);
        }

        /** Tells the content where the pointer went, when it moved. */
        private void report() {
            int px = pointerX(), py = pointerY();
            // Content hears only about moves to a new whole pixel.
            if (px == reportedX && py == reportedY) return;
            reportedX = px;
            reportedY = py;
            try {
                content.pointer(this, px, py);
            } catch (RuntimeException | LinkageError e) {
                failed("on a pointer move", e);
            }
        }

        void point(int px, int py) {
            // Locks like turned, so a turn cannot mix with this move.
            synchronized (this) {
                x = Math.max(0, Math.min(width - 1, px));
                y = Math.max(0, Math.min(height - 1, py));
            }
            report();
        }

        void click(Click click) {
            report();
            if (settings.debugPointer)
                plugin.getLogger().info(player.getName() + " clicks " + click + " at " + pointerX() + "," + pointerY());
            try {
                content.click(this, pointerX(), pointerY(), click);
            } catch (RuntimeException | LinkageError e) {
                failed("on a click", e);
            }
        }

        void scroll(int notches) {
            report();
            try {
                content.scroll(this, pointerX(), pointerY(), notches);
            } catch (RuntimeException | LinkageError e) {
                failed("on a scroll", e);
            }
        }

        /** A key held now or no longer; only a change is told. */
        void held(Key key, boolean now) {
            // Set.add and Set.remove return true only on a change, so a repeated input state tells
            // the content nothing.
            if (now ? down.add(key) : down.remove(key)) key(key, now);
        }

        void press(Key key) {
            // A press is a key down followed at once by a key up.
            key(key, true);
            key(key, false);
        }

        private void key(Key key, boolean now) {
            try {
                content.key(this, key, now);
            } catch (RuntimeException | LinkageError e) {
                failed("on a key", e);
            }
        }

        /** Takes the view down and gives the player back as they were. */
        void close(CloseReason reason) {
            // The check and the set are done together, so a close reached from two threads tears
            // down only once.
            synchronized (this) {
                if (!open) return;
                open = false;
            }
            // Removes the entry only if it is still this seat, so a newer seat for the same player
            // is never dropped.
            seats.remove(player.getUniqueId(), this);
            pipeline.unwatch(player.getUniqueId());
            wall.despawn();
            if (layers != null) layers.wall.despawn();
            unseen.close(plugin, player, e -> false);
            pipeline.hold(player, false);
            pipeline.hideParticles(player, false);
            pipeline.conceal(player, false);
            pipeline.showHud(player);
            nms.resendMovement(player);
            // The slot held before the view is given back.
            if (restedFrom >= 0) player.getInventory().setHeldItemSlot(restedFrom);
            // After a world change the old place is not in this world.
            if (player.getWorld() == back.getWorld()) {
                nms.send(player, nms.rotate(back.getYaw(), false, back.getPitch(), false));
                nms.teleportKeepingRotation(player, back.getX(), back.getY(), back.getZ());
            }
            if (trace != null) trace.finish("the view closed before the client confirmed it");
            try {
                content.closed(this, reason);
            } catch (RuntimeException | LinkageError e) {
                failed("when its view closed", e);
            }
        }
    }

    /**
     * A wall straight ahead of the eye, facing back along the player's look, as far out as
     * fills a field of view of {@code fov} degrees.
     */
    private MapWall ahead(Location eye, int cols, int rows, int fov) {
        Vector look = eye.getDirection();
        // The wall faces back along the dominant horizontal axis of the look. A player looking
        // mostly toward +z gets a wall facing NORTH.
        BlockFace facing = Math.abs(look.getX()) > Math.abs(look.getZ())
                ? (look.getX() > 0 ? BlockFace.WEST : BlockFace.EAST)
                : (look.getZ() > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
        double d = MapWall.viewDistance(cols, rows, fov);
        // The centre is d blocks ahead of the eye along the look axis.
        double cx = eye.getX() - facing.getModX() * d, cz = eye.getZ() - facing.getModZ() * d;
        // MapWall's centre, taken back to its anchor block.
        double lateral = facing.getModZ() - facing.getModX() > 0 ? cols / 2.0 : 1.0 - cols / 2.0;
        double n = facing.getModX() + facing.getModZ() > 0 ? MapWall.FRAME_THICKNESS : 1.0 - MapWall.FRAME_THICKNESS;
        boolean alongX = facing.getModX() != 0;
        return new MapWall(eye.getWorld(),
                (int) Math.round(cx - (alongX ? n : lateral)),
                (int) Math.round(eye.getY() - 1 + rows / 2.0),
                (int) Math.round(cz - (alongX ? lateral : n)),
                facing, cols, rows, firstMapId);
    }

    /** An angle taken into {@code [-180, 180)}. */
    static double wrapped(double degrees) {
        // For example, 350 gives 350 - 360 = -10, -180 stays -180, and 180 becomes -180.
        return degrees - 360 * Math.floor((degrees + 180) / 360);
    }

    /**
     * Opens a view of the content over the player's screen, closing the one they had. Refused
     * while the player's pack is still loading.
     */
    public View open(Player player, ViewContent content, ViewOptions options) {
        if (loading.test(player)) {
            String why = lost.apply(player);
            throw new IllegalStateException(why != null ? why : STILL_LOADING);
        }
        close(player, CloseReason.CLOSED); // one view at a time
        Seat seat = new Seat(player, content, options);
        seats.put(player.getUniqueId(), seat);
        // The seat is put in the map before seat(), so input that arrives once the player is held
        // already finds it.
        seat.seat();
        return seat;
    }

    public View viewOf(Player player) {
        return seats.get(player.getUniqueId());
    }

    /** Whether the player sits in a view: their look and clicks are not the walls'. */
    public boolean seated(Player player) {
        return seats.containsKey(player.getUniqueId());
    }

    /** Whether the player's view stands in front of that wall. */
    public boolean hides(Player player, MapWall wall) {
        Seat seat = seats.get(player.getUniqueId());
        return seat != null && seat.unseen.hides(wall);
    }

    public void close(Player player, CloseReason reason) {
        Seat seat = seats.get(player.getUniqueId());
        if (seat != null) seat.close(reason);
    }

    public void closeAll(CloseReason reason) {
        // Works on a copy, because close removes seats from the map.
        for (Seat seat : new ArrayList<>(seats.values())) seat.close(reason);
    }

    /** Every view's picture streams: its tiles, and its hover layers. */
    public void assignments(List<MapSender.Assignment> out) {
        for (Seat seat : seats.values()) seat.assign(out);
    }

    /** Show what has arrived and tell the contents where their pointers went. */
    public void tick() {
        if (Threads.folia()) return; // on Folia each view is ticked by tick(Player)
        for (Seat seat : seats.values()) seat.tick();
    }

    /** One player's view, on the thread that owns that player. */
    public void tick(Player player) {
        Seat seat = seats.get(player.getUniqueId());
        if (seat != null) seat.tick();
    }

    private void failed(String when, Throwable e) {
        plugin.getLogger().log(Level.WARNING, "A view's content failed " + when, e);
    }

    /* ---- field of view and pointer speed ---------------------------------------------- */

    public int fovOf(Player player) {
        return fovs.getOrDefault(player.getUniqueId(), settings.defaultFov);
    }

    public void setFov(Player player, int degrees) {
        fovs.put(player.getUniqueId(), degrees);
    }

    /** The mouse sensitivity learnt from the player's turns, or NaN while unknown. */
    public double sensitivityOf(Player player) {
        MouseSteps s = steps.get(player.getUniqueId());
        double step = s == null ? Double.NaN : s.step();
        return Double.isNaN(step) ? Double.NaN : MouseSteps.sensitivity(step);
    }

    public double pointerSpeedOf(Player player) {
        return speeds.getOrDefault(player.getUniqueId(), 1.0);
    }

    /** The player's own pointer speed, from their next view on. */
    public void setPointerSpeed(Player player, double speed) {
        speeds.put(player.getUniqueId(), speed);
    }

    public String pointerSpeedReport(Player player) {
        double sensitivity = sensitivityOf(player);
        Seat seat = seats.get(player.getUniqueId());
        return String.format(Locale.ROOT, "Pointer speed %.2f, times the server's %.2f; %s; %s.",
                pointerSpeedOf(player), settings.pointerSpeed,
                Double.isNaN(sensitivity) ? "mouse sensitivity not learnt yet"
                        : "mouse sensitivity " + Math.round(sensitivity * 200) + "%",
                seat == null ? "no view open"
                        : String.format(Locale.ROOT, "%.2f pointer pixels per degree of turn", seat.scale));
    }

    /** Puts the player's pointer at a pixel of their view. */
    public void debugPoint(Player player, int x, int y) {
        Seat seat = seats.get(player.getUniqueId());
        if (seat != null) seat.point(x, y);
    }

    /* ---- input --------------------------------------------------------------------- */

    private Seat seatOf(Player player) {
        return seats.get(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onSwing(PlayerAnimationEvent e) {
        Seat seat = seatOf(e.getPlayer());
        if (seat == null || e.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        long now = Platform.tick();
        if (now - seat.lastUse <= 1) return; // the swing of a right click
        long last = seat.lastSwing;
        seat.lastSwing = now;
        // lastSwing is set even when a swing is skipped. A swing one tick after the last one never
        // clicks.
        if (now - last >= 2) seat.click(Click.LEFT);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onInteract(PlayerInteractEvent e) {
        Seat seat = seatOf(e.getPlayer());
        if (seat == null) return;
        // Nothing behind a view is used or broken; the left click comes through the swing.
        e.setCancelled(true);
        // Only main-hand right clicks count, so a second event for the off hand adds no click.
        if (e.getHand() != EquipmentSlot.HAND
                || e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        long now = Platform.tick();
        long last = seat.lastUse;
        seat.lastUse = now;
        // lastUse is set even when a use is dropped. Uses closer than six ticks apart keep being
        // dropped after the first.
        if (now - last > 5) seat.click(Click.RIGHT); // at most one per five ticks
    }

    /** A one-slot step is a scroll, any other change a hotbar key; the slot stays at rest. */
    @EventHandler(priority = EventPriority.LOW)
    public void onScroll(PlayerItemHeldEvent e) {
        Seat seat = seatOf(e.getPlayer());
        if (seat == null) return;
        // Cancelling keeps the held slot where restSlot put it.
        e.setCancelled(true);
        // Maps the slot change into -4..4, so a step across the hotbar's ends still counts as one
        // notch. For example, 8 to 0 gives floorMod(-4, 9) - 4 = 1, and 0 to 8 gives floorMod(12,
        // 9) - 4 = -1.
        int delta = Math.floorMod(e.getNewSlot() - e.getPreviousSlot() + 4, 9) - 4;
        // The hotbar key is found by ordinal, so Key must declare HOTBAR_1 and the eight keys
        // after it in slot order.
        if (Math.abs(delta) == 1) seat.scroll(delta);
        else seat.press(Key.values()[Key.HOTBAR_1.ordinal() + e.getNewSlot()]);
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        Seat seat = seatOf(e.getPlayer());
        if (seat == null) return;
        e.setCancelled(true);
        seat.press(Key.SWAP_HANDS);
    }

    /** The drop itself reaches the view from its packet, see {@link Seat#dropped()}. */
    @EventHandler(priority = EventPriority.LOW)
    public void onDrop(PlayerDropItemEvent e) {
        // The item stays in hand.
        if (seatOf(e.getPlayer()) != null) e.setCancelled(true);
    }

    /** The movement keys: a held player moves nowhere, so they are the view's. */
    @EventHandler
    public void onInput(PlayerInputEvent e) {
        Seat seat = seatOf(e.getPlayer());
        if (seat == null) return;
        Input in = e.getInput();
        seat.held(Key.UP, in.isForward());
        seat.held(Key.DOWN, in.isBackward());
        seat.held(Key.LEFT, in.isLeft());
        seat.held(Key.RIGHT, in.isRight());
        seat.held(Key.JUMP, in.isJump());
        seat.held(Key.SPRINT, in.isSprint());
    }

    /* ---- viewer lifetime ----------------------------------------------------------- */

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        close(e.getPlayer(), CloseReason.CLOSED);
        pipeline.forget(id);
        // The mouse step learnt is kept; the turns it was learnt from are not.
        steps.computeIfPresent(id, (k, s) -> new MouseSteps(s.step()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent e) {
        // Runs at MONITOR, after other handlers. Since the worlds now differ, close does not
        // teleport the player back.
        close(e.getPlayer(), CloseReason.CLOSED);
    }
}
