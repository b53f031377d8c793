package ai.resourcepack.ui.framework.api;

import java.util.function.BooleanSupplier;

/**
 * Pictures laid over a view ahead of time, which the client shows by itself while the pointer is inside
 * them: hover states without a round trip. Each layer takes some of a fixed number of maps. Rectangles are
 * {@code {left, top, right, bottom}} in view pixels.
 */
public interface HoverLayers {

    /** A layer painted and encoded, ready to {@link #arm}. */
    interface Layer {
        /** The maps it takes. */
        int maps();
    }

    /** The maps there are for layers. */
    int capacity();

    /** The maps the armed layers take. */
    int used();

    /** Whether a layer is armed under this key. */
    boolean armed(Object key);

    /** The maps these pixels, placed at x, y, would take. */
    int mapsFor(int[] argb, int x, int y, int w, int h);

    /** Paints these pixels, placed at x, y, into a layer; null when {@code stop} says to give up. */
    Layer prepare(int[] argb, int x, int y, int w, int h, BooleanSupplier stop);

    /** As {@link #prepare(int[], int, int, int, int, BooleanSupplier)}, dithered or not. */
    Layer prepare(int[] argb, int x, int y, int w, int h, boolean dither, BooleanSupplier stop);

    /**
     * Shows the layer while the pointer is inside {@code include} and outside {@code exclude} (may be null),
     * replacing what was armed under the key; the higher priority (0 to 59) wins where layers overlap. False
     * when there are not enough maps free, or the layer would take more than half of them.
     */
    boolean arm(Object key, int[] include, int[] exclude, int priority, Layer layer);

    /** Takes away the layer armed under this key. */
    void disarm(Object key);

    /** Takes away every layer. */
    void clear();
}
