/*
 * Checks border-radius resolution into per-corner radii, rounded-rectangle filling, radius
 * shrinking under an inset, and whole-pixel ring filling.
 */
package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.html.layout.Box;
import ai.resourcepack.ui.html.style.Style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShapesTest {

    @Test
    void roundedCornerLeavesItsCornerPixelUnpainted() {
        // With the box 20 wide, top-right 50% resolves to 10. Radii come as horizontal and
        // vertical pairs for top-left, top-right, bottom-right and bottom-left.
        Style s = Style.compute(Map.of("border-top-left-radius", "10px", "border-top-right-radius", "50%",
                "border-bottom-right-radius", "0", "border-bottom-left-radius", "0"), null, 16, 800, 600);
        Box b = new Box(null, s);
        b.w = 20;
        b.h = 20;
        double[] radii = Shapes.radii(b);
        assertArrayEquals(new double[]{10, 10, 10, 10, 0, 0, 0, 0}, radii, 1e-9);
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.fill(Shapes.rect(0, 0, 20, 20, radii));
        g.dispose();
        // Antialiased fill leaves the rounded corners' outermost pixels fully transparent, and the
        // centre opaque.
        assertEquals(0, img.getRGB(0, 0) >>> 24);
        assertEquals(0, img.getRGB(19, 0) >>> 24);
        assertEquals(255, img.getRGB(10, 10) >>> 24);
        assertEquals(255, img.getRGB(0, 19) >>> 24); // square corner
        // insetting by the border shrinks the radii, past them the corner turns square
        assertArrayEquals(new double[]{6, 6, 6, 6, 0, 0, 0, 0}, Shapes.inset(radii, 4, 4, 4, 4), 1e-9);
        // An inset of 12 uses up every radius, and the result is null. Null radii then make rect
        // return a plain rectangle.
        assertNull(Shapes.inset(radii, 12, 12, 12, 12));
        assertInstanceOf(Rectangle2D.class, Shapes.rect(0, 0, 20, 20, null));
    }

    @Test
    void ringFillsWholePixelsWithAtLeastOnePerSide() {
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        // The outer edge at 0.4 and the inner edge at 0.9 lie less than a pixel apart, yet each
        // side gets a full pixel row or column, and the method reports true.
        assertTrue(Shapes.fillPixels(g, new Rectangle2D.Double(0.4, 0.4, 10, 10),
                new Rectangle2D.Double(0.9, 0.9, 9, 9)));
        g.dispose();
        // The ring covers columns and rows 0 and 9. Columns and rows 1 and 8, the centre, and
        // column 10 stay empty.
        for (int[] p : new int[][]{{5, 0}, {0, 5}, {9, 5}, {5, 9}}) assertEquals(255, img.getRGB(p[0], p[1]) >>> 24);
        for (int[] p : new int[][]{{5, 5}, {1, 1}, {8, 8}, {10, 5}}) assertEquals(0, img.getRGB(p[0], p[1]) >>> 24);
    }
}
