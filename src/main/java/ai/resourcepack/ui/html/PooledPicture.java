package ai.resourcepack.ui.html;

import ai.resourcepack.ui.html.paint.PixelPool;

import java.awt.image.BufferedImage;

/**
 * Manages the pooled pictures of a renderer: the one being shown and the one being built.
 */
public final class PooledPicture {

    /** The picture of the frame currently shown. */
    private BufferedImage held;

    /** The picture handed out for building the next frame. */
    private BufferedImage fresh;

    /** Begins a new frame; returns the held picture to the pool unless it is still shown. */
    public void start(HtmlRenderer.Frame shown) {
        // The held picture goes back to the pool only when it is not the image still on screen.
        if (held != null && (shown == null || held != shown.image())) {
            PixelPool.givePicture(held);
            held = null;
        }
        fresh = null;
    }

    /** A picture of the given size to paint into, reused if the current one fits. */
    public BufferedImage take(int width, int height) {
        // Reused only at exactly the requested size; otherwise the old one goes back to the pool
        // first.
        if (fresh == null || fresh.getWidth() != width || fresh.getHeight() != height) {
            if (fresh != null) PixelPool.givePicture(fresh);
            fresh = PixelPool.picture(width, height);
        }
        return fresh;
    }

    /** Stops managing the image, so it is never returned to the pool from here. */
    public void share(BufferedImage image) {
        // After this, neither field refers to the image, so no later call can give it back to the
        // pool.
        if (fresh == image) fresh = null;
        if (held == image) held = null;
    }

    /** Records the frame now shown and returns pictures no longer needed to the pool. */
    public void shown(HtmlRenderer.Frame f) {
        BufferedImage now = f.image();
        if (held != null && held != now) PixelPool.givePicture(held);
        // If the shown image is the fresh one, it becomes held; an image from elsewhere leaves
        // nothing held.
        if (held != now) held = fresh == now ? fresh : null;
        // The fresh picture is returned only when it did not become the shown one.
        if (fresh != null && fresh != now) PixelPool.givePicture(fresh);
        fresh = null;
    }

    /** The frame could not be built; returns its picture unless it is the one shown. */
    public void failed(HtmlRenderer.Frame shown) {
        if (fresh != null && (shown == null || fresh != shown.image())) PixelPool.givePicture(fresh);
        fresh = null;
    }
}
