package ai.resourcepack.ui.framework.world;

import ai.resourcepack.ui.framework.net.Nms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * A wall of map-filled item frames standing in the world, the screen of a
 * 3D overlay. The frame of tile {@code index} holds map
 * {@code firstMapId + index}; the frames exist only for the players the
 * screen is shown to.
 */
public final class MapWall {

    /** The faces a screen may have. */
    public static final Set<BlockFace> HORIZONTAL =
            Set.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST);

    public final World world;
    /** The block of tile (0, 0), the first of the top row. */
    public final int anchorX, anchorY, anchorZ;
    public final BlockFace facing;
    public final int cols, rows;
    public final int firstMapId;
    /** {@code blocks()}' unit horizontal step: anchor + (c * rightX, -r, c * rightZ). */
    public final int rightX, rightZ;

    private final double centreX, centreY, centreZ;
    private final int[] ownMaps;

    /**
     * The server this wall's entities are sent through, kept by
     * {@link #spawnFor} or {@link #share}.
     */
    private Nms nms;
    private Player owner;

    private Stack ownerStack;
    private boolean shownToOwner;

    private final List<Player> shown = new ArrayList<>();
    private final Set<Player> shownSet = Collections.newSetFromMap(new IdentityHashMap<>());
    /** One frame entity per tile. */
    private volatile int[] entityIds = new int[0];
    private volatile Map<Integer, Integer> tileOf = Map.of();

    /** The tiles whose frames are shown. Null is all of them. */
    private volatile boolean[] sent;
    /**
     * Tiles the owner has been shown the frame of, so that {@link #showTo}
     * skips those already standing.
     */
    private boolean[] framed;

    private volatile int sendsVersion;

    /**
     * The entity id of the frame holding the signature map: allocated by
     * {@link #showSignature}, {@code -1} until then.
     */
    private int signatureFrame = -1;

    /** The most packets sent in one bundle. */
    private static final int BUNDLE_MAX = 4000;

    /** How far an item frame's face stands off the block it hangs on. */
    static final double FRAME_THICKNESS = 1.0 / 16;

    public MapWall(World world, int anchorX, int anchorY, int anchorZ, BlockFace facing, int cols, int rows,
            int firstMapId) {
        if (!HORIZONTAL.contains(facing)) {
            throw new IllegalArgumentException("A screen faces north, south, east or west");
        }
        this.world = world;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.facing = facing;
        this.cols = cols;
        this.rows = rows;
        this.firstMapId = firstMapId;
        // Columns run to the viewer's right as seen from in front of the face. Facing NORTH (modZ
        // -1) gives rightX -1, rightZ 0, so columns run towards -x; facing EAST (modX 1) gives
        // rightZ -1.
        rightX = facing.getModZ();
        rightZ = -facing.getModX();
        // Centred across the columns, and on the frames' face along the facing axis.
        double lateral = rightX + rightZ > 0 ? cols / 2.0 : 1.0 - cols / 2.0;
        // A frame hangs on the block side opposite its facing. A SOUTH frame's face lies 1/16 past
        // the block's low z, and a NORTH frame's face lies 1/16 short of its high z.
        double n = facing.getModX() + facing.getModZ() > 0 ? FRAME_THICKNESS : 1.0 - FRAME_THICKNESS;
        centreX = facing.getModX() != 0 ? anchorX + n : anchorX + lateral;
        // Rows run downward from the anchor, so the top edge is anchorY + 1. With rows 2 the
        // centre is anchorY.
        centreY = anchorY + 1 - rows / 2.0;
        centreZ = facing.getModX() != 0 ? anchorZ + lateral : anchorZ + n;
        ownMaps = new int[cols * rows];
        for (int t = 0; t < ownMaps.length; t++) {
            ownMaps[t] = mapId(t);
        }
    }

    /** The number of tiles. */
    public int tiles() {
        return cols * rows;
    }

    /** The map id of tile {@code tile}. */
    public int mapId(int tile) {
        return firstMapId + tile;
    }

    /** The map ids of every tile, in tile order. */
    public int[] ownMaps() {
        // This is the same array on every call, so a caller's writes show up in it.
        return ownMaps;
    }

    /** The buffers behind the wall's tiles; may be null. */
    public MapPool pool() {
        return pool;
    }
    volatile MapPool pool;

    /** The entity id of tile {@code t} (row-major), or {@code -1} before the wall stands. */
    public int entityId(int tile) {
        int[] ids = entityIds;
        return tile < ids.length ? ids[tile] : -1;
    }

    /**
     * The tile whose frame is entity {@code entityId}, or {@code -1} for any
     * other entity. Frames are per-player entities, so a click is reported by
     * id.
     */
    public int tileOfEntity(int entityId) {
        Integer t = tileOf.get(entityId);
        return t == null ? -1 : t;
    }

    /** The block of tile {@code (c, r)}. */
    public int[] tileBlock(int c, int r) {
        return new int[] {anchorX + rightX * c, anchorY - r, anchorZ + rightZ * c};
    }

    /** Every block of the wall, row by row. */
    public List<int[]> blocks() {
        List<int[]> out = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                out.add(tileBlock(c, r));
            }
        }
        return out;
    }

    /** The middle of the screen's face. */
    public Location centre() {
        return new Location(world, centreX, centreY, centreZ);
    }

    /** {@code centre()}'s distance from a point, without the allocation. */
    public double distanceSquared(double x, double y, double z) {
        double dx = x - centreX, dy = y - centreY, dz = z - centreZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Half the screen's diagonal, in blocks. */
    public double radius() {
        // For example, 4 columns by 3 rows gives hypot 5, so the radius is 2.5.
        return Math.hypot(cols, rows) / 2.0;
    }

    /** The world point of screen pixel {@code (px, py)}, 128 pixels to a block. */
    public Vector pointAt(double px, double py) {
        return new Vector(centreX + rightX * (px / 128.0 - cols / 2.0),
                centreY + rows / 2.0 - py / 128.0,
                centreZ + rightZ * (px / 128.0 - cols / 2.0));
    }

    /**
     * Where a ray meets this screen's face: {@code {px, py, distance}}, or
     * {@code null} when it misses the screen, comes from behind, or meets it
     * beyond {@code maxDistance}.
     */
    public double[] pixelAlong(Vector eye, Vector dir, double maxDistance) {
        double nx = facing.getModX(), nz = facing.getModZ();
        double denom = dir.getX() * nx + dir.getZ() * nz;
        // The ray must travel against the face normal, towards the front of the face. A zero or
        // positive dot product means it runs parallel or comes from behind.
        if (denom >= -1e-6) return null; // parallel or arriving from the back
        // t is measured in lengths of dir, so it is in blocks only when dir is a unit vector.
        double t = ((centreX - eye.getX()) * nx + (centreZ - eye.getZ()) * nz) / denom;
        if (t < 0 || t > maxDistance) return null;
        double hx = eye.getX() + dir.getX() * t;
        double hy = eye.getY() + dir.getY() * t;
        double hz = eye.getZ() + dir.getZ() * t;
        double lateral = (hx - centreX) * rightX + (hz - centreZ) * rightZ;
        // Pixels count from the left edge. On a 4-column wall, a hit 1 block left of centre has
        // lateral -1, which gives px (-1 + 2) * 128 = 128.
        double px = (lateral + cols / 2.0) * 128;
        double py = (centreY + rows / 2.0 - hy) * 128;
        // The ranges are half-open, so px is in [0, cols * 128) and py is in [0, rows * 128).
        if (px < 0 || py < 0 || px >= cols * 128 || py >= rows * 128) return null;
        return new double[] {px, py, t};
    }

    /** One block where an owner's frames all stand, and the way they face. */
    public record Stack(int x, int y, int z, BlockFace face) {

        /** The block a camera stands in, facing up in its lower half and down in its upper. */
        public static Stack at(Location cam) {
            // Flooring rather than truncating keeps negative heights in the right block: y -0.3
            // becomes block -1.
            double y = Math.floor(cam.getY());
            return new Stack(cam.getBlockX(), (int) y, cam.getBlockZ(),
                    cam.getY() - y < 0.5 ? BlockFace.UP : BlockFace.DOWN);
        }
        int[] block() { return new int[] {x, y, z}; }
    }

    /**
     * Takes the wall down and gives it fresh frame ids for {@code viewer}
     * alone, all standing at {@code stack} unless it is null.
     */
    public void spawnFor(Nms nms, Player viewer, Stack stack) {
        despawn();
        this.nms = nms;
        owner = viewer;
        ownerStack = stack;
        newIds(nms);
    }

    private void newIds(Nms nms) {
        int[] ids = new int[tiles()];
        Map<Integer, Integer> tiles = new HashMap<>();
        for (int t = 0; t < ids.length; t++) {
            ids[t] = nms.nextEntityId(world);
            tiles.put(ids[t], t);
        }
        // The copy is immutable, so readers on other threads see a complete map through the
        // volatile field.
        tileOf = Map.copyOf(tiles);
        // Published last, after tileOf.
        entityIds = ids;
    }

    /**
     * Takes the wall down and gives it fresh frame ids, to be shown by
     * {@link #showFrames} to the players near it.
     */
    public void share(Nms nms) {
        despawn();
        this.nms = nms;
        newIds(nms);
    }

    /** Whether {@code player} has been shown the frames. */
    public boolean shownTo(Player player) {
        return shownSet.contains(player);
    }
    /**
     * The players shown the frames. Live: this is the list {@link #despawn}
     * removes them from.
     */
    public List<Player> shown() {
        return shown;
    }

    /**
     * Spawns the frames for {@code player}, once, and puts them on the
     * shown list.
     */
    public void showFrames(Player player) {
        // An owned wall is shown through showTo and frameOnly instead.
        if (nms == null || owner != null)
            throw new IllegalStateException("Only a placed wall shows its frames to the players near it");
        // Membership is by identity, so a second call for the same player sends nothing.
        if (!shownSet.add(player)) return;
        shown.add(player);
        final int[] ids = entityIds;
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        final List<Object> out = new ArrayList<>();
        for (int t = 0; t < ids.length; t++) {
            // Tiles are row-major: tile t sits in column t % cols and row t / cols.
            int[] b = tileBlock(t % cols, t / cols);
            out.addAll(nms.frameAppears(ids[t],
                new java.util.UUID(random.nextLong(), random.nextLong()),
                b[0], b[1], b[2], facing, mapId(t)));
        }
        // Packets go out in bundles of at most BUNDLE_MAX.
        for (int i = 0; i < out.size(); i += BUNDLE_MAX) {
            nms.send(player, nms.bundle(out.subList(i, Math.min(out.size(), i + BUNDLE_MAX))));
        }
    }

    /** Removes the frames from one player, if they were shown them. */
    public void hideFrames(Player player) {
        if (!shownSet.remove(player) || !shown.remove(player)) return;
        if (player.isOnline()) {
            nms.send(player, nms.removeEntities(entityIds));
        }
    }

    /** Drops {@code player} from the shown list without sending anything. */
    public void forget(Player player) {
        if (shownSet.remove(player)) {
            shown.remove(player);
        }
    }

    /** Shows the owner the frames not yet shown; true if any was. */
    public boolean showTo(Player viewer) {
        return showTo(viewer, List.of());
    }

    /** Counts the changes {@link #sendOnly} made to the shown tiles. */
    public int sendsVersion() {
        return sendsVersion;
    }
    /** Whether tile {@code t}'s frame is shown. */
    public boolean sends(int t) {
        boolean[] s = sent;
        // With sent set, tiles past its end are not shown.
        return s == null || t < s.length && s[t];
    }

    /**
     * Shows the owner the frames not yet shown, sent after {@code preamble}
     * in the same bundle; true if any frame was new.
     */
    public boolean showTo(Player viewer, List<Object> preamble) {
        if (nms == null || viewer != owner) {
            throw new IllegalStateException("Only a view's own viewer is shown its frames");
        }
        int[] ids = entityIds;
        // A new id array, after despawn or a respawn, starts with nothing framed.
        if (framed == null || framed.length != ids.length) {
            framed = new boolean[ids.length];
        }
        BlockFace face = ownerStack == null ? facing : ownerStack.face();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        List<Object> out = new ArrayList<>(preamble);
        boolean any = false;
        for (int t = 0; t < ids.length; t++) {
            // Frames already standing, and tiles left out by sendOnly, are skipped.
            if (framed[t] || !sends(t)) continue;
            framed[t] = true;
            any = true;
            // With a stack, every frame stands on its block; else on its own tile's.
            int[] b = ownerStack == null ? tileBlock(t % cols, t / cols) : ownerStack.block();
            out.addAll(nms.frameAppears(ids[t],
                new java.util.UUID(random.nextLong(), random.nextLong()),
                b[0], b[1], b[2], face, mapId(t)));
            // The check runs after each tile's packets are added, so a bundle can hold one tile's
            // packets, plus the preamble, beyond BUNDLE_MAX.
            if (out.size() >= BUNDLE_MAX) {
                nms.send(viewer, nms.bundle(out));
                out = new ArrayList<>();
            }
        }
        if (!out.isEmpty()) nms.send(viewer, nms.bundle(out));
        // This tells despawn that the owner has entities to remove.
        shownToOwner = true;
        return any;
    }

    /** Whether the owner has been shown the frame of every shown tile. */
    public boolean allShown() {
        final int[] ids = entityIds;
        for (int t = 0; t < ids.length; t++) {
            if (sends(t) && (framed == null || !framed[t])) {
                return false;
            }
        }
        return true;
    }
    /**
     * Shows the owner exactly the given tiles' frames, removing the others.
     * @param tiles
     * The tiles to show; those past its end are removed.
     */
    public void frameOnly(Player viewer, boolean[] tiles) {
        if (nms == null || viewer != owner)
            throw new IllegalStateException("Only a view's own viewer is shown its frames");
        final int[] ids = entityIds;
        if (framed == null || framed.length != ids.length)
            framed = new boolean[ids.length];
        final BlockFace face = ownerStack == null ? facing : ownerStack.face();
        final ThreadLocalRandom r = ThreadLocalRandom.current();
        final List<Object> out = new ArrayList<>();
        final int[] gone = new int[ids.length];
        int g = 0;
        for (int t = 0; t < ids.length; t++) {
            // A tile past the end of tiles counts as not wanted, so its frame is removed.
            boolean want = t < tiles.length && tiles[t];
            if (want == framed[t]) continue;
            framed[t] = want;
            if (!want) gone[g++] = ids[t];
            else {
                int[] b = ownerStack == null ? tileBlock(t % cols, t / cols) : ownerStack.block();
                out.addAll(nms.frameAppears(ids[t],
                    new java.util.UUID(r.nextLong(), r.nextLong()), b[0], b[1], b[2], face, mapId(t)));
            }
        }
        // Removals go at index 0, so they lead the first bundle, ahead of any spawns.
        if (g > 0) out.add(0, nms.removeEntities(java.util.Arrays.copyOf(gone, g)));
        // If nothing changed, nothing is sent and shownToOwner keeps its value.
        if (out.isEmpty()) return;
        for (int i = 0; i < out.size(); i += BUNDLE_MAX) {
            nms.send(viewer, nms.bundle(out.subList(i, Math.min(out.size(), i + BUNDLE_MAX))));
        }
        shownToOwner = true;
    }

    /**
     * Adds {@code tiles} to those whose frames are shown; until the first
     * call, all are.
     */
    public void sendOnly(boolean[] tiles) {
        boolean[] was = sent;
        // The new set is the union with the old one, as long as the longer of the two. Example:
        // {T, F} with {F, T, T} gives {T, T, T}. The first call clones, so later writes to the
        // caller's array do not change it.
        boolean[] now = was == null ? tiles.clone() : Arrays.copyOf(tiles, Math.max(tiles.length, was.length));
        if (was != null) {
            for (int t = 0; t < was.length; t++) now[t] |= was[t];
        }
        // The version moves only on a real change, so a caller can compare it to tell whether the
        // shown tiles changed.
        if (was != null && java.util.Arrays.equals(was, now)) return;
        sent = now;
        sendsVersion++;
    }

    /** The map id after the last tile's, holding the overlay's name. */
    public int signatureMapId() {
        // This follows the tile ids. A 3 x 2 wall from map 100 uses 100..105 for its tiles and 106
        // for the signature.
        return mapId(tiles());
    }

    /** Shows the owner the frame holding the overlay's name, on the stack's block. */
    public void showSignature(Player viewer) {
        if (nms == null || viewer != owner || ownerStack == null) {
            throw new IllegalStateException("Only an overlay's own viewer is shown its signature");
        }
        // The signature entity id is allocated once and reused by later calls until despawn.
        if (signatureFrame < 0) signatureFrame = nms.nextEntityId(world);
        final java.util.concurrent.ThreadLocalRandom r =
                java.util.concurrent.ThreadLocalRandom.current();
        nms.send(viewer, nms.bundle(nms.frameAppears(signatureFrame,
            new java.util.UUID(r.nextLong(), r.nextLong()),
            ownerStack.x(), ownerStack.y(), ownerStack.z(), ownerStack.face(),
            signatureMapId())));
        shownToOwner = true;
    }

    /** Whether every block of the wall lies within the world's height and in a loaded chunk. */
    public boolean placeable() {
        for (int[] b : blocks()) {
            // The top height is exclusive. b >> 4 is the chunk coordinate, floored for negative
            // blocks as well.
            if (b[1] < world.getMinHeight() || b[1] >= world.getMaxHeight()
                    || !world.isChunkLoaded(b[0] >> 4, b[2] >> 4)) return false;
        }
        return true;
    }

    /**
     * <b>despawn</b> removes every frame the wall showed: from the shown list
     * and from the owner, if online. Safe to call twice.
     */
    public void despawn() {
        // On a wall never spawned, shown is empty and shownToOwner is false, so nms, null then, is
        // never used here.
        if (!shown.isEmpty()) {
            Object gone = nms.removeEntities(entityIds);
            for (Player p : shown) {
                if (p.isOnline()) {
                    nms.send(p, gone);
                }
            }
            shown.clear();
            shownSet.clear();
        }
        if (shownToOwner && owner.isOnline()) {
            int[] ids = entityIds;
            // The signature frame is removed in the same packet as the tiles.
            if (signatureFrame >= 0) {
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ids.length - 1] = signatureFrame;
            }
            nms.send(owner, nms.removeEntities(ids));
        }
        nms = null;
        owner = null;
        ownerStack = null;
        shownToOwner = false;
        entityIds = new int[0];
        tileOf = Map.of();
        // With framed cleared, the next showTo frames every shown tile again.
        framed = null;
        signatureFrame = -1;
    }

    // CAMERA GEOMETRY

    // A screen of C columns and R rows is C * 128 by R * 128 map pixels.
    /**
     * A point out from the screen's centre at {@code viewDistance}, looking
     * back at it, snapped by {@link #snap}.
     */
    public Location cameraLocation(double fov) {
        Location c = centre();
        // Out from the face, on the frames' side.
        int sign = facing.getModX() + facing.getModZ();
        double along = facing.getModX() != 0 ? c.getX() : c.getZ();
        // The camera stands on the frames' side: sign is +1 for SOUTH and EAST, -1 for NORTH and
        // WEST.
        double v = snap(along + sign * viewDistance(cols, rows, fov));
        Location loc = facing.getModX() != 0
        ? new Location(world, v, c.getY(), c.getZ())
        : new Location(world, c.getX(), c.getY(), v);
        // Yaw 0 looks towards +z, so a NORTH wall gets a camera looking south at yaw 0.
        loc.setYaw(yawFacing(-facing.getModX(), -facing.getModZ())); // looks back
        loc.setPitch(0);                                             // level
        return loc;
    }

    /** The spacing of the lattice {@link #snap} rounds to. */
    private static final double ALIGN = 0.0625;

    /** Rounds {@code v} to the nearest point of a 1/16-block lattice offset by 3/128. */
    public static double snap(double v) {
        // 0.0234375 is 3/128. For example, snap(1.0) is round(15.625) = 16 steps, which gives 1.0
        // + 0.0234375.
        return Math.round((v - 0.0234375) / ALIGN) * ALIGN + 0.0234375;
    }

    /**
     * How far out a camera with vertical field of view {@code fov} sees the
     * whole screen, with a 1% margin.
     */
    public static double viewDistance(int cols, int rows, double fov) {
        double halfV = Math.toRadians(fov / 2);
        // fov is the vertical angle; the horizontal one assumes a 16:9 window.
        double halfH = Math.atan(Math.tan(halfV) * 16.0 / 9.0);
        // For example, cols 4, rows 2 and fov 70 give halfH of about 51.2 degrees. Height needs 1
        // / tan 35° ≈ 1.43 blocks and width needs 2 / tan 51.2° ≈ 1.61, so the result is 1.61 *
        // 1.01 ≈ 1.62.
        return Math.max(rows / 2.0 / Math.tan(halfV), cols / 2.0 / Math.tan(halfH)) * 1.01;
    }
    /** The yaw of a camera looking along {@code (dx, dz)}. */
    public static float yawFacing(int dx, int dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
