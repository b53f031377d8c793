/*
 * Lays out a three-column grid with fixed and fr tracks and two spanning items, and checks each
 * item's position and size and the grid's height.
 */
package ai.resourcepack.ui.html.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.style.Style;
import org.junit.jupiter.api.Test;

import java.util.Map;

class GridLayoutTest {

    /**
     * Builds a block-level box whose style inherits from its parent's style, and appends it to the
     * parent's children so that layout sees it.
     */
    private static Box box(Box parent, Map<String, String> css) {
        Box b = new Box(null, Style.compute(css, parent == null ? null : parent.style, 16, 400, 300));
        b.blockLevel = true;
        if (parent != null) {
            b.parent = parent;
            parent.children.add(b);
        }
        return b;
    }

    @Test
    void spanningItemsWrapOntoTheNextRowAndFrTracksShareTheRest() {
        Box grid = box(null, Map.of("display", "grid", "grid-template-columns", "100px 1fr 2fr",
                "column-gap", "10px", "row-gap", "5px"));
        grid.inner = Box.Inner.GRID;
        // Two-column span items: a takes column 1, and b takes columns 2–3, which fill row 1. c
        // cannot fit beside b, so it wraps to row 2.
        Map<String, String> span2 = Map.of("height", "20px", "grid-column-start", "span 2", "grid-column-end", "span 2");
        Box a = box(grid, Map.of("height", "20px"));
        Box b = box(grid, span2);
        Box c = box(grid, span2);
        Box d = box(grid, Map.of("height", "20px"));
        new Layout(null, 400, 300, RenderBudget.NONE).run(grid);

        // columns 100, 93.33 (1fr), 186.67 (2fr) with 10px gaps; rows 20 with a 5px gap
        assertEquals(0, a.x, 0.01);
        // Free width is 400 − 100 − 2×10 = 280, shared 1:2 as 93.33 and 186.67. So b starts at 100
        // + 10 = 110 and spans 93.33 + 10 + 186.67 = 290.
        assertEquals(110, b.x, 0.01);
        assertEquals(290, b.w, 0.01);
        assertEquals(0, b.y, 0.01);
        // c does not fit beside b: it starts the second row
        assertEquals(0, c.x, 0.01);
        // Row 2 starts after row 1's 20px height plus the 5px row gap.
        assertEquals(25, c.y, 0.01);
        // c spans columns 1–2: 100 + 10 + 93.33 = 203.33, so d starts at 203.33 + 10.
        assertEquals(203.33, c.w, 0.01);
        assertEquals(213.33, d.x, 0.01);
        assertEquals(25, d.y, 0.01);
        // Two 20px rows plus one 5px gap.
        assertEquals(45, grid.h, 0.01);
    }
}
