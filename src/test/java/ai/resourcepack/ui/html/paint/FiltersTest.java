/*
 * Checks that CSS filter functions change pixel colours as expected, that blur spreads coverage
 * without darkening colour, and how far a blur reaches at a given scale.
 */
package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.style.Style;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FiltersTest {

    private static final Style S = Style.compute(Map.of(), null, 16, 800, 600);

    @Test
    void grayscaleTurnsColourToItsLuminance() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xFFFF0000);
        img.setRGB(1, 0, 0x8000FF00);
        Filters.apply(img, "grayscale(1)", 1, S, RenderBudget.NONE);
        // Grayscale uses the luminance weights 0.2126, 0.7152 and 0.0722. Red gives 0.2126×255 ≈
        // 54 (0x36) and green gives 0.7152×255 ≈ 182 (0xB6), while alpha is kept.
        assertEquals(0xFF363636, img.getRGB(0, 0));
        assertEquals(0x80B6B6B6, img.getRGB(1, 0));
    }

    @Test
    void blurSpreadsAPixelWithoutDarkeningItsColour() {
        BufferedImage img = new BufferedImage(15, 15, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(7, 7, 0xFFFFFFFF);
        // The third argument scales the radius: 1.5px at scale 2 blurs by 3 pixels, which is why
        // the reach equals Blur.support(3).
        Filters.apply(img, "blur(1.5px)", 2, S, RenderBudget.NONE);
        int centre = img.getRGB(7, 7), near = img.getRGB(10, 7);
        assertTrue(centre >>> 24 < 255 && near >>> 24 > 0, Integer.toHexString(near));
        assertTrue((near & 0xff) > 240, Integer.toHexString(near)); // straight colour stays white
        assertEquals(0, img.getRGB(0, 0) >>> 24);
        assertEquals(Blur.support(3), Filters.reach("blur(1.5px)", S, 2));
        // A lone blur gives a positive gridBlur, but one combined with another function gives 0.
        assertTrue(Filters.gridBlur("blur(20px)", S, 1) > 0);
        assertEquals(0, Filters.gridBlur("blur(20px) grayscale(1)", S, 1));
    }
}
