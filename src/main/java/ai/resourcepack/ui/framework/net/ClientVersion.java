/*
 * Resolves a player's client protocol version, asking the ViaVersion plugin through reflection
 * when it is installed and enabled, and otherwise using the platform's answer. The plugin lookup
 * runs once, on the first call, and its result is cached in static fields that every later call
 * shares.
 */
package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.platform.Platform;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The client's protocol version: ViaVersion's per-player answer when it is available. */
public final class ClientVersion {
    private static Object via;
    private static Method playerVersion;
    /**
     * Set before the lookup runs, so a failed lookup is never retried: via stays null and every
     * call uses the platform's version.
     */
    private static boolean probed;

    private ClientVersion() {}

    /**
     * Returns the player's original client's protocol version.
     */
    public static int protocol(Player player) {
        if (!probed) {
            probed = true;
            try {
                Plugin plugin = Bukkit.getPluginManager().getPlugin("ViaVersion");
                if (plugin != null && plugin.isEnabled()) {
                    Class<?> api = Class.forName(
                            "com.viaversion.viaversion.api.Via", true, plugin.getClass().getClassLoader());
                    via = api.getMethod("getAPI").invoke(null);
                    playerVersion = Class.forName(
                                    "com.viaversion.viaversion.api.ViaAPI",
                                    true,
                                    plugin.getClass().getClassLoader())
                            .getMethod("getPlayerVersion", UUID.class);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                via = null;
            }
        }
        if (via != null) {
            try {
                int v = (int) playerVersion.invoke(via, player.getUniqueId());
                // A result of zero or below counts as unknown and falls through to the platform's
                // version.
                if (v > 0) return v;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fall back to the server's version.
            }
        }
        return Platform.protocol(player);
    }
}
