/*
 * Checks style computation: inheritance, keyword resets, length resolution against font sizes and
 * containing widths, borders without style, content values, layout comparison, and transform
 * interpolation.
 */
package ai.resourcepack.ui.html.style;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StyleTest {

    /**
     * A root style has no parent, with 16 as the root font size; the other two arguments are kept
     * fixed.
     */
    private static Style root(Map<String, String> d) {
        return Style.compute(d, null, 16, 800, 600);
    }

    @Test
    void inheritedPropertiesPassDownAndOthersDoNot() {
        Style parent = root(Map.of("color", "red", "margin-top", "10px", "padding-left", "4px"));
        // color inherits and margin does not, while padding-left is inherited only because it says
        // inherit.
        Style child = Style.compute(Map.of("padding-left", "inherit"), parent, 16, 800, 600);
        assertEquals(0xFFFF0000, child.color);
        assertEquals(0, child.margin[0].of(0));
        assertEquals(4, child.padding[3].of(0));
        // initial resets color to black even when the parent is red.
        assertEquals(0xFF000000, Style.compute(Map.of("color", "initial"), parent, 16, 800, 600).color);
    }

    @Test
    void lengthsResolveAgainstTheirBasis() {
        Style parent = root(Map.of("font-size", "10px", "line-height", "1.5"));
        // font-size 2em of the parent's 10 gives 20. padding 2em then uses the element's own 20,
        // giving 40. 1rem uses the third argument, 12.
        Style s = Style.compute(Map.of("font-size", "2em", "padding-left", "2em", "margin-top", "1rem",
                "width", "50%", "margin-left", "auto"), parent, 12, 800, 600);
        assertEquals(20, s.fontSize);
        assertEquals(40, s.padding[3].of(0));
        assertEquals(12, s.margin[0].of(0));
        // A percentage width stays relative and resolves later: 50% of 200 is 100. auto margin is
        // null.
        assertTrue(s.width.relative());
        assertEquals(100, s.width.of(200));
        assertNull(s.margin[3]);
        // The inherited factor 1.5 applies to the child's font size of 20, giving 30. A root with
        // no line-height returns its argument.
        assertEquals(30, s.lineHeight(99)); // a factor inherits as a factor
        assertEquals(99, root(Map.of()).lineHeight(99));
    }

    @Test
    void borderWithoutStyleHasNoWidth() {
        // A side whose style is none has width 0 whatever width was given.
        Style s = root(Map.of("border-top-width", "4px", "border-top-style", "none",
                "border-left-width", "4px", "border-left-style", "solid"));
        assertEquals(0, s.borderWidth[0]);
        assertEquals(4, s.borderWidth[3]);
    }

    @Test
    void contentThatComputesToNothingIsEmptyUnlessWrittenNone() {
        // Styler draws ::before for any content but "none" and "normal" as written.
        assertEquals("", root(Map.of("content", "unset")).content);
        // Case matters: None computes to empty text, while only lowercase none gives null.
        assertEquals("", root(Map.of("content", "None")).content);
        assertNull(root(Map.of("content", "none")).content);
    }

    @Test
    void onlyLayoutPropertiesBreakSameLayout() {
        // Changing colour keeps the layout the same, but changing width does not.
        Style a = root(Map.of("width", "10px", "color", "red"));
        assertTrue(Style.sameLayout(a, root(Map.of("width", "10px", "color", "blue"))));
        assertFalse(Style.sameLayout(a, root(Map.of("width", "11px", "color", "red"))));
    }

    @Test
    void aTransformFromNoneMovesFromEachFunctionsIdentity() {
        // From none, each function starts at its identity: translateX 0→10 gives 5, and scale 1→2
        // gives 1.5, halfway.
        assertEquals("translateX(5px) scale(1.5)", Motion.mix("transform", "none", "translateX(10px) scale(2)", 0.5));
    }
}
