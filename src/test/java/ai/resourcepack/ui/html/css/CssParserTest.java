/*
 * Parses a stylesheet and style attributes with CssParser and checks the rules, keyframes and
 * declarations that come out. Rules are matched against a small jsoup document through Matcher,
 * with the element's ancestors pushed onto it first.
 */
package ai.resourcepack.ui.html.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.libs.jsoup.Jsoup;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CssParserTest {

    private static final URI BASE = URI.create("http://h/a/page.html");

    @Test
    void parsesASheetAndMatchesItsRulesAgainstADocument() {
        Stylesheet sheet = CssParser.parse("""
                /* a list */ h1, .note p { color: red !important; margin: 0 }
                @media (min-width: 500px) { p { color: blue } }
                @media (max-width: 100px) { p { color: green } }
                p::before { content: "x" } a:hover { color: red }
                @keyframes spin { to { margin: 4px } from { opacity: 0 } }
                """, BASE, u -> null);
        Document doc = Jsoup.parse("<div class=note><p>t</p></div><p>u</p><a>l</a>");
        Element inNote = doc.select("p").get(0), outside = doc.select("p").get(1);

        List<Stylesheet.Rule> rules = sheet.rules();
        // A selector list yields one rule per selector, and media rules are kept and tested only
        // when matching, so the rules run h1, .note p, blue p, green p, p::before, a:hover.
        assertEquals(List.of("h1", "p", "p", "p", "p", "a"), rules.stream().map(r -> r.selector().subject().tag).toList());
        assertEquals(new Declaration("color", "red", true), rules.get(1).declarations().get(0));
        assertTrue(rules.get(0).order() < rules.get(1).order());

        // Matching uses an 800 by 600 viewport, so the min-width 500px rule applies and the
        // max-width 100px rule never does. Kind 1 selects the ::before rule.
        assertEquals(List.of(rules.get(1), rules.get(2)), collect(sheet, inNote, 0, false));
        assertEquals(List.of(rules.get(2)), collect(sheet, outside, 0, false));
        assertEquals(List.of(rules.get(4)), collect(sheet, outside, 1, false));
        // Hover rules are handed over for the pass to test in its state.
        assertEquals(List.of(rules.get(5)), collect(sheet, doc.selectFirst("a"), 0, true));

        List<Stylesheet.Keyframe> spin = sheet.keyframes.get("spin");
        // Keyframes are ordered by offset, so from (0.0) comes before to (1.0) although it was
        // written after. The margin shorthand is expanded into margin-top.
        assertEquals(List.of(0.0, 1.0), spin.stream().map(Stylesheet.Keyframe::offset).toList());
        assertEquals("4px", spin.get(1).values().get("margin-top"));
    }

    /** The rules collected the way Styler does: every ancestor pushed first. */
    private static List<Stylesheet.Rule> collect(Stylesheet sheet, Element e, int kind, boolean dynamic) {
        Matcher m = new Matcher(Selector.State.NONE, false, 800, 600);
        // Pushes the nearest parent first and the root last.
        for (Element p = e.parent(); p != null; p = p.parent()) m.ancestors.push(p);
        List<Stylesheet.Rule> matched = new ArrayList<>(), states = new ArrayList<>();
        m.collect(sheet, e, kind, matched, states);
        return dynamic ? states : matched;
    }

    @Test
    void readsDeclarationsOfAStyleAttribute() {
        // The property name is lowercased, and a spaced "! important" still counts as important.
        // The url is resolved against BASE with its space encoded, and the custom property keeps
        // its case and its escaped semicolon. The empty declaration and "bad" with no colon are
        // dropped, the comment is removed, and the quoted semicolon is kept.
        assertEquals(List.of(new Declaration("background", "url(\"http://h/a/i%20j.png\") no-repeat", true),
                        new Declaration("--Gap", "a\\;b", false), new Declaration("content", "\"x;y\"", false)),
                CssParser.declarations("BACKGROUND: url('i j.png') no-repeat ! important; --Gap: a\\;b;;"
                        + " bad; content: /* c */ \"x;y\"", BASE));
        // Unquoting removes the single quotes, turns \" into a quote, and reads \e9 followed by
        // its terminating space as é.
        assertEquals("x\"y\u00e9", CssParser.unquote("'x\\\"y\\e9 '"));
    }
}
