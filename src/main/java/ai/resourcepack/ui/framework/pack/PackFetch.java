package ai.resourcepack.ui.framework.pack;

import org.bukkit.Bukkit;

/** The User-Agent that pack downloads send. */
final class PackFetch {

    private PackFetch() {
    }

    /** Names the game version the server runs. */
    static final String USER_AGENT = "Minecraft Java/" + minecraftVersion() + " MCGUI";

    private static String minecraftVersion() {
        try {
            // The part before the first dash is kept: "1.21.11-R0.1-SNAPSHOT" becomes "1.21.11".
            String v = Bukkit.getBukkitVersion(); // "1.21.11-R0.1-SNAPSHOT"
            int dash = v.indexOf('-');
            return dash > 0 ? v.substring(0, dash) : v;
        } catch (RuntimeException | LinkageError e) {
            return "unknown";
        }
    }
}
