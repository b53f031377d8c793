package ai.resourcepack.ui;

import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.libs.kyori.adventure.text.Component;
import ai.resourcepack.ui.libs.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * The API for other plugins that open and close the toolkit's pages for players.
 */
public final class MCGUI {

    /** The enabled plugin, or {@code null}. */
    static volatile MCGUIPlugin instance;

    private MCGUI() {}

    private static MCGUIPlugin plugin() {
        // The field is read once, so the check and the return see the same plugin even if it is
        // disabled meanwhile.
        MCGUIPlugin p = instance;
        if (p == null) {
            throw new IllegalStateException("MC GUI is not enabled");
        }
        return p;
    }

    /**
     * Opens a page on {@code player}'s screen. A problem opening it is shown to the player
     * in red on the action bar.
     *
     * @return whether the page was opened
     * @throws IllegalStateException when the toolkit is not enabled
     */
    public static boolean open(Player player, String page) {
        Screens screens = plugin().screens();
        java.util.function.Consumer<String> tell = problem ->
                Platform.actionBar(player, Component.text(problem, NamedTextColor.RED));
        try {
            return screens.open(player, page, tell);
        } catch (IllegalStateException e) {
            tell.accept(e.getMessage());
            return false;
        }
    }

    /**
     * Closes whatever page is open on {@code player}'s screen.
     *
     * @return whether a page was closed
     * @throws IllegalStateException when the toolkit is not enabled
     */
    public static boolean close(Player player) {
        return plugin().screens().close(player);
    }

    /**
     * The page the toolkit has open on {@code player}'s screen, or {@code null} when none is.
     *
     * @throws IllegalStateException when the toolkit is not enabled
     */
    public static String page(Player player) {
        return plugin().screens().pageOf(player);
    }

    /**
     * Whether the toolkit has a page under this name.
     *
     * @throws IllegalStateException when the toolkit is not enabled
     */
    public static boolean exists(String name) {
        return plugin().pages().exists(name);
    }
}
