/*
 * Exercises the value helpers that read CSS colours, numbers, angles and function calls, and that
 * split value lists at their top level only.
 */
package ai.resourcepack.ui.html.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ValuesTest {

    @Test
    void readsColourForms() {
        // Keyword names match regardless of case. The second argument is the colour returned for
        // currentColor.
        assertEquals(0xFFFF0000, Values.color("Red", 0));
        assertEquals(0xFF000000, Values.color("canvastext", 0));
        assertEquals(0, Values.color("transparent", 1));
        assertEquals(0xFF123456, Values.color("currentColor", 0xFF123456));
        // Each digit of three-digit hex is doubled, giving AABBCC, with alpha set to opaque.
        assertEquals(0xFFAABBCC, Values.color("#abc", 0));
        // The eight-digit form carries alpha last, and it is moved to the top byte as 0x80.
        assertEquals(0x80112233, Values.color("#11223380", 0));
        // A 100% channel gives 255, and alpha 50% gives 0x80.
        assertEquals(0x80FF0000, Values.color("rgb(100% 0 0 / 50%)", 0));
        assertEquals(0x800000FF, Values.color("rgba(0, 0, 255, .5)", 0));
        assertEquals(0xFF00FF00, Values.color("hsl(120deg, 100%, 50%)", 0));
        // A length is not a colour, and two hex digits are no valid form, so both give null.
        assertNull(Values.color("10px", 0));
        assertNull(Values.color("#12", 0));
    }

    @Test
    void splitsAtTopLevelOnly() {
        // Spaces inside parentheses or quotes do not split, and nested brackets stay together.
        assertEquals(List.of("a", "rgb(1, (2 3))", "'b c'", "d"), Values.splitSpaces(" a  rgb(1, (2 3)) 'b c'\td "));
        assertEquals(List.of("f(b, c)", "\"d,e\"", "g"), Values.splitCommas("f(b, c), \"d,e\" ,g"));
        assertEquals(List.of(), Values.splitSpaces(" "));
    }

    @Test
    void readsNumbersAnglesAndCalls() {
        assertEquals(-0.5, Values.number("-.5"));
        assertNull(Values.number("10px"));
        // A half turn is 180 degrees. A bare 0 is allowed, but any other unitless number is not an
        // angle.
        assertEquals(180.0, Values.angle("0.5turn"));
        assertEquals(0.0, Values.angle("0"));
        assertNull(Values.angle("5"));
        // The function name matches regardless of case, and the inner argument text is returned.
        // Trailing text after the call makes the result null.
        assertEquals("1px, max(2px, 3px)", Values.fn("MIN(1px, max(2px, 3px))", "min"));
        assertNull(Values.fn("min(1px) + 2px", "min"));
    }
}
