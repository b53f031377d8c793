/*
 * Checks that CSS transform lists become affine transforms that map points as CSS places them, and
 * how transform-origin resolves keywords, percentages and lengths against the box size.
 */
package ai.resourcepack.ui.html.paint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ai.resourcepack.ui.html.style.Style;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TransformsTest {

    private static final Style S = Style.compute(Map.of(), null, 16, 800, 600);

    @Test
    void rotateAndTranslateMapPointsWhereCssPutsThem() {
        // the list applies right to left: rotate a quarter turn clockwise, then move
        AffineTransform t = Transforms.parse("translate(10px, 50%) rotate(90deg)", 40, 20, S);
        // Rotating (1,0) by 90° in y-down space gives (0,1). translate then adds 10px and 50% of
        // height 20, which is 10, giving (10,11).
        Point2D p = t.transform(new Point2D.Double(1, 0), null);
        assertEquals(10, p.getX(), 1e-9);
        assertEquals(11, p.getY(), 1e-9);
        // scale(2) maps (1,1) to (2,2), and then 2em at a 16px font, which is 32, shifts x to 34.
        p = Transforms.parse("translateX(2em) scale(2)", 40, 20, S).transform(new Point2D.Double(1, 1), null);
        assertEquals(new Point2D.Double(34, 2), p);
        // A length unit in rotate makes the whole list invalid, and null is returned.
        assertNull(Transforms.parse("rotate(45px)", 40, 20, S));
    }

    @Test
    void originDefaultsToTheCentreAndTakesKeywordsAndLengths() {
        // Percentages resolve against width 40 and height 20. top right gives x 40 and y 0.
        assertArrayEquals(new double[]{20, 10}, Transforms.origin("50% 50%", 40, 20, S), 1e-9);
        assertArrayEquals(new double[]{40, 0}, Transforms.origin("top right", 40, 20, S), 1e-9);
        assertArrayEquals(new double[]{5, 20}, Transforms.origin("5px bottom 3px", 40, 20, S), 1e-9);
    }
}
