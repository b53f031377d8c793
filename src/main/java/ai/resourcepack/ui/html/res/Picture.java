package ai.resourcepack.ui.html.res;

import java.awt.Graphics2D;

/**
 * Whatever {@link Pictures#decode} made of some bytes: one drawable interface
 * over the SVG path and the bitmap path.
 */
public interface Picture {
	/**
	 * Natural size in pixels. An SVG whose root lacks width or height reports 0 here.
	 */
	double width();
	double height();

	/** Draw into the rectangle at {@code x}, {@code y}, scaled to {@code w} by {@code h}. */
	void draw(Graphics2D g, double x, double y, double w, double h);
}
