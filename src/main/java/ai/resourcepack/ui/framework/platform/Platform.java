package ai.resourcepack.ui.framework.platform;

import ai.resourcepack.ui.framework.net.OwnBars;
import ai.resourcepack.ui.framework.net.Reflect;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.TextComponent;
import ai.resourcepack.ui.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import net.md_5.bungee.api.ChatMessageType;
import org.bukkit.Bukkit;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.util.RayTraceResult;

/**
 * What differs between Paper and Spigot: the tick counter, a player's protocol and profile, and text. Text is
 * the relocated Adventure's: it reaches the server's own Adventure as JSON where the server has one (Paper),
 * else it goes as plain text, an action bar through Spigot's chat components.
 */
public final class Platform {

    private Platform() {}

    /** The server's tick counter; on Folia the one {@link Threads} counts. */
    public static int tick() {
        int counted = Threads.counted();
        return counted >= 0 ? counted : Ticks.SERVER.getAsInt();
    }

    /** The player's protocol version: Paper's answer, else the server's own. */
    public static int protocol(Player player) {
        try {
            return (int) call(player.getClass().getMethod("getProtocolVersion"), player);
        } catch (NoSuchMethodException spigot) {
            try {
                return (int) call(Reflect.method(Reflect.cls("net.minecraft.SharedConstants"), "getProtocolVersion"), null);
            } catch (ReflectiveOperationException unknown) {
                return 0;
            }
        }
    }

    /** The face of the block the player looks at within maxDistance, or null. */
    public static BlockFace targetFace(Player player, int maxDistance) {
        RayTraceResult hit = player.rayTraceBlocks(maxDistance);
        return hit == null ? null : hit.getHitBlockFace();
    }

    public static void send(CommandSender to, Component message) {
        if (!Adventure.deliver(to, false, message)) to.sendMessage(plain(message));
    }

    /** Shows the message on the player's action bar, announced as the engine's own so a hidden HUD lets it by. */
    public static void actionBar(Player player, Component message) {
        String text = plain(message);
        OwnBars.expect(player.getUniqueId(), text);
        if (!Adventure.deliver(player, true, message))
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new net.md_5.bungee.api.chat.TextComponent(text));
    }

    /** The player's profile (Paper's own kind on Paper). */
    public static PlayerProfile profile(Player player) {
        try {
            return (PlayerProfile) call(player.getClass().getMethod("getPlayerProfile"), player);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's display name as plain text. */
    public static String displayName(Player player) { return unformatted(player.getDisplayName()); }

    /** The server's message of the day as plain text. */
    public static String motd() { return unformatted(Bukkit.getMotd()); }

    /** The text of a component and its children, as the game's own plain string of it reads. */
    static String plain(Component c) {
        StringBuilder out = new StringBuilder();
        plain(c, out);
        return out.toString();
    }

    private static void plain(Component c, StringBuilder out) {
        if (c instanceof TextComponent t) out.append(t.content());
        for (Component child : c.children()) plain(child, out);
    }

    /** Text without its § formatting codes. */
    private static String unformatted(String legacy) { return legacy.replaceAll("§.", ""); }

    private static Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's tick counter: Paper's, or the one CraftBukkit keeps in the server class. Found once. */
    private static final class Ticks {
        static final IntSupplier SERVER = find();

        private static IntSupplier find() {
            try {
                Method paper = Bukkit.class.getMethod("getCurrentTick");
                return () -> (int) call(paper, null);
            } catch (NoSuchMethodException spigot) {
                try {
                    Field current = Reflect.field(Reflect.cls("net.minecraft.server.MinecraftServer"), "currentTick");
                    return () -> {
                        try {
                            return current.getInt(null);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    };
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("This server keeps no tick counter MC GUI can read", e);
                }
            }
        }
    }

    /** The server's own Adventure, found once by reflection; absent on Spigot. */
    private static final class Adventure {
        static final Object SERIALIZER;
        static final Method DESERIALIZE, MESSAGE, ACTION_BAR;
        static final Class<?> AUDIENCE;

        static {
            Object serializer = null;
            Method deserialize = null, message = null, actionBar = null;
            Class<?> audience = null;
            try {
                Class<?> component = Class.forName("net.kyori.adventure.text.Component");
                Class<?> gson = Class.forName("net.kyori.adventure.text.serializer.gson.GsonComponentSerializer");
                audience = Class.forName("net.kyori.adventure.audience.Audience");
                serializer = gson.getMethod("gson").invoke(null);
                deserialize = gson.getMethod("deserialize", Object.class);
                message = audience.getMethod("sendMessage", component);
                actionBar = audience.getMethod("sendActionBar", component);
            } catch (ReflectiveOperationException | LinkageError absent) {
                audience = null;
            }
            SERIALIZER = serializer;
            DESERIALIZE = deserialize;
            MESSAGE = message;
            ACTION_BAR = actionBar;
            AUDIENCE = audience;
        }

        /** Sends the message through the server's Adventure; false when there is none for this receiver. */
        static boolean deliver(CommandSender to, boolean actionBar, Component message) {
            if (AUDIENCE == null || !AUDIENCE.isInstance(to)) return false;
            Object own = call(DESERIALIZE, SERIALIZER, GsonComponentSerializer.gson().serialize(message));
            call(actionBar ? ACTION_BAR : MESSAGE, to, own);
            return true;
        }
    }
}
