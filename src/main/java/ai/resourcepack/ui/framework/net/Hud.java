package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.api.HudParts;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This per-player handler sits in front of the HUD, and reacts to the packets sent to the player's client.
 */
final class Hud extends ChannelOutboundHandlerAdapter implements SharedCompression.LeavesMapsAlone {
    /**
     * The Boss Bar previously sent to a player.
     */
    private static final class Bar {
        Object add;
        Object progress, name, style, properties;

        Bar(Object add) {
            this.add = add;
        }
    }

    private final Pipeline owner;
    private final HudPackets packets;
    private final UUID id;
    private final Logger log;

    /**
     * Keyed by slot, and kept in insertion order so show replays the sidebars in the order they
     * were last set.
     */
    private final Map<Object, Object> sidebars = new LinkedHashMap<>();
    /**
     * Keyed by bar id, in insertion order, so show re-adds bars in the order the server first
     * added them.
     */
    private final Map<UUID, Bar> bars = new LinkedHashMap<>();

    /** Our reference to the player's {@link ChannelHandlerContext} */
    private volatile ChannelHandlerContext ctx;

    private HudParts hiding;
    private boolean warned;
    /**
     * True only while this handler writes down the pipeline, so HudWire does not decode and drop
     * those writes again.
     */
    private boolean passing;

    Hud(Pipeline owner,
            HudPackets packets,
            UUID id,
            Logger log,
            Map<Object, Object> sidebars,
            Map<UUID, Object> bars) {
        this.owner = owner;
        this.packets = packets;
        this.id = id;
        this.log = log;
        this.sidebars.putAll(sidebars);
        bars.forEach((bar, add) -> this.bars.put(bar, new Bar(add)));
    }

    /** The pipeline this handler belongs to. */
    Pipeline owner() {
        return owner;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    /** Runs a job on the player's network thread, if they are still connected. */
    void run(Runnable then) {
        ChannelHandlerContext c = ctx;
        if (c == null) return;
        try {
            c.executor().execute(then);
        } catch (RejectedExecutionException ignored) {
            // Disconnected
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        try {
            Object seen = msg;
            // Raw byte packets are decoded only to be inspected; msg itself is what gets written
            // or released.
            if (msg instanceof ByteBuf bytes) {
                Object decoded = packets.decodeRaw(ctx.channel(), bytes);
                if (decoded != null) seen = decoded;
            }
            if (watch(seen)) {
                // A dropped ByteBuf must be released here, since nothing downstream will. A packet
                // object that was not decoded has no buffer of its own to free.
                if (seen != msg) ReferenceCountUtil.release(msg);
                // The write reports success, so the sender does not treat the dropped packet as a
                // failure.
                promise.trySuccess();
                return;
            }
        } catch (RuntimeException e) {
            // Only the first failure is logged. The packet is then passed on unchanged.
            if (!warned) log.log(Level.WARNING, "Could not read a HUD packet sent to a player", e);
            warned = true;
        }
        passing = true;
        try {
            ctx.write(msg, promise);
        } finally {
            passing = false;
        }
    }

    /** Watches the server's writes and decides if they conflict with the HUD and must be dropped. */
    private boolean watch(Object msg) {
        // Read once so the whole decision uses a single hiding state.
        HudParts now = hiding;
        if (packets.isDisplay(msg)) {
            Object slot = packets.sidebarSlot(msg);
            if (slot == null) return false; // Not a sidebar slot.
            // An empty objective name clears the slot, so nothing is restored there on show.
            if (packets.objectiveOf(msg).isEmpty()) sidebars.remove(slot);
            else sidebars.put(slot, msg);
            // Display packets are recorded even while shown, so show restores the latest one and
            // not a stale one.
            return now != null && now.scoreboard();
        }
        String removed = packets.removedObjective(msg);
        if (removed != null) {
            // The server dropped a sidebar's objective - it is no longer restored on show.
            sidebars.values().removeIf(shown -> packets.objectiveOf(shown).equals(removed));
            return false;
        }
        if (packets.isBoss(msg)) {
            track(msg);
            return now != null && now.bossBars();
        }
        if (now != null && now.actionBar()) {
            String text = packets.actionBarText(msg);
            // Text that OwnBars.take claims for this player still passes; all other action bar
            // text is dropped.
            return text != null && !OwnBars.take(id, text);
        }
        return false;
    }

    /** Records Boss Bar packets so they can be repeated on show. */
    private void track(Object msg) {
        UUID bar = packets.bossOf(msg);
        HudPackets.BossKind kind = packets.kindOf(msg);
        if (kind == HudPackets.BossKind.ADD) {
            bars.put(bar, new Bar(msg));
            return;
        }
        if (kind == HudPackets.BossKind.REMOVE) {
            bars.remove(bar);
            return;
        }
        // Updates for a bar with no recorded add are ignored. Only the latest update of each kind
        // is kept.
        Bar b = bars.get(bar);
        if (b == null) return;
        switch (kind) {
            case PROGRESS -> b.progress = msg;
            case NAME -> b.name = msg;
            case STYLE -> b.style = msg;
            default -> b.properties = msg;
        }
    }

    /** Takes parts of the HUD away from the player until they are shown again. */
    void hide(HudParts parts) {
        // A second hide while hidden is ignored, so the hidden parts cannot change until show.
        if (hiding != null) return;
        // Set before the channel check, so a closed channel still ends up hidden and the next show
        // clears it.
        hiding = parts;
        ChannelHandlerContext c = ctx;
        if (c == null || !c.channel().isActive()) return;
        if (owner != null) owner.wire(c.pipeline(), this);
        // The clearing packets must get past HudWire, which would otherwise decode and drop them.
        passing = true;
        try {
            if (parts.scoreboard()) {
                for (Object slot : sidebars.keySet()) c.write(packets.clearing(slot));
            }
            if (parts.bossBars()) {
                for (UUID bar : bars.keySet()) c.write(packets.removal(bar));
            }
            if (parts.actionBar()) c.write(packets.emptyBar);
        } finally {
            passing = false;
        }
        c.flush();
    }

    /** Shows the parts of the HUD that {@link #hide} took away from the player. */
    void show() {
        // The action bar is not replayed; it is only emptied on hide.
        HudParts was = hiding;
        if (was == null) return;
        // Cleared before the channel check, so show always ends the hidden state.
        hiding = null;
        ChannelHandlerContext c = ctx;
        if (c == null || !c.channel().isActive()) return;
        passing = true;
        try {
            if (was.scoreboard()) {
                for (Object shown : sidebars.values()) c.write(shown);
            }
            if (was.bossBars()) {
                for (Bar b : bars.values()) {
                    // The add goes first; the update packets refer to the bar by id and follow it.
                    c.write(b.add);
                    for (Object update : new Object[] {b.progress, b.name, b.style, b.properties}) {
                        if (update != null) c.write(update);
                    }
                }
            }
        } finally {
            passing = false;
        }
        c.flush();
    }

    /**
     * Returns true while this handler is writing a packet down the pipeline, so that the raw
     * check lets it pass.
     */
    boolean passing() {
        return passing;
    }

    /** Asks if a packet written as raw bytes should be dropped. */
    boolean dropsRaw(Channel channel, ByteBuf buf) {
        try {
            Object decoded = packets.decodeRaw(channel, buf);
            // Undecodable bytes, or a failure while reading them, let the packet pass.
            return decoded != null && watch(decoded);
        } catch (RuntimeException e) {
            if (!warned) log.log(Level.WARNING, "Could not read a HUD packet sent to a player", e);
            warned = true;
            return false;
        }
    }
}
