/*
 * Checks box-shadow parsing and painting: outer shadows land only outside the border box, and
 * inset shadows only inside the padding box, each with a blurred fringe.
 */
package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.style.Style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShadowsTest {

    /**
     * Blue text colour lets a shadow without a colour be seen to take currentColor, 0xFF0000FF.
     */
    private static final Style S = Style.compute(Map.of("color", "blue"), null, 16, 800, 600);

    @Test
    void parsesEveryShadowOfTheList() {
        // The fields read as x, y, blur, spread, colour and inset. The entry with an unknown word
        // is dropped, and the others are kept.
        List<Shadows.Shadow> l = Shadows.parse("inset 2px 3px 4px 1px red, 1px 1px, oops 1px 1px", S);
        assertEquals(List.of(new Shadows.Shadow(2, 3, 4, 1, 0xFFFF0000, true),
                new Shadows.Shadow(1, 1, 0, 0, 0xFF0000FF, false)), l);
        assertEquals(List.of(), Shadows.parse("none", S));
    }

    @Test
    void outerShadowDarkensOutsideTheBoxAndInsetOneInside() {
        BufferedImage img = white();
        Graphics2D g = graphics(img);
        // The border box runs from 10 to 20. Offset by 6, the shadow box runs from 16 to 26, so
        // (22,22) lies under it and (27,22) just past its right edge.
        Shadows.outer(g, 10, 10, 10, 10, null, Shadows.parse("6px 6px 4px black", S).get(0), 1,
                new Rectangle(40, 40), RenderBudget.NONE);
        assertTrue(grey(img, 22, 22) < 60);          // under the offset box, outside the border box
        assertEquals(255, grey(img, 15, 15));       // never inside the border box
        assertEquals(255, grey(img, 5, 5));
        int edge = grey(img, 27, 22);                // the blurred fringe
        assertTrue(edge > 60 && edge < 250, "fringe " + edge);

        img = white();
        g = graphics(img);
        // A 2px spread and 4px blur darken the band just inside the 10–30 padding box and leave
        // its centre white.
        Shadows.inner(g, new Rectangle2D.Double(10, 10, 20, 20), Shadows.parse("inset 0 0 4px 2px black", S).get(0),
                1, new Rectangle(40, 40), RenderBudget.NONE);
        assertTrue(grey(img, 10, 20) < 80);          // dark along the inside of the edge
        assertEquals(255, grey(img, 20, 20));       // the middle stays clear
        assertEquals(255, grey(img, 8, 20));        // nothing outside the padding box
    }

    /**
     * Opaque white background, so any shadow shows as a drop in the channel value.
     */
    private static BufferedImage white() {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 40);
        g.dispose();
        return img;
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    /**
     * Shadows here are black on white, so the blue channel alone gives the grey level.
     */
    private static int grey(BufferedImage img, int x, int y) {
        return img.getRGB(x, y) & 0xff;
    }
}
