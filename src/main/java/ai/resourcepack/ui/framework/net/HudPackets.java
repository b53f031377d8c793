/*
 * Looks up, through reflection on the server's internal classes, the scoreboard display,
 * objective, boss event, action bar and system chat packets the HUD watches. It builds the handles
 * that read these packets and that make the clearing, removal and restoring packets. Every handle
 * is resolved once in the constructor, which throws if any class or member is missing; only the
 * raw-protocol id table is built later. decodeRaw lets the HUD see packets that reach the pipeline
 * already encoded: it reads their id, compares it with ids learned by encoding sample packets in
 * rawFor and idOf, and decodes only matching ones. Read failures in the accessors are rethrown
 * unchecked to the caller.
 */
package ai.resourcepack.ui.framework.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;

/**
 * This class reflects the packets the HUD's interested in.
 */
final class HudPackets {
    private static final MethodHandles.Lookup L = MethodHandles.lookup();

    private final Class<?> displayPacket;
    private final MethodHandle displaySlot, displayObjective, newDisplay;

    private final Class<?> objectivePacket;
    private final MethodHandle objectiveName, objectiveMethod, scoreboardDisplay;
    /**
     * All display slot constants in declaration order; sidebars walks them, and rawFor takes the
     * first one as a sample slot.
     */
    private final Object[] slots;
    /**
     * The general sidebar plus the sixteen team-coloured sidebars, immutable after construction.
     */
    private final Set<Object> sidebarSlots;

    private final Class<?> bossPacket;
    private final MethodHandle bossId, bossOperation, operationType;
    /**
     * Maps each of the six server operation type constants to a BossKind; kindOf returns null for
     * any type not put here.
     */
    private final Map<Object, BossKind> kinds = new HashMap<>();
    private final MethodHandle newBossRemove, newBossAdd;

    private final Class<?> actionPacket;
    private final MethodHandle actionText;
    private final Class<?> chatPacket;
    private final MethodHandle chatContent, chatOverlay, componentString;
    /**
     * A prebuilt action bar packet with empty text, which the HUD writes when hiding the action
     * bar; rawFor also encodes it to learn the action bar id.
     */
    final Object emptyBar;
    private final MethodHandle newChat;

    private final Class<?> encoderClass;
    private final Field protocolInfo;
    private final MethodHandle protocolId, protocolCodec, encode, decode;
    private final Object play;

    /**
     * Id table for the last protocol info seen; it is volatile so a table built on one channel's
     * thread is visible on others, and it is rebuilt whenever the encoder holds a different
     * protocol info object.
     */
    private volatile Raw raw;

