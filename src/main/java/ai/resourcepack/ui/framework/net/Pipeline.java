package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.api.HudParts;
import ai.resourcepack.ui.framework.world.MapWall;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * The handlers put inside a player's connection pipeline, and what they do
 * with the packets passing through.
 */
public final class Pipeline {

    /**
     * Names of our handlers in the channel pipeline. DECODER is the server's own handler.
     */
    private static final String PONGS = "uiengine_pong";
    private static final String FILTER = "uiengine_conceal";
    private static final String FRAMES = "uiengine_frames";
    private static final String USES = "uiengine_uses";
    private static final String PUSHES = "uiengine_pack_pushes";
    private static final String DECODER = "decoder";
    /** The player's own inventory slots at the end of every container. */
    private static final int PLAYER_SLOTS = 36;
    private final Nms nms;
    private final Logger log;

    /** The pings still unanswered, with what to run when they are. */
    private final Map<Integer, Pending> waiting = new ConcurrentHashMap<>();
    /** The id of the last ping sent. */
    private final AtomicInteger pingIds = new AtomicInteger(0x53450000);
    private final Set<UUID> concealed = ConcurrentHashMap.newKeySet();
    /** The views that want to know what their player does. */
    private final Map<UUID, Mouse> mice = new ConcurrentHashMap<>();
    /** The entity whose moves are kept from each player, if any. */
    private final Map<UUID, Integer> pinned = new ConcurrentHashMap<>();
    /** The filter in each channel, kept to send packets through it. */
    private final Map<UUID, Filter> filters = new ConcurrentHashMap<>();
    /**
     * A player being held: the abilities and walking-speed attributes sent
     * to them are rewritten.
     */
    private static final class Held {
        final int entityId;
        /** The walking speed the server last sent. */
        volatile float walking = Nms.DEFAULT_WALKING_SPEED;
        Held(int entityId) { this.entityId = entityId; }
    }
    private final Map<UUID, Held> held = new ConcurrentHashMap<>();
    /** The players who are sent no particle-only packets. */
    private final Set<UUID> particlesHidden = ConcurrentHashMap.newKeySet();
    private static final String HUD = "uiengine_hud";
    private static final String HUD_WIRE = "uiengine_hud_wire";
    /** The hud handler in each player's channel. */
    private final Map<UUID, Hud> huds = new ConcurrentHashMap<>();

    public interface Mouse {
        void turned(float yawDegrees, float pitchDegrees);
        /** The client accepted a teleport. */
        void teleported();
        /** The player clicked. */
        default void clicked() {}
        /** The client ended a tick. */
        default void tickEnded() {}
        /** The player dropped an item. */
        default void dropped() {}
    }

