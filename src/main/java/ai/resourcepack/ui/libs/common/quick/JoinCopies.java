/*
 * Gives each connected player their own encoded copy of selected dialogs by rewriting the dialog
 * registry data packet on its way out. install resolves every needed server member into a Bridge
 * first, then registers a proxy new-connection listener that puts a Swap handler in front of each
 * new channel's packet_handler. put converts a player's dialog JSON into NBT tags and stores them
 * by UUID. Swap reads the connection's owner and replaces matching entries with those tags. The
 * open and failed flags, set on other threads, switch this off for all connections, and close
 * removes the listener and every handler.
 */
package ai.resourcepack.ui.libs.common.quick;

import com.google.gson.JsonParser;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Gives each player their own copy of the dialogs quick actions open.
 *
 * <p>This hooks new connections through Paper's {@code ChannelInitializeListener} and, in the
 * dialog registry data packet sent to a player, replaces entries by id with that player's copies.
 * The owner of a connection is read from its packet listener's {@code getOwner}.
 *
 * <p>{@link #install} returns null where the required classes are absent, and then only the
 * shared dialogs are used.
 */
public final class JoinCopies {

    private final Plugin plugin;
    private final Bridge bridge;
    private final Object key;
    /**
     * Player UUID to dialog id to encoded tag; put swaps in a whole new inner map, so a Swap never
     * sees a half-filled one.
     */
    private final Map<UUID, Map<String, Object>> copies = new ConcurrentHashMap<>();
    /**
     * Weak keys let closed connections drop out on their own; the set is synchronized because
     * event-loop threads add to it while close copies it.
     */
    private final Set<Channel> channels = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private final String handlerName;
    private volatile boolean open = true;
    /**
     * Set by the first failed swap on any connection, after which every connection forwards
     * packets unchanged.
     */
    private volatile boolean failed;

    private JoinCopies(Plugin plugin, Bridge bridge, Object key) {
        this.plugin = plugin;
        this.bridge = bridge;
        this.key = key;
        // A plugin named "Foo" gives "foo_quick_actions"; the same name both detects an earlier
        // attach and finds the handler to remove.
        this.handlerName = plugin.getName().toLowerCase(Locale.ROOT) + "_quick_actions";
    }

    /**
     * Hooks the new-connection event, or returns null when per-player copies are impossible on this
     * server.
     */
    public static JoinCopies install(Plugin plugin) {
        final Bridge bridge;
        try {
            // Resolving all server members before registering anything means a missing one returns
            // null with nothing hooked.
            bridge = Bridge.read();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            plugin.getLogger().fine("Per-player quick actions unavailable: " + e);
            return null;
        }
        try {
            final Class<?> keyClass = Class.forName(String.join(".", "net", "kyori", "adventure", "key", "Key"));
            // Namespace is the lower-cased plugin name with characters outside a-z, 0-9, '_', '.',
            // '-' turned into '_', so "My Plugin" gives "my_plugin"; close removes the listener
            // with this same key.
            final Object key = keyClass.getMethod("key", String.class, String.class)
                    .invoke(null, plugin.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"), "quick_actions");
            final JoinCopies copies = new JoinCopies(plugin, bridge, key);
            final Class<?> listener = Class.forName("io.papermc.paper.network.ChannelInitializeListener");
            // Only afterInitChannel with a single Channel argument attaches; hashCode, equals and
            // toString use identity so the holder can store and compare the proxy, and any other
            // call returns null.
            final InvocationHandler call = (self, method, args) -> {
                if (method.getName().equals("afterInitChannel") && args != null && args.length == 1
                        && args[0] instanceof Channel channel) {
                    copies.attach(channel);
                    return null;
                }
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(self);
                    case "equals" -> self == args[0];
                    case "toString" -> plugin.getName() + " quick actions";
                    default -> null;
                };
            };
            final Object proxy = Proxy.newProxyInstance(JoinCopies.class.getClassLoader(), new Class<?>[]{listener}, call);
            // If registration throws, the new JoinCopies is dropped and null is returned, so
            // nothing is left attached.
            Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder")
                    .getMethod("addListener", keyClass, listener).invoke(null, key, proxy);
            return copies;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            plugin.getLogger().fine("Per-player quick actions unavailable: " + e);
            return null;
        }
    }

    /**
     * Remembers the dialogs {@code player} is sent from now on.
     *
     * @return dialog id to failure message, for every dialog that could not be converted; those
     * dialogs stay shared
     */
    public Map<String, String> put(UUID player, Map<String, String> dialogs) {
        final Map<String, Object> tags = new ConcurrentHashMap<>();
        final Map<String, String> refused = new LinkedHashMap<>();
        for (Map.Entry<String, String> dialog : dialogs.entrySet()) {
            try {
                // Parses the JSON with the dialog codec and re-encodes it as NBT; invalid JSON or
                // a codec error throws here.
                tags.put(dialog.getKey(), bridge.toTag(dialog.getValue()));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Reflective calls wrap the codec's exception, so the cause's message is reported;
                // a null message is stored as "null".
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                refused.put(dialog.getKey(), String.valueOf(cause.getMessage()));
            }
        }
        // When no dialog converted, the player's entry is dropped and they get only the shared
        // dialogs.
        if (tags.isEmpty()) {
            copies.remove(player);
        } else {
            copies.put(player, tags);
        }
        return refused;
    }

    /** Forgets a player's copies. */
    public void forget(UUID player) {
        copies.remove(player);
    }

    /** Stop intercepting: remove the registration and detach from every open connection. */
    public void close() {
        // Cleared first so attach and Swap stop acting while the listener and handlers are taken
        // away.
        this.open = false;
        copies.clear();
        try {
            final Class<?> keyClass = Class.forName(String.join(".", "net", "kyori", "adventure", "key", "Key"));
            Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder")
                    .getMethod("removeListener", keyClass).invoke(null, key);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // removing the listener is best-effort
        }
        final List<Channel> held;
        // Iterating a synchronized set requires holding its lock, so a copy is taken and the set
        // emptied under it.
        synchronized (channels) {
            held = new ArrayList<>(channels);
            channels.clear();
        }
        for (Channel channel : held) {
            // Pipeline changes are run on the channel's own event loop, and the handler is checked
            // again there in case the connection already lost it.
            channel.eventLoop().execute(() -> {
                if (channel.pipeline().get(handlerName) != null) {
                    channel.pipeline().remove(handlerName);
                }
            });
        }
    }

    private void attach(Channel channel) {
        if (!open) {
            return;
        }
        final ChannelPipeline pipeline = channel.pipeline();
        // Only hook connections with a packet handler, and only once.
        if (pipeline.get(Bridge.PACKET_HANDLER) == null || pipeline.get(handlerName) != null) {
            return;
        }
        // Placed directly before packet_handler, the name owner later uses to reach the connection
        // object.
        pipeline.addBefore(Bridge.PACKET_HANDLER, handlerName, new Swap());
        // Tracked only so close can find and detach this handler.
        channels.add(channel);
    }

    private final class Swap extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            // Cheap checks come first: feature still open, no earlier failure, the message is a
            // registry data packet, and at least one player has copies.
            if (open && !failed && bridge.packet.isInstance(msg) && !copies.isEmpty()) {
                try {
                    msg = swap(ctx, msg);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    failed = true;
                    // The original message still goes on, so the player receives the shared
                    // dialogs instead.
                    plugin.getLogger().log(Level.WARNING, "Could not give players their own quick-action dialogs; "
                            + "the Quick Actions key opens the shared copy from now on", e);
                }
            }
            super.write(ctx, msg, promise);
        }
    }

    /**
     * Replaces, by id, the dialogs {@code ctx}'s player owns in the dialog registry packet. Other
     * registries pass through untouched.
     */
    private Object swap(ChannelHandlerContext ctx, Object packet) throws ReflectiveOperationException {
        final Object registry = bridge.registry.invoke(packet);
        // Other registries are matched by the text of the registry key's string form and passed
        // through untouched.
        if (registry == null || !registry.toString().endsWith(" / minecraft:dialog]")) {
            return packet;
        }
        final UUID player = owner(ctx);
        // A connection with no known owner, or an owner with no copies, keeps the original packet.
        final Map<String, Object> mine = player == null ? null : copies.get(player);
        if (mine == null || mine.isEmpty()) {
            return packet;
        }
        final List<?> entries = (List<?>) bridge.entries.invoke(packet);
        final List<Object> out = new ArrayList<>(entries.size());
        boolean any = false;
        // Entry order is kept; an entry whose id, as a string, is in the player's map is rebuilt
        // with their tag, and all others are reused as they are.
        for (Object entry : entries) {
            final Object id = bridge.entryId.invoke(entry);
            final Object tag = mine.get(String.valueOf(id));
            if (tag == null) {
                out.add(entry);
            } else {
                // Same id, with the player's tag as the entry's data.
                out.add(bridge.newEntry.newInstance(id, Optional.of(tag)));
                any = true;
            }
        }
        // A new packet is built only when at least one entry was replaced.
        return any ? bridge.newPacket.newInstance(registry, out) : packet;
    }

    private UUID owner(ChannelHandlerContext ctx) throws ReflectiveOperationException {
        // The handler registered as packet_handler is the connection, whose packet listener knows
        // the player.
        final Object connection = ctx.pipeline().get(Bridge.PACKET_HANDLER);
        final Object listener = connection == null
                ? null
                : connection.getClass().getMethod("getPacketListener").invoke(connection);
        if (listener == null) {
            return null;
        }
        final Method getOwner;
        try {
            // Looked up on the listener's runtime class, since only some listener types have an
            // owner.
            getOwner = listener.getClass().getMethod("getOwner");
        } catch (NoSuchMethodException e) {
            return null; // no owner known for this listener: the player gets the shared dialogs
        }
        final Object profile = getOwner.invoke(listener);
        if (profile == null) {
            return null;
        }
        Method id;
        // Accepts a profile with either an id() accessor or a getId() getter.
        try {
            id = profile.getClass().getMethod("id");
        } catch (NoSuchMethodException e) {
            id = profile.getClass().getMethod("getId");
        }
        // Anything other than a UUID counts as no owner.
        return id.invoke(profile) instanceof UUID uuid ? uuid : null;
    }

    /**
     * The server classes, methods and codecs used here, all resolved at install so that a missing
     * one disables the feature up front.
     */
    private record Bridge(
            Class<?> packet,
            Method registry,
            Method entries,
            Constructor<?> newPacket,
            Method entryId,
            Constructor<?> newEntry,
            Object codec,
            Object jsonOps,
            Object nbtOps,
            Method parse,
            Method encode,
            Method orThrow) {

        static final String PACKET_HANDLER = "packet_handler";

        static Bridge read() throws ReflectiveOperationException {
            final Class<?> packet = Class.forName("net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket");
            final Class<?> entry = Class.forName("net.minecraft.core.RegistrySynchronization$PackedRegistryEntry");
            final Class<?> dynamicOps = Class.forName("com.mojang.serialization.DynamicOps");
            final Class<?> provider = Class.forName("net.minecraft.core.HolderLookup$Provider");
            // Registry-aware ops over the server's registries, so the dialog codec can resolve references.
            final Object registries = Class.forName(Bukkit.getServer().getClass().getPackageName() + ".CraftRegistry")
                    .getMethod("getMinecraftRegistry").invoke(null);
            // Wrapping the plain JSON and NBT ops with the server registries lets the dialog codec
            // resolve references in both directions.
            final Method create = Class.forName("net.minecraft.resources.RegistryOps")
                    .getMethod("create", dynamicOps, provider);
            final Object jsonOps = create.invoke(null, Class.forName("com.mojang.serialization.JsonOps").getField("INSTANCE").get(null), registries);
            final Object nbtOps = create.invoke(null, Class.forName("net.minecraft.nbt.NbtOps").getField("INSTANCE").get(null), registries);
            final Class<?> codecClass = Class.forName("com.mojang.serialization.Codec");
            final Object codec = Class.forName("net.minecraft.server.dialog.Dialog").getField("DIRECT_CODEC").get(null);
            // The first public constructors are called as (registry, entry list) for the packet
            // and (id, Optional data) for the entry.
            return new Bridge(
                    packet,
                    packet.getMethod("registry"),
                    packet.getMethod("entries"),
                    packet.getConstructors()[0],
                    entry.getMethod("id"),
                    entry.getConstructors()[0],
                    codec,
                    jsonOps,
                    nbtOps,
                    codecClass.getMethod("parse", dynamicOps, Object.class),
                    codecClass.getMethod("encodeStart", dynamicOps, Object.class),
                    Class.forName("com.mojang.serialization.DataResult").getMethod("getOrThrow"));
        }

        Object toTag(String json) throws ReflectiveOperationException {
            // JSON to Dialog via parse and getOrThrow, then Dialog to NBT via encodeStart and
            // getOrThrow; an error in either step throws from getOrThrow.
            final Object dialog = orThrow.invoke(parse.invoke(codec, jsonOps, JsonParser.parseString(json)));
            return orThrow.invoke(encode.invoke(codec, nbtOps, dialog));
        }
    }
}