    HudPackets() throws ReflectiveOperationException {
        String game = "net.minecraft.network.protocol.game.";
        displayPacket = Reflect.cls(game + "ClientboundSetDisplayObjectivePacket");
        Class<?> slot = Reflect.cls("net.minecraft.world.scores.DisplaySlot");
        Class<?> objective = Reflect.cls("net.minecraft.world.scores.Objective");
        displaySlot =
                L.unreflect(Reflect.method(displayPacket, "getSlot"));
        displayObjective =
                L.unreflect(Reflect.method(displayPacket, "getObjectiveName"));
        // Takes a slot and an objective; clearing passes a null objective, and sidebars passes the
        // one currently shown.
        newDisplay = Reflect.constructor(
                L, displayPacket, MethodType.methodType(void.class, slot, objective));

        objectivePacket = Reflect.cls(game + "ClientboundSetObjectivePacket");
        objectiveName =
                L.unreflect(Reflect.method(objectivePacket, "getObjectiveName"));
        objectiveMethod = L.unreflect(Reflect.method(objectivePacket, "getMethod"));
        scoreboardDisplay = L.unreflect(
                Reflect.method(Reflect.cls("net.minecraft.world.scores.Scoreboard"), "getDisplayObjective", slot));
        slots = slot.getEnumConstants();
        Set<Object> sidebar = new HashSet<>();
        for (String name : List.of(
                "SIDEBAR",
                "TEAM_BLACK",
                "TEAM_DARK_BLUE",
                "TEAM_DARK_GREEN",
                "TEAM_DARK_AQUA",
                "TEAM_DARK_RED",
                "TEAM_DARK_PURPLE",
                "TEAM_GOLD",
                "TEAM_GRAY",
                "TEAM_DARK_GRAY",
                "TEAM_BLUE",
                "TEAM_GREEN",
                "TEAM_AQUA",
                "TEAM_RED",
                "TEAM_LIGHT_PURPLE",
                "TEAM_YELLOW",
                "TEAM_WHITE")) {
            // A missing constant throws here, so construction fails as a whole.
            sidebar.add(Reflect.field(slot, name).get(null));
        }
        sidebarSlots = Set.copyOf(sidebar);

        bossPacket = Reflect.cls(game + "ClientboundBossEventPacket");
        bossId = L.unreflectGetter(Reflect.field(bossPacket, "id"));
        bossOperation = L.unreflectGetter(Reflect.field(bossPacket, "operation"));
        Method type = Reflect.method(Reflect.cls(game + "ClientboundBossEventPacket$Operation"), "getType");
        // Made accessible before unreflecting, because unreflect applies the same access checks as
        // the reflected method.
        type.setAccessible(true);
        operationType = L.unreflect(type);
        Class<?> types = Reflect.cls(game + "ClientboundBossEventPacket$OperationType");
        kinds.put(constant(types, "ADD"), BossKind.ADD);
        kinds.put(constant(types, "REMOVE"), BossKind.REMOVE);
        kinds.put(constant(types, "UPDATE_PROGRESS"), BossKind.PROGRESS);
        kinds.put(constant(types, "UPDATE_NAME"), BossKind.NAME);
        kinds.put(constant(types, "UPDATE_STYLE"), BossKind.STYLE);
        kinds.put(constant(types, "UPDATE_PROPERTIES"), BossKind.PROPERTIES);
        newBossRemove =
                L.unreflect(Reflect.method(bossPacket, "createRemovePacket", UUID.class));
        newBossAdd = L.unreflect(
                Reflect.method(bossPacket, "createAddPacket", Reflect.cls("net.minecraft.world.BossEvent")));

        actionPacket = Reflect.cls(game + "ClientboundSetActionBarTextPacket");
        actionText =
                L.unreflect(Reflect.method(actionPacket, "text"));
        chatPacket = Reflect.cls(game + "ClientboundSystemChatPacket");
        chatContent =
                L.unreflect(Reflect.method(chatPacket, "content"));
        chatOverlay =
                L.unreflect(Reflect.method(chatPacket, "overlay"));
        Class<?> component = Reflect.cls("net.minecraft.network.chat.Component");
        componentString =
                L.unreflect(Reflect.method(component, "getString"));
        // Component.empty is static, so it is invoked with a null receiver.
        Object empty = Reflect.method(component, "empty").invoke(null);
        try {
            emptyBar = Reflect.constructor(L, actionPacket, MethodType.methodType(void.class, component))
                    .invoke(empty);
        } catch (Throwable t) {
            // The handle's invoke throws Throwable; wrapping it keeps the constructor's declared
            // exception type.
            throw new ReflectiveOperationException("Cannot make an empty action bar", t);
        }

        String net = "net.minecraft.network.";
        encoderClass = Reflect.cls(net + "PacketEncoder");
        protocolInfo = Reflect.field(encoderClass, "protocolInfo");
        // Read per packet in decodeRaw, which must check that the protocol is play and rebuild the
        // id table when the info object changes.
        protocolInfo.setAccessible(true);
        Class<?> info = Reflect.cls(net + "ProtocolInfo");
        protocolId = L.unreflect(Reflect.method(info, "id"));
        protocolCodec = L.unreflect(Reflect.method(info, "codec"));
        // Compared by identity with the encoder's protocol id, so only play packets are decoded.
        play = Reflect.field(Reflect.cls(net + "ConnectionProtocol"), "PLAY").get(null);
        encode = L.unreflect(
                Reflect.method(Reflect.cls(net + "codec.StreamEncoder"), "encode", Object.class, Object.class));
        decode = L.unreflect(Reflect.method(Reflect.cls(net + "codec.StreamDecoder"), "decode", Object.class));
        newChat = Reflect.constructor(
                L, chatPacket, MethodType.methodType(void.class, component, boolean.class));
    }

