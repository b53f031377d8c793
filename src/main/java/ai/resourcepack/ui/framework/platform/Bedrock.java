package ai.resourcepack.ui.framework.platform;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Which players play Bedrock Edition through a bridge (Floodgate or Geyser): asked of the bridge at join,
 * remembered until they quit. Bedrock cannot load the resource pack.
 */
public final class Bedrock {
    /** The bridges asked, each as its plugin, its API class, the static getter of the API and its question. */
    private static final String[][] BRIDGES = {
            {"floodgate", "org.geysermc.floodgate.api.FloodgateApi", "getInstance", "isFloodgatePlayer"},
            {"Geyser-Spigot", "org.geysermc.geyser.api.GeyserApi", "api", "isBedrockPlayer"}};

    private static final Set<UUID> PLAYERS = ConcurrentHashMap.newKeySet();

    private Bedrock() {}

    /** Whether the player was found on Bedrock when they joined. */
    public static boolean is(Player player) { return PLAYERS.contains(player.getUniqueId()); }

    /** Asks the bridges about a player who joined (or was online at enable) and remembers the answer. */
    public static boolean joined(Player player) {
        UUID id = player.getUniqueId();
        if (!bridged(id)) return false;
        PLAYERS.add(id);
        return true;
    }

    /** Forgets a player who quit. */
    public static void left(UUID player) { PLAYERS.remove(player); }

    private static boolean bridged(UUID id) {
        for (String[] b : BRIDGES) {
            Plugin bridge = Bukkit.getPluginManager().getPlugin(b[0]);
            if (bridge == null || !bridge.isEnabled()) continue;
            try {
                Class<?> api = Class.forName(b[1], true, bridge.getClass().getClassLoader());
                if ((boolean) api.getMethod(b[3], UUID.class).invoke(api.getMethod(b[2]).invoke(null), id)) return true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException cannotTell) {
                // This bridge cannot answer; the next may.
            }
        }
        return false;
    }
}
