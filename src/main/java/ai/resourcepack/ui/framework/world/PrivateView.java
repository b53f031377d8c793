package ai.resourcepack.ui.framework.world;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * One viewer's private view of a wall from a fixed camera. While it is open, the
 * entities that sit inside the pyramid from the camera through the wall's corners
 * (and a little past the wall) are hidden from that viewer, and shown again on close.
 *
 * <p>The pyramid is bounded by three pairs of planes: depth along the wall's facing,
 * and the left/right and bottom/top edges through the screen's corners. An entity's
 * bounding box is tested against those planes.</p>
 */
final class PrivateView {

    /**
     * Margin so a box that only touches a side plane does not count as inside it.
     */
    private static final double EPS = 1e-6;

    private final MapWall wall;
    private final Location camera;
    private final boolean hideInView;

    /** Entities hidden just for this viewer. */
    private final Set<Entity> unseen = new HashSet<>();

    /**
     * Keyed by identity and never cleared, since the camera and this view's wall are fixed for its
     * life.
     */
    private final Map<MapWall, Boolean> hidesWall = new IdentityHashMap<>();

    private Plugin plugin;

    PrivateView(MapWall wall, Location camera, boolean hideInView) {
        this.wall = wall;
        this.camera = camera;
        this.hideInView = hideInView;
    }

    void open(Plugin plugin, Player player) {
        this.plugin = plugin;
        refresh(player);
    }

    /** Hide from this viewer every visible entity the pyramid reaches. */
    void refresh(Player player) {
        if (!player.isOnline() || player.getWorld() != wall.world) return;
        if (plugin == null || !hideInView) return;
        Pyramid p = pyramid();
        if (p == null) return; // the camera is not in front of the wall
        for (Entity e : wall.world.getNearbyEntities(p.bounds)) {
            // Skips entities already hidden by default or from this player, so unseen holds only
            // entities this view hid itself, and close shows nothing it did not hide.
            if (e == player || !e.isVisibleByDefault() || !player.canSee(e)) continue;
            BoundingBox b = e.getBoundingBox();
            if (!p.reaches(b.getMinX(), b.getMinY(), b.getMinZ(),
                    b.getMaxX(), b.getMaxY(), b.getMaxZ(), 0.5)) continue;
            unseen.add(e);
            player.hideEntity(plugin, e);
        }
    }

    /** Hide one entity from this viewer, and track it so it comes back. */
    void hide(Player player, Entity e) {
        if (plugin == null || e == player || !e.isVisibleByDefault() || !player.canSee(e)) return;
        unseen.add(e);
        player.hideEntity(plugin, e);
    }

    /**
     * Does the pyramid reach any block of `other`, a wall in the same world? The answer
     * is cached per wall.
     */
    boolean hides(MapWall other) {
        if (plugin == null || !hideInView || other.world != wall.world) return false;
        Boolean known = hidesWall.get(other);
        if (known != null) return known;
        Pyramid p = pyramid();
        boolean hides = false;
        int fx = other.facing.getModX(), fz = other.facing.getModZ();
        // Only a thin strip of each block on the wall's facing side is tested.
        final double deep = 0.0625;
        for (int[] b : other.blocks()) {
            if (p == null) break; // the camera is not in front of this viewer's wall
            double x0 = b[0], x1 = b[0] + 1, z0 = b[2], z1 = b[2] + 1;
            // A positive facing keeps the slab at the block's low side, a negative one at its high
            // side, and a zero axis keeps the full block width.
            if (fx > 0) x1 = x0 + deep;
            else if (fx < 0) x0 = x1 - deep;
            if (fz > 0) z1 = z0 + deep;
            else if (fz < 0) z0 = z1 - deep;
            if (p.reaches(x0, b[1], z0, x1, b[1] + 1, z1, 0.5)) {
                hides = true;
                break;
            }
        }
        // A camera behind this view's wall caches false as well.
        hidesWall.put(other, hides);
        return hides;
    }

    /** The view pyramid from the camera through the wall; `reaches` is true when a box
        lies inside it, up to `beyond` blocks past the wall. */
    private final class Pyramid {
        /**
         * In reaches, t is depth from the camera toward the wall, u is sideways along the wall's
         * right, and v is height above the camera. The side edges run at u = (a ± b)·t and v = (av
         * ± bv)·t.
         */
        final double depth;
        final double a, b, av, bv;
        final BoundingBox bounds;
        final double dx = -wall.facing.getModX(), dz = -wall.facing.getModZ();
        final double rx = wall.rightX, rz = wall.rightZ;