    /** Runs what waits on each ping the client answers. */
    private final class Pongs extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            Integer id = nms.pongId(msg);
            if (id != null) {
                Pending w = waiting.remove(id);
                if (w != null) {
                    answered.put(w.player, System.nanoTime());
                    w.then.run();
                }
            }
            ctx.fireChannelRead(msg);  // passed on either way
        }
        /**
         * Lets ours() tell this Pipeline's handlers from ones another instance left under the same
         * name.
         */
        Pipeline owner() { return Pipeline.this; }
    }

    public Pipeline(Nms nms, Logger log) { this.nms = nms; this.log = log; }

    /**
     * Tells {@code mouse} what this player does.
     *
     * @param pointerEntity an entity whose moves are kept from the player, or -1
     */
    public void watch(Player player, Mouse mouse, int pointerEntity) {
        mice.put(player.getUniqueId(), mouse);
        // A negative id pins nothing.
        if (pointerEntity >= 0) pinned.put(player.getUniqueId(), pointerEntity);
        else pinned.remove(player.getUniqueId());
    }

    public void unwatch(UUID player) {
        mice.remove(player);
        pinned.remove(player);
    }

    /** Sends a packet to the client at once, past the filter, if one is installed. */
    public void sendNow(UUID player, Object packet) {
        Filter f = filters.get(player);
        ChannelHandlerContext ctx = f == null ? null : f.ctx;
        // Writing from the filter's context skips the filter and every handler after it, so the
        // packet is not dropped or rewritten. The void promise reports no result.
        if (ctx != null) ctx.writeAndFlush(packet, ctx.voidPromise());
    }

    /** Starts or stops rewriting this player's abilities and walking speed. */
    public void hold(Player player, boolean on) {
        if (on) held.put(player.getUniqueId(), new Held(player.getEntityId()));
        else held.remove(player.getUniqueId());
    }

    /** Starts or stops keeping particle-only packets from this player. */
    public void hideParticles(Player player, boolean on) {
        if (on) particlesHidden.add(player.getUniqueId());
        else particlesHidden.remove(player.getUniqueId());
    }

    /**
     * Installs a hud handler in this player's channel, on the channel's own
     * thread.
     */
    public void trackHud(Player player) {
        if (huds.containsKey(player.getUniqueId())) return;
        Channel channel = nms.channel(player);
        if (channel == null) return;
        UUID id = player.getUniqueId();
        // Read here, on the caller's thread, and handed to the hud.
        Map<Object, Object> sidebars = nms.hud.sidebars(player);
        Map<UUID, Object> bars = nms.hud.bars(player);
        try {
            channel.eventLoop().execute(() -> {
                var p = channel.pipeline();
                // Checked again on the channel thread, where installs are serialised.
                if (ours(p.get(HUD)) && huds.containsKey(id)) return;
                var hud = new Hud(this, nms.hud, id, log, sidebars, bars);
                // Install fails while the channel has no packet handler. Nothing is recorded then,
                // so a later call tries again.
                if (install(p, HUD, hud)) {
                    huds.put(id, hud);
                    wire(p, hud);
                }
            });
        } catch (RejectedExecutionException gone) { }
    }

    /** Hides these parts of the player's hud. */
    public void hideHud(Player player, HudParts parts) {
        Hud hud = huds.get(player.getUniqueId());
        // No task is queued when no part is to be hidden.
        if (hud != null && parts.any())
            hud.run(() -> hud.hide(parts));
    }

    /**
     * Puts a hud wire before the first encoder whose name starts with
     * {@code pe-encoder}, if there is one and no wire of ours is there yet.
     */
    void wire(ChannelPipeline p, Hud hud) {
        if (ours(p.get(HUD_WIRE))) return;
        String encoder = null;
        // The first matching name in pipeline order is used.
        for (String name : p.names()) if (name.startsWith("pe-encoder")) { encoder = name; break; }
        if (encoder == null) return;
        // A wire under this name that is not ours is replaced.
        if (p.get(HUD_WIRE) != null) p.remove(HUD_WIRE);
        // Placed before the encoder, the wire sees outbound packets before they are encoded.
        p.addBefore(encoder, HUD_WIRE, new HudWire(this, hud));
    }

    /** Shows the player's whole hud again. */
    public void showHud(Player player) {
        Hud hud = huds.get(player.getUniqueId());
        if (hud != null) hud.run(hud::show);
    }

    /**
     * Whether a ping to this player has been waiting longer than
     * {@link #LOST_NANOS} with no answer to any ping since it was sent.
     */
    public boolean pongsLost(UUID player) {
        long now = System.nanoTime();
        Long last = answered.get(player);
        // A ping counts as lost only if it is over 1 s old and no answer came after it was sent.
        // For a ping sent at t and checked at t+1.2 s, a last answer at t-0.5 s means lost, and a
        // last answer at t+0.3 s does not.
        for (Pending w : waiting.values())
            if (w.player.equals(player)
                    && now - w.sentAt > LOST_NANOS
                    && (last == null || last - w.sentAt < 0))
                return true;
        return false;
    }

    /** A ping sent, with its player, what to run on the answer, and when it was sent. */
    private record Pending(UUID player, Runnable then, long sentAt) {}

    /** When each player last answered a ping, for {@link #pongsLost}. */
    private final Map<UUID, Long> answered = new ConcurrentHashMap<>();

    /** How long a ping may go unanswered before {@link #pongsLost} says so. */
    private static final long LOST_NANOS = 1_000_000_000L;

    /**
     * Runs {@code then} once the client answers a ping sent now, that is,
     * after it has handled everything sent before it.
     */
    public void afterClientCaughtUp(Player player, Runnable then) {
        Channel channel = nms.channel(player);
        if (channel == null) return;
        // Registered before the ping is written, so even a quick answer finds its entry.
        int id = pingIds.incrementAndGet();
        waiting.put(id, new Pending(player.getUniqueId(), then, System.nanoTime()));
        channel.eventLoop().execute(() -> {
            var p = channel.pipeline();
            if (!ours(p.get(PONGS))) install(p, PONGS, new Pongs());
            // If install failed there is nothing to hear the answer, so the entry would wait
            // forever.
            if (!ours(p.get(PONGS))) waiting.remove(id);        // no handler to hear the answer
        });
        // Forgotten again if the ping cannot be sent.
        if (!nms.writeNow(player, List.of(nms.ping(id)),
                ok -> { if (!ok) waiting.remove(id); })) waiting.remove(id);
    }

    /** Starts or stops hiding this player's own inventory from their client. */
    public void conceal(Player player, boolean on) {
        if (on) {
            // Marked even with no channel. In that case there is no filter and no resend.
            concealed.add(player.getUniqueId());
            Channel channel = nms.channel(player);
            if (channel == null) return;
            // Read on the caller's thread. The filter keeps it to look up the open menu.
            Object handle = nms.handle(player);
            channel.eventLoop().execute(() -> {
                var p = channel.pipeline();
                if (!ours(p.get(FILTER))) {
                    var f = new Filter(player.getUniqueId(), handle);
                    if (install(p, FILTER, f)) filters.put(player.getUniqueId(), f);
                }
            });
        } else if (!concealed.remove(player.getUniqueId())) return;
        // Resend the inventory, now hidden or shown.
        player.updateInventory();
    }

    /** Tells {@code pushed} of every resource pack sent to this player. */
    public void packPushes(Player player, Consumer<Nms.PackPush> pushed) {
        Channel channel = nms.channel(player);
        if (channel == null) return;
        try {
            channel.eventLoop().execute(() -> {
                var p = channel.pipeline();
                if (!ours(p.get(PUSHES))) install(p, PUSHES, new Pushes(pushed));
            });
        } catch (RejectedExecutionException gone) { }
    }

    /** Reports the resource packs written to the client. */
    private final class Pushes extends ChannelOutboundHandlerAdapter {
        private final Consumer<Nms.PackPush> pushed;
        Pushes(Consumer<Nms.PackPush> pushed) { this.pushed = pushed; }
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            try {
                // A packet that cannot be read is logged and still sent.
                Nms.PackPush push = nms.packPush(msg);
                if (push != null) pushed.accept(push);
            } catch (RuntimeException hiccup) {
                log.log(Level.WARNING, "Could not read a resource pack sent to a player", hiccup);
            }
            ctx.write(msg, promise);  // passed on either way
        }
        Pipeline owner() { return Pipeline.this; }
    }

    /** Tells {@code used} the id of every entity this player uses. */
    public void useEntities(Player player, IntConsumer used) {
        Channel channel = nms.channel(player);
        if (channel == null) return;
        try {
            channel.eventLoop().execute(() -> {
                var p = channel.pipeline();
                if (!ours(p.get(USES))) install(p, USES, new Uses(used));
            });
        } catch (RejectedExecutionException gone) { }
    }

    /** Reports the entities the client uses. */
    private final class Uses extends ChannelInboundHandlerAdapter {
        private final IntConsumer used;
        Uses(IntConsumer used) { this.used = used; }
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            try {
                int id = nms.usedEntity(msg);
                // A negative id means the packet uses no entity.
                if (id >= 0) used.accept(id);
            } catch (RuntimeException hiccup) {
                log.log(Level.WARNING, "Could not read a click on an entity", hiccup);
            }
            ctx.fireChannelRead(msg);   // passed on either way
        }
        Pipeline owner() { return Pipeline.this; }
    }

    /**
     * A handler under one of our names counts only if this Pipeline made it. Anything else is
     * replaced by install().
     */
    private boolean ours(ChannelHandler handler) {
        if (handler instanceof Filter f) return f.owner() == this;
        if (handler instanceof FrameMaps m) return m.owner() == this;
        if (handler instanceof Uses u) return u.owner() == this;
        if (handler instanceof Pushes s) return s.owner() == this;
        if (handler instanceof Hud h) return h.owner() == this;
        if (handler instanceof HudWire w) return w.owner() == this;
        return handler instanceof Pongs g && g.owner() == this;
    }

    /**
     * Installs a handler under {@code name}, replacing any there; false if the
     * pipeline has no packet handler.
     */
    private boolean install(ChannelPipeline p, String name, ChannelHandler handler) {
        // Without the server's packet handler the connection is not set up, or is gone, so nothing
        // is added.
        if (p.get(nms.packetHandlerName) == null) return false;
        // Replacing keeps the handler's place in the pipeline.
        if (p.get(name) != null) p.replace(name, name, handler);
        // Pongs go right after the decoder where there is one; everything else
        // right before the packet handler.
        else if (name.equals(PONGS) && p.get(DECODER) != null) p.addAfter(DECODER, name, handler);
        else p.addBefore(nms.packetHandlerName, name, handler);
        return true;
    }

    /**
     * Reports what the player does to their view, and filters and rewrites
     * the packets sent to them.
     */
    private final class Filter extends ChannelDuplexHandler implements SharedCompression.LeavesMapsAlone {
        private final UUID id;
        private final Object player;
        volatile ChannelHandlerContext ctx;
        Filter(UUID id, Object player) { this.id = id; this.player = player; }
        /**
         * Kept so sendNow() can write from this handler's position.
         */
        @Override public void handlerAdded(ChannelHandlerContext ctx) { this.ctx = ctx; }
        Pipeline owner() { return Pipeline.this; }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Looked up per packet, so watch() and unwatch() take effect without reinstalling.
            Mouse mouse = mice.get(id);
            if (mouse != null) {
                try {
                    // Each packet triggers at most one callback, the first test that matches.
                    if (nms.acceptsTeleport(msg)) mouse.teleported();
                    else if (nms.isClick(msg)) mouse.clicked();
                    else if (nms.isTickEnd(msg)) mouse.tickEnded();
                    else if (nms.isDrop(msg)) mouse.dropped();
                    else {
                        float[] turn = nms.rotation(msg);
                        if (turn != null) mouse.turned(turn[0], turn[1]);
                    }
                } catch (RuntimeException keepWatching) {
                    // A failing mouse handler is logged, and the packet is still passed on.
                    log.log(Level.WARNING, "A view's mouse handler failed", keepWatching);
                }
            }
            ctx.fireChannelRead(msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            Integer pin = pinned.get(id);
            if (pin != null && nms.movedEntity(msg) == pin) {
                // The promise is completed, so the writer is not left waiting on a packet that is
                // never sent.
                promise.trySuccess();   // dropped, as if sent
                return;
            }
            if (particlesHidden.contains(id) && nms.onlyParticles(msg)) {
                promise.trySuccess();   // dropped, as if sent
                return;
            }
            Held h = held.get(id);
            if (h != null) {
                if (nms.isAbilities(msg)) {
                    // The speed is taken from the packet before it is rewritten, so later
                    // attribute packets carry the server's value.
                    h.walking = nms.walkingSpeed(msg);
                    msg = nms.heldAbilities(msg);
                } else if (nms.isAttributesOf(msg, h.entityId)) {
                    // Rewritten with the walking speed the abilities last gave.
                    msg = nms.heldAttributes(msg, h.walking);
                }
            }
            // Concealing comes last, after the drops and held rewrites.
            ctx.write(concealed.contains(id) ? blank(msg) : msg, promise);
        }

        /** The packet with the player's own inventory slots emptied. */
        private Object blank(Object msg) {
            if (nms.contentPacket.isInstance(msg)) {
                int container = (int) Nms.get(nms.contentContainer, msg);
                var items = (List<?>) Nms.get(nms.contentItems, msg);
                // Container 0 is the player's own inventory, so every slot is emptied. For any
                // other container the last 36 are emptied, so a 27-slot chest sending 63 items
                // keeps the first 27.
                int keep = container == 0 ? 0 : items.size() - PLAYER_SLOTS;
                var out = new ArrayList<>(items.size());
                for (int i = 0; i < items.size(); i++) out.add(i < keep ? items.get(i) : nms.emptyItem);
                return Nms.make(nms.newContentPacket, container, Nms.get(nms.contentState, msg), out,
                        Nms.get(nms.contentCarried, msg));
            }
            if (nms.slotPacket.isInstance(msg)) {
                int container = (int) Nms.get(nms.slotContainer, msg);
                int slot = (int) Nms.get(nms.slotSlot, msg);
                // Slots outside the player's own are sent unchanged.
                if (!isPlayerSlot(container, slot)) return msg;
                return Nms.make(nms.newSlotPacket, container, Nms.get(nms.slotState, msg), slot, nms.emptyItem);
            }
            // This packet is always blanked.
            if (nms.inventoryPacket.isInstance(msg))
                return Nms.make(nms.newInventoryPacket, Nms.get(nms.inventorySlot, msg), nms.emptyItem);
            return msg;
        }

        /**
         * Whether a slot is the player's own: any slot of container 0, or one
         * of the last {@link #PLAYER_SLOTS} slots of their open menu.
         */
        private boolean isPlayerSlot(int containerId, int slot) {
            if (containerId == 0) return true;
            // Only the currently open menu is checked. A packet for another container id is left
            // alone.
            Object menu = Nms.get(nms.containerMenu, player);
            if (menu == null || (int) Nms.get(nms.menuContainerId, menu) != containerId) return false;
            // In a 63-slot menu, slots 27 to 62 are the player's.
            return slot >= ((List<?>) Nms.get(nms.menuSlots, menu)).size() - PLAYER_SLOTS;
        }
    }

    /** Forgets everything kept for this player. */
    public void forget(UUID player) {
        // Only what is kept here is forgotten. Handlers stay in the channel.
        concealed.remove(player);
        held.remove(player);
        particlesHidden.remove(player);
        huds.remove(player);
        OwnBars.forget(player);
        unwatch(player);
        filters.remove(player);
        // Pings still waiting for this player never run their callbacks.
        waiting.values().removeIf(w -> w.player.equals(player));
        answered.remove(player);
    }

    /**
     * The frame maps handler in this player's channel, once it is added;
     * otherwise {@code null}, with one being installed.
     */
    public Wire.Frames frames(Player player) {
        Channel channel = nms.channel(player);
        if (channel == null) return null;
        // Read off the channel thread. The handler is returned only once handlerAdded has run.
        if (channel.pipeline().get(FRAMES) instanceof FrameMaps m && m.owner() == this)
            return m.added ? m : null;
        try {
            channel.eventLoop().execute(() -> {
                var p = channel.pipeline();
                if (!ours(p.get(FRAMES)))
                    install(p, FRAMES, new FrameMaps());
            });
        } catch (RejectedExecutionException gone) { }
        // The first call returns null, and the caller asks again later.
        return null;
    }

    /** Points the item frames of map walls sent to the player at other maps. */
    private final class FrameMaps extends ChannelOutboundHandlerAdapter implements Wire.Frames,
            SharedCompression.LeavesMapsAlone {
        /** Weak, so a wall no longer used is dropped. */
        private final Map<MapWall, int[]> pointing =
                Collections.synchronizedMap(new WeakHashMap<>());
        volatile boolean added;
        private boolean warned;

        @Override public void handlerAdded(ChannelHandlerContext ctx) { added = true; }
        Pipeline owner() { return Pipeline.this; }

        @Override
        public int[] pointing(MapWall wall) { return pointing.get(wall); }

        @Override
        public void point(MapWall wall, int[] to) {
            // Kept only if some tile points away from the wall's own map.
            for (int t = 0; t < to.length; t++) if (to[t] != wall.mapId(t)) {
                // Copied, so later changes to the caller's array do not alter what is sent.
                pointing.put(wall, to.clone());
                return;
            }
            pointing.remove(wall);
        }

        /** The map a frame entity is pointed at, or -1. */
        private int mapOf(int entityId) {
            // Iterating a synchronized map needs its lock.
            synchronized (pointing) {
                for (var e : pointing.entrySet()) {
                    int t = e.getKey().tileOfEntity(entityId);
                    // The first wall that owns the entity decides.
                    if (t >= 0) return e.getValue()[t];
                }
            }
            return -1;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            Object out = msg;
            if (!pointing.isEmpty())
                try {
                    out = nms.pointFrames(msg, this::mapOf);
                } catch (RuntimeException hiccup) {
                    // On failure the packet goes out unchanged, and only the first failure per
                    // handler is logged.
                    if (!warned) log.log(Level.WARNING, "Could not point a frame sent afresh at its map", hiccup);
                    warned = true;
                }
            ctx.write(out, promise);
        }
    }

    /** Removes our handlers from these players' channels and forgets everything. */
    public void close(Collection<? extends Player> players) {
        for (Player player : players) {
            Channel channel = nms.channel(player);
            if (channel == null) continue;
            // On the channel's own thread.
            try {
                channel.eventLoop().execute(() -> {
                    var p = channel.pipeline();
                    // The hud wire is removed before the hud itself.
                    for (String name : List.of(FILTER, PONGS, FRAMES, USES, PUSHES,
                            HUD_WIRE, HUD))
                        if (ours(p.get(name))) {
                            // A hud shows everything again before it goes.
                            if (p.get(name) instanceof Hud hud) hud.show();
                            p.remove(name);
                        }
                });
            } catch (RejectedExecutionException gone) { }
        }
        // Cleared at once on the caller's thread, while removals are queued. Packets written in
        // between find nothing kept and pass unchanged through the filter.
        waiting.clear();
        filters.clear();
        mice.clear();
        pinned.clear();
        concealed.clear();
        particlesHidden.clear();
        huds.clear();
        held.clear();
    }
}
