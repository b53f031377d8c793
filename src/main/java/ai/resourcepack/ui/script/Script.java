package ai.resourcepack.ui.script;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;

import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * A script running under a page (see {@link ScriptEngine}).
 *
 * <p>Everything it asks of the server (sounds, commands) goes through {@link Host}.
 */
public interface Script {

    /** The page this script runs under. */
    Page page();

    /** Release whatever the script holds. */
    void stop();

    /** The pointer moved to this page point. */
    void pointer(double x, double y);

    /** A click landed on this page point. */
    void click(double x, double y, boolean right);

    /** A key went down or up. */
    void key(String key, String code, boolean down);

    /** The frame the page was placed in. */
    void placed(HtmlRenderer.Frame frame);

    /**
     * This script's layer over an already composited image; returns the image to show.
     */
    BufferedImage over(BufferedImage surface, int x, int y);

    /** What the loader gives every running script. */
    interface Host {

        /** Run a server command. */
        void command(String command);

        /** Play a sound by its id. */
        void sound(String id);

        /** The requesting player's name. */
        String player();

        /** Ask the host to present the page again (see {@link #over}). */
        void redraw();
    }

    /** Makes scripts; created once when the engine is ready. */
    interface Factory {

        Script start(Page page, Canvas target, ReentrantLock lock, double scale,
                     Logger logger, String name, Host host);

        /** Close what the factory holds. */
        void shutdown();
    }
}