    /**
     * Reads a static field after making it accessible; used for the operation type enum constants.
     */
    private static Object constant(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = Reflect.field(type, name);
        f.setAccessible(true);
        return f.get(null);
    }

    // Scoreboard
    boolean isDisplay(Object msg) {
        return displayPacket.isInstance(msg);
    }

    /** The sidebar slot a display packet targets, or null for any other slot. */
    Object sidebarSlot(Object display) {
        try {
            Object slot = displaySlot.invoke(display);
            return isSidebar(slot) ? slot : null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Whether a slot is a sidebar, the team sidebars included. */
    private boolean isSidebar(Object slot) {
        return sidebarSlots.contains(slot);
    }

    String objectiveOf(Object display) {
        try {
            // A null objective name comes back as an empty string, which Hud reads as the slot
            // being cleared.
            String name = (String) displayObjective.invoke(display);
            return name == null ? "" : name;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The packet that stops showing an objective in a slot. */
    Object clearing(Object slot) {
        try {
            // A null objective builds a packet that empties the slot.
            return newDisplay.invoke(slot, (Object) null);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The objective a removal packet drops, or null if the packet is no removal. */
    String removedObjective(Object msg) {
        if (!objectivePacket.isInstance(msg)) return null;
        try {
            // Only a method value of 1 counts as a removal here; any other method returns null.
            return (int) objectiveMethod.invoke(msg) == 1
                    ? (String) objectiveName.invoke(msg)
                    : null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The display packets for the player's current sidebars. */
    Map<Object, Object> sidebars(Player player) {
        Map<Object, Object> out = new LinkedHashMap<>();
        try {
            // getHandle is looked up on the scoreboard's runtime class on each call, to reach the
            // server-side scoreboard.
            Object board = Reflect.method(player.getScoreboard().getClass(), "getHandle")
                    .invoke(player.getScoreboard());
            for (Object slot : slots) {
                if (!isSidebar(slot)) continue;
                Object shown = scoreboardDisplay.invoke(board, slot);
                // Only slots that currently show an objective get a rebuilt display packet; empty
                // slots are left out of the map.
                if (shown != null) out.put(slot, newDisplay.invoke(slot, shown));
            }
            return out;
        } catch (Throwable ignored) {
            // Any failure gives an empty map, so the caller gets no sidebars instead of an
            // exception.
            return Map.of();
        }
    }

    // Boss Bars
    boolean isBoss(Object msg) {
        return bossPacket.isInstance(msg);
    }

    UUID bossOf(Object boss) {
        try {
            return (UUID) bossId.invoke(boss);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    BossKind kindOf(Object boss) {
        try {
            // The operation is read first and its type is then mapped through kinds.
            return kinds.get(operationType.invoke(bossOperation.invoke(boss)));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** The packet that takes a Boss Bar away from a player. */
    Object removal(UUID bar) {
        try {
            return newBossRemove.invoke(bar);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Add packets for the server's Boss Bars that the player can see. */
    Map<UUID, Object> bars(Player player) {
        Map<UUID, Object> out = new LinkedHashMap<>();
        try {
            // Only keyed bars registered with Bukkit are walked; each one the player sees is
            // turned into an add packet.
            Iterator<KeyedBossBar> it = Bukkit.getBossBars();
            while (it.hasNext()) {
                KeyedBossBar bar = it.next();
                if (!bar.getPlayers().contains(player)) continue;
                Object event = Reflect.method(bar.getClass(), "getHandle").invoke(bar);
                Object add = newBossAdd.invoke(event);
                // Keyed by the UUID read back from the add packet itself, so the key matches what
                // bossOf returns for later packets about the same bar.
                out.put(bossOf(add), add);
            }
            return out;
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    // Action Bar
    /** The text a packet puts in the action bar, or null when it leaves the action bar alone. */
    String actionBarText(Object msg) {
        try {
            // Action bar packets always yield their text; system chat packets yield it only when
            // marked as an overlay, which puts them in the action bar.
            if (actionPacket.isInstance(msg)) return (String) componentString.invoke(actionText.invoke(msg));
            if (chatPacket.isInstance(msg) && (boolean) chatOverlay.invoke(msg)) {
                return (String) componentString.invoke(chatContent.invoke(msg));
            }
            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Protocol data for reading raw packet bytes to find HUD packets. */
    private record Raw(Object info, Object codec, int display, int boss, int action, int chat) {}

    /**
     * Decodes a packet the server wrote as raw bytes, if it is a HUD packet. Only HUD ids are
     * decoded, and the bytes are read without moving the real buffer.
     */
    Object decodeRaw(Channel channel, ByteBuf buf) {
        int at = buf.readerIndex();
        int end = buf.writerIndex();
        int id = 0;
        // Reads the leading VarInt id with getByte, leaving the reader index alone: seven bits per
        // byte, low bits first, at most five bytes, stopping at a byte whose high bit is clear.
        // For example, 0x81 then 0x01 gives 1 | (1 << 7) = 129. Running out of bytes returns null.
        for (int i = 0, shift = 0; i < 5; i++, shift += 7) {
            if (at >= end) return null;
            byte b = buf.getByte(at++);
            id |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        ChannelPipeline pipeline = channel.pipeline();
        Object encoder = pipeline.get("encoder");
        // Only a handler named encoder of exactly the server's encoder class is used as the source
        // of protocol info; anything else leaves the bytes unread.
        if (encoder == null || encoder.getClass() != encoderClass) return null;
        try {
            Object info = protocolInfo.get(encoder);
            if (protocolId.invoke(info) != play) return null;
            Raw r = raw;
            // Builds the id table on first use and again whenever the encoder's protocol info is a
            // different object.
            if (r == null || r.info != info) raw = r = rawFor(info);
            if (id != r.display && id != r.boss && id != r.action && id != r.chat) {
                // Most packets die here, before anything is decoded.
                return null;
            }
            // Decodes from a duplicate, which shares the bytes but has its own indices, so the
            // real buffer still moves on unread.
            ByteBuf body = buf.duplicate();
            Object packet = decode.invoke(r.codec, body);
            // Bytes left over mean the packet was not decoded whole, so it is not treated as a HUD
            // packet.
            return body.isReadable() ? null : packet;
        } catch (Throwable t) {
            // Any failure here is read as not a HUD packet.
            return null;
        }
    }

    /** Works out the ids this protocol version uses for the HUD packets, found by encoding each one. */
    private Raw rawFor(Object info) throws Throwable {
        Object codec = protocolCodec.invoke(info);
        // The sample packets only need the right type: the first slot with no objective, a random
        // bar id and empty chat text.
        Object slot = slots[0];
        Object objective = null;
        Object empty = Reflect.method(Reflect.cls("net.minecraft.network.chat.Component"), "empty")
                .invoke(null);
        return new Raw(
                info,
                codec,
                idOf(codec, newDisplay.invoke(slot, objective)),
                idOf(codec, newBossRemove.invoke(UUID.randomUUID())),
                idOf(codec, emptyBar),
                idOf(codec, newChat.invoke(empty, true)));
    }

    /** The id a packet is written down with, read straight off its first written bytes. */
    private int idOf(Object codec, Object packet) throws Throwable {
        // Encodes into a fresh heap buffer and reads the leading VarInt id the same way decodeRaw
        // does; the buffer is released even when encoding fails.
        ByteBuf out = Unpooled.buffer();
        try {
            encode.invoke(codec, out, packet);
            int id = 0;
            for (int i = 0, shift = 0; i < 5; i++, shift += 7) {
                byte b = out.readByte();
                id |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
            }
            return id;
        } finally {
            out.release();
        }
    }

    /**
     * Throws any Throwable unchecked: at a call site written as throw rethrow(t), T is inferred as
     * RuntimeException, so callers need not declare checked exceptions, and the declared return
     * value is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Hud's view of a boss packet's operation; kinds maps the server's constants onto these
     * values.
     */
    enum BossKind {
        ADD,
        REMOVE,
        PROGRESS,
        NAME,
        STYLE,
        PROPERTIES
    }
}
