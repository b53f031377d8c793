package ai.resourcepack.ui.framework.world;

import java.util.Arrays;

/**
 * The walls sharing one range of map ids: where the range starts, and where
 * the ids of the walls added so far end.
 */
public final class MapPool {
    public final int base;

    /** Published copy-on-write so a wall reads a stable array at no cost. */
    private volatile MapWall[] walls = new MapWall[0];
    private volatile int end;

    public MapPool(int base) {
        this.base = base;
        this.end = base;
    }

    public MapWall[] walls() { return walls; }
    public int end() { return end; }

    public synchronized void add(MapWall wall) {
        MapWall[] now = Arrays.copyOf(walls, walls.length + 1);
        now[now.length - 1] = wall;
        // end only grows, and remove never lowers it, so the ids of removed walls are not handed
        // out again.
        end = Math.max(end, wall.firstMapId + wall.tiles());
        // Set before the new array is published, so any wall readers see already has its pool.
        wall.pool = this;
        walls = now;
    }

    public synchronized void remove(MapWall wall) {
        MapWall[] now = new MapWall[walls.length];
        int n = 0;
        for (MapWall w : walls) if (w != wall) now[n++] = w;
        // Removing a wall that is absent leaves the same walls.
        walls = Arrays.copyOf(now, n);
    }
}
