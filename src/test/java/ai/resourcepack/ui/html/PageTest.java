/*
 * Loads HTML pages written into a temporary directory and checks Page and HtmlRenderer. The checks
 * cover colours at chosen pixels of a render, which element a point hits, the files a page depends
 * on, and the problems it records. They also cover the features a page reports, how text that is
 * not UTF-8 is decoded, and the width of an SVG that starts with an XML prolog. Pictures such as
 * head: URIs go through the resolver lambda given to Page.load, which most tests make return null.
 */
package ai.resourcepack.ui.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.res.Picture;
import ai.resourcepack.ui.html.res.Pictures;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.awt.image.BufferedImage;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PageTest {

    @TempDir
    Path dir;

    /**
     * Each test writes its markup to page.html in its own temporary directory, so relative links
     * resolve beside that file.
     */
    private Path page(String html) throws Exception {
        return Files.writeString(dir.resolve("page.html"), html);
    }

    @Test
    void rendersItsStylesLinkedSheetAndPicture() throws Exception {
        // A 4 by 4 solid red PNG, used both as the box's background and as the img.
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) red.setRGB(x, y, 0xff0000);
        ImageIO.write(red, "png", dir.resolve("red.png").toFile());
        Files.createDirectories(dir.resolve("css"));
        Path sheet = Files.writeString(dir.resolve("css/box.css"), "#box { position: absolute; left: 10px; top: 10px;"
                + " width: 40px; height: 40px; border: 5px solid #0000ff; background: url(../red.png) }");
        Page page = Page.load(page("<html><head><style>body { margin: 0; background: #00ff00 }</style>"
                + "<link rel=stylesheet href='css/box.css'></head><body><div id=box></div>"
                + "<img src='red.png' style='position: absolute; left: 80px; top: 10px; width: 20px; height: 20px'>"
                + "</body></html>"), uri -> null);

        // Renders at 120 by 80 pixels with no element hovered or active.
        HtmlRenderer.Frame f = HtmlRenderer.render(page, 120, 80, 1, 0, Selector.State.NONE);
        BufferedImage img = f.image();
        assertEquals(0x00ff00, img.getRGB(5, 5) & 0xffffff);    // the page's background
        // The box starts at 10, 10 with a 5px border, so x 12 falls in its left border and 30, 30
        // lies inside its 40px content.
        assertEquals(0x0000ff, img.getRGB(12, 30) & 0xffffff);  // the box's border
        assertEquals(0xff0000, img.getRGB(30, 30) & 0xffffff);  // its background picture, found beside the sheet
        // The img covers x 80 to 100 and y 10 to 30, so 90, 20 is inside it.
        assertEquals(0xff0000, img.getRGB(90, 20) & 0xffffff);  // the <img>
        assertEquals(page.document.getElementById("box"), f.elementAt(30, 30));
        // Dependencies must include the page, the linked sheet and the picture the sheet names;
        // problems stays empty.
        assertTrue(page.dependencies.containsAll(List.of(page.file, sheet, dir.resolve("red.png"))));
        assertEquals(List.of(), page.problems);
    }

    @Test
    void textThatIsNotUtf8FailsUnlessForced() throws Exception {
        // Byte 0xff never occurs in valid UTF-8, so a strict load throws. Forced by the third
        // argument, the load replaces the byte with U+FFFD and records one problem.
        Path file = Files.write(dir.resolve("page.html"), new byte[] {'<', 'p', '>', (byte) 0xff, 'x'});
        assertThrows(CharacterCodingException.class, () -> Page.load(file, uri -> null));
        Page forced = Page.load(file, uri -> null, true);
        assertEquals("\ufffdx", forced.document.selectFirst("p").text());
        assertEquals(1, forced.problems.size());
    }

    @Test
    void aMissingSheetIsStillADependency() throws Exception {
        // The sheet does not exist, yet its resolved path is still listed as a dependency, and its
        // absence is recorded as one problem.
        Page page = Page.load(page("<link rel=stylesheet href=later.css><p>x</p>"), uri -> null);
        assertTrue(page.dependencies.contains(dir.resolve("later.css")));
        assertEquals(1, page.problems.size());
    }

    /**
     * The ui:overlay meta turns on overlay, and dither content=off makes dither FALSE. A sibling
     * combinator after :hover turns on siblingStates, and a 0.2s transition turns on moves. The
     * head: picture is asked from the resolver exactly once.
     */
    @Test
    void tellsWhatThePageDoes() throws Exception {
        List<String> asked = new ArrayList<>();
        Page page = Page.load(page("<meta name=ui:overlay><meta name=ui:dither content=off>"
                + "<style>li:hover + li { color: red } p { transition: color .2s }</style>"
                + "<ul><li>a<li>b</ul><p><img src='head:Notch'></p>"), uri -> {
                    asked.add(uri);
                    return Pictures.of(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
                });
        assertTrue(page.overlay() && page.siblingStates() && page.moves() && page.schemed());
        assertEquals(Boolean.FALSE, page.dither());
        assertEquals(List.of("head:Notch"), asked);

        // With no metas, a :hover without a sibling combinator and a 0s transition, every flag is
        // false and dither is null.
        Page plain = Page.load(page("<style>li:hover { color: red } p { transition: color 0s }</style><ul><li>a<li>b</ul>"),
                uri -> null);
        assertFalse(plain.overlay() || plain.siblingStates() || plain.moves() || plain.schemed());
        assertEquals(null, plain.dither());
    }

    @Test
    void cellsShareARowInvisibleBoxesTakeClicksAndAShownSubtreeIsStyledAgain() throws Exception {
        // Two 40px table cells share one row, so 60, 10 hits b. The link with opacity 0 still
        // takes the point 10, 30 below the 20px row. #m starts hidden with 80 children, and the
        // second render, with #m hovered, must finish without throwing.
        Page page = Page.load(page("<style>body { margin: 0 } #m { display: none } #m:hover { display: block }"
                + " .c { display: table-cell; width: 40px; height: 20px }</style>"
                + "<div style='display: table'><div class=c id=a></div><div class=c id=b></div></div>"
                + "<a id=o href=x style='display: block; opacity: 0; width: 30px; height: 30px'></a>"
                + "<div id=m>" + "<i>x</i>".repeat(80) + "</div>"), uri -> null);
        HtmlRenderer.Frame f = HtmlRenderer.render(page, 120, 80, 1, 0, Selector.State.NONE);
        assertEquals(page.document.getElementById("b"), f.elementAt(60, 10));
        assertEquals(page.document.getElementById("o"), f.elementAt(10, 30));
        // the hidden subtree took its places in the kept styling; shown now, it is walked through them
        Set<Element> over = Set.of(page.document.getElementById("m"));
        HtmlRenderer.render(page, 120, 80, 1, 0, new Selector.State(over, Set.of()));
    }

    @Test
    void anSvgKeepsTheSizeItsRootGivesAfterAProlog() {
        // Width comes from the root element's width attribute even though the prolog precedes it.
        Picture svg = Pictures.svg("<?xml version=\"1.0\"?><svg xmlns=\"http://www.w3.org/2000/svg\""
                + " width=\"20\" height=\"10\"/>");
        assertEquals(20, svg.width());
    }
}
