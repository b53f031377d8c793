/*
 * Checks how a parsed stylesheet reports which elements' hover or active state changes an
 * element's look, and whether a hovered element's rules only change its stacking order.
 */
package ai.resourcepack.ui.html.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.libs.jsoup.Jsoup;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.List;

import org.junit.jupiter.api.Test;

class StylesheetTest {

    @Test
    void tellsWhichHoverStatesMatterAndWhichOnlyReorder() {
        Stylesheet sheet = CssParser.parse(".card:hover { z-index: 2 } nav:hover a { color: red } b:active { color: red }",
                null, u -> null);
        Document doc = Jsoup.parse("<nav><a class=card><b>x</b></a></nav><p>y</p>");
        Element nav = doc.selectFirst("nav"), card = doc.selectFirst("a"), b = doc.selectFirst("b");

        // Both ancestors carrying a hover rule count for b, nearest first: card through
        // .card:hover, and nav through nav:hover a, since b sits inside that link. With the second
        // argument true, only b itself counts, from b:active.
        assertEquals(List.of(card, nav), sheet.stateKey(b, false));
        assertEquals(List.of(b), sheet.stateKey(b, true));
        assertEquals(List.of(), sheet.stateKey(doc.selectFirst("p"), false));
        // The rule for card's hover sets only z-index, so hover merely reorders it. The rule for
        // nav's hover recolours a descendant, and p has no rule at all, so neither is order-only.
        assertTrue(sheet.orderOnly(card));
        assertFalse(sheet.orderOnly(nav));
        assertFalse(sheet.orderOnly(doc.selectFirst("p")));
    }
}
