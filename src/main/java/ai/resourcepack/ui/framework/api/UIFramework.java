package ai.resourcepack.ui.framework.api;

import java.util.concurrent.Executor;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** The engine, as content code sees it: canvases, walls and views. */
public interface UIFramework {

    /** A canvas of cols by rows maps (1 to 1024 maps). */
    Canvas canvas(int cols, int rows);

    /** Places a wall of cols by rows maps, its top-left map at {@code topLeft}, its face looking {@code facing}. */
    WallScreen placeWall(Location topLeft, BlockFace facing, int cols, int rows, WallContent content);

    /**
     * Opens a view over the player's screen.
     *
     * @throws IllegalStateException when the player cannot have one, with a message for the player
     */
    View openView(Player player, ViewContent content, ViewOptions options);

    /** The player's open view, or null. */
    View viewOf(Player player);

    /** Whether the player has the resource pack loaded. */
    boolean hasPack(Player player);

    /** The map bytes sent so far. */
    long bytesSent();

    /** Runs work on the server thread. */
    Executor serverThread();

    /**
     * The running engine.
     *
     * @throws IllegalStateException when it is not enabled
     */
    static UIFramework get() {
        UIFramework f = Holder.framework;
        if (f == null) throw new IllegalStateException("MC GUI is not enabled");
        return f;
    }

    /** Holds the running engine for {@link #get()}. */
    final class Holder {
        private static volatile UIFramework framework;

        private Holder() {}

        /** Set when the engine is enabled, null when it is disabled. */
        public static void set(UIFramework f) { framework = f; }
    }
}
