package ai.resourcepack.ui.framework.api;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

/** A wall placed in the world: a rectangle of maps in item frames. */
public interface WallScreen {

    /** Its width, in maps. */
    int cols();

    /** Its height, in maps. */
    int rows();

    /** The way its face looks. */
    BlockFace facing();

    /** The block of its top-left map. */
    Location topLeft();

    WallContent content();

    /** Whether it has been taken down. */
    boolean removed();

    /** Takes it down: its frames go, and the viewers in range are told they left. */
    void remove();
}
