package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.world.MapWall;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * Everything that writes map packets onto a player's connection, so that callers need not know
 * which host they run on.
 */
public interface Wire {

    /** One packet setting a {@code w}-by-{@code h} rectangle of palette indices in the given map. */
    Object patch(int map, int x, int y, int w, int h, byte[] pixels);

    /**
     * One patch to a player, cut from the 128-wide tile. By default it is the same packet for every
     * player and {@code player} and {@code shared} are not used.
     */
    default Object patch(Player player, int map, int x, int y, int w, int h, byte[] pixels,
        boolean shared) {
        // Cuts a fresh dense copy of the rectangle on every call.
        return patch(map, x, y, w, h, SharedCompression.rectangle(pixels, x, y, w, h));
    }

    /** One map rectangle to send, with the full tile it is cut from. */
    record MapPatch(int mapId, int x, int y, int w, int h, byte[] tile, boolean shared) {}

    /** Per-player record of what each wall's frames point at. */
    interface Frames {
        /** What the wall's frames point at for this player, or null. */
        int[] pointing(MapWall wall);
        void point(MapWall wall, int[] points);
    }

    /** One packet per rectangle for a player; by default each goes through {@link #patch(Player, int, int, int, int, int, byte[], boolean)}. */
    default List<Object> patches(Player player, List<MapPatch> rectangles) {
        List<Object> out = new ArrayList<>(rectangles.size());
        for (MapPatch p : rectangles) {
            // Builds one packet per rectangle, in order, so index i of the result belongs to
            // rectangle i.
            out.add(patch(player, p.mapId(), p.x(), p.y(), p.w(), p.h(), p.tile(), p.shared()));
        }
        return out;
    }

    /** The packet's size on the wire, or {@code -1} when it cannot be measured. */
    default long wireBytes(Object packet) {
        // -1 means the size is unknown, not that the packet is empty.
        return -1L;
    }

    /** A packet that repoints the wall from {@code src} to {@code dst}. */
    Object repoint(MapWall wall, int src, int dst);

    /** The per-player record used for repointing. */
    Frames frames(Player player);

    /**
     * Writes already built packets to one player, as one bundle when {@code together} asks for it.
     * Returns whether the write was issued; completion is reported through {@code done}.
     */
    boolean write(Player player, List<Object> packets, boolean together, Consumer<Boolean> done);
}