        Pyramid(double depth, double a, double b, double av, double bv, BoundingBox bounds) {
            this.depth = depth; this.a = a; this.b = b; this.av = av; this.bv = bv;
            this.bounds = bounds;
        }

        boolean reaches(double x0, double y0, double z0, double x1, double y1, double z1, double beyond) {
            double tMin = Double.MAX_VALUE, tMax = -Double.MAX_VALUE;
            double l1 = Double.MAX_VALUE, l2 = -Double.MAX_VALUE;
            double m1 = Double.MAX_VALUE, m2 = -Double.MAX_VALUE;
            for (double x : new double[]{x0, x1})
            for (double z : new double[]{z0, z1})
            for (double y : new double[]{y0, y1}) {
                double t = (x - camera.getX()) * dx + (z - camera.getZ()) * dz;
                double u = (x - camera.getX()) * rx + (z - camera.getZ()) * rz;
                double v = y - camera.getY();
                tMin = Math.min(tMin, t); tMax = Math.max(tMax, t);
                // A box is outside only when all eight corners lie beyond the same plane, so a box
                // straddling an edge counts as reached.
                l1 = Math.min(l1, u - (a + b) * t);
                l2 = Math.max(l2, u - (a - b) * t);
                m1 = Math.min(m1, v - (av + bv) * t);
                m2 = Math.max(m2, v - (av - bv) * t);
            }
            // tMax <= 0 means the box is wholly behind the camera; tMin past depth + beyond means
            // it is wholly past the wall.
            return !(tMax <= 0 || tMin >= depth + beyond
                    || l1 > -EPS || l2 < EPS || m1 > -EPS || m2 < EPS);
        }

    }

    /** The camera, the screen's centre and its size, in the pyramid's terms. */
    private Pyramid pyramid() {
        World world = wall.world;
        Location c = wall.centre();
        double dx = -wall.facing.getModX(), dz = -wall.facing.getModZ();
        double rx = wall.rightX, rz = wall.rightZ;
        // This is the distance from the camera to the wall's centre along the into-wall direction.
        // Zero or less means the camera is level with the wall or behind it.
        double depth = (c.getX() - camera.getX()) * dx + (c.getZ() - camera.getZ()) * dz;
        if (depth <= 0) return null; // the camera is not in front of the screen
        double u0 = (c.getX() - camera.getX()) * rx + (c.getZ() - camera.getZ()) * rz;
        double v0 = c.getY() - camera.getY();
        double halfW = wall.cols / 2.0, halfH = wall.rows / 2.0;
        double[] xs = { camera.getX(), c.getX() + rx * halfW, c.getX() - rx * halfW };
        double[] zs = { camera.getZ(), c.getZ() + rz * halfW, c.getZ() - rz * halfW };
        // One block of margin around the camera and the wall's edges takes in the half block past
        // the wall that refresh and hides test. Height is clamped to the world's limits.
        BoundingBox bounds = new BoundingBox(
                Math.floor(min(xs) - 1), Math.max(world.getMinHeight(),
                        Math.floor(Math.min(camera.getY(), c.getY() - halfH) - 1)),
                Math.floor(min(zs) - 1),
                Math.ceil(max(xs) + 1), Math.min(world.getMaxHeight() - 1,
                        Math.ceil(Math.max(camera.getY(), c.getY() + halfH) + 1)),
                Math.ceil(max(zs) + 1));
        // With depth 8, u0 2 and 4 columns, a = 0.25 and b = 0.25, so the side edges run at u = 0
        // and u = 0.5·t. At t = 8 that spans u 0 to 4, the wall's width.
        return new Pyramid(depth, u0 / depth, halfW / depth, v0 / depth, halfH / depth, bounds);
    }

    /**
     * Both expect a non-empty array.
     */
    private static double min(double[] v) { double m = v[0]; for (double d : v) m = Math.min(m, d); return m; }
    private static double max(double[] v) { double m = v[0]; for (double d : v) m = Math.max(m, d); return m; }

    /** Show back everything this viewer hid that is still valid and not hidden elsewhere. */
    void close(Plugin plugin, Player player, Predicate<Entity> stillHidden) {
        // Invalid entities and ones still hidden by another view stay as they are; the set is
        // emptied either way.
        for (Entity e : unseen) {
            if (!e.isValid() || stillHidden.test(e)) continue;
            player.showEntity(plugin, e);
        }
        unseen.clear();
    }
}
