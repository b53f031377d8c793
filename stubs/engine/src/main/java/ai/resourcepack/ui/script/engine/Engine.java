// Stand-in for MC GUI's external script engine (the MCGUI-scripts artifact, whose factory is this
// class); for running MC GUI off-server. The real engine is a separate artifact of the maker's that
// cannot be had: this one starts a script for a page and does nothing with its input.
package ai.resourcepack.ui.script.engine;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.script.Script;

import java.awt.image.BufferedImage;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/** Makes scripts that run under their page and leave it as it is. */
public final class Engine implements Script.Factory {

    @Override
    public Script start(Page page, Canvas target, ReentrantLock lock, double scale,
                        Logger logger, String name, Script.Host host) {
        return new Script() {
            @Override public Page page() { return page; }
            @Override public void stop() { }
            @Override public void pointer(double x, double y) { }
            @Override public void click(double x, double y, boolean right) { }
            @Override public void key(String key, String code, boolean down) { }
            @Override public void placed(HtmlRenderer.Frame frame) { }
            @Override public BufferedImage over(BufferedImage surface, int x, int y) { return surface; }
        };
    }

    @Override
    public void shutdown() { }
}
