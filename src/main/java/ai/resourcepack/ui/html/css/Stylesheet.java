package ai.resourcepack.ui.html.css;

import ai.resourcepack.ui.html.text.Fonts;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** A parsed style sheet: its rules in source order, its keyframes and its font faces. */
public final class Stylesheet {

    /** One selector of a rule's selector list with the rule's declarations; {@code media} is null outside {@code @media}. */
    public record Rule(Selector selector, List<Declaration> declarations, int order, Media media) {
    }

    /** One keyframe: its position from 0 to 1 and its longhand values. */
    public record Keyframe(double offset, Map<String, String> values) {
    }

    private static final String[] KINDS = {null, "before", "after", "placeholder", "marker"};

    private final List<Rule> rules;
    /** The {@code @keyframes} by name, each list sorted by offset. */
    public final Map<String, List<Keyframe>> keyframes;
    /** The {@code @font-face} faces whose font file could be read. */
    public final List<Fonts.PageFont> fonts;
    /** The rules that can match, by pseudo kind as {@link Matcher#collect} takes it. */
    final List<List<Rule>> kinds = new ArrayList<>();
    /** The rules that read {@code :hover} or {@code :active}. */
    private final List<Rule> states = new ArrayList<>();

    Stylesheet(List<Rule> rules, Map<String, List<Keyframe>> keyframes, List<Fonts.PageFont> fonts) {
        this.rules = List.copyOf(rules);
        this.keyframes = keyframes;
        this.fonts = List.copyOf(fonts);
        for (String kind : KINDS) {
            List<Rule> of = new ArrayList<>();
            for (Rule r : rules) {
                if (!r.selector().never && Objects.equals(r.selector().pseudoElement, kind)) of.add(r);
            }
            kinds.add(of);
        }
        for (Rule r : rules) {
            if (r.selector().dynamic && !r.selector().never) states.add(r);
        }
    }

    public List<Rule> rules() {
        return rules;
    }

    /**
     * The element and those of its ancestors whose hover (or, with
     * {@code press}, active) state some rule reads, nearest first. Pointing
     * at two elements with equal keys paints the same; empty when no rule
     * reads the state of any of them.
     */
    public List<Element> stateKey(Element e, boolean press) {
        String pseudo = press ? "active" : "hover";
        Selector.State[] states = {state(e), Selector.State.NONE};
        List<Element> out = new ArrayList<>();
        for (Element x = e; x != null && !(x instanceof Document); x = x.parent()) {
            boolean read = false;
            for (Rule r : this.states) {
                for (Selector.Compound c : r.selector().compounds) {
                    read |= reads(c, pseudo) && matches(c, x, states);
                }
                if (read) break;
            }
            if (read) out.add(x);
        }
        return out;
    }

    /**
     * True when a change of the element's hover or press state only changes
     * paint order: every rule that reads its state has it as the subject and
     * sets nothing but {@code z-index}.
     */
    public boolean orderOnly(Element e) {
        Selector.State[] states = {state(e), Selector.State.NONE};
        boolean any = false;
        for (Rule r : this.states) {
            List<Selector.Compound> compounds = r.selector().compounds;
            for (int i = 0; i < compounds.size(); i++) {
                Selector.Compound c = compounds.get(i);
                if (!(reads(c, "hover") || reads(c, "active")) || !matches(c, e, states)) continue;
                if (i < compounds.size() - 1 || r.selector().pseudoElement != null) return false;
                for (Declaration d : r.declarations()) {
                    if (!d.property().equals("z-index")) return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** The state in which the element and its ancestors are hovered and pressed. */
    private static Selector.State state(Element e) {
        Set<Element> chain = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Element x = e; x != null; x = x.parent()) chain.add(x);
        return new Selector.State(chain, chain);
    }

    /** Whether the compound can match the element in one of the states. */
    private static boolean matches(Selector.Compound c, Element e, Selector.State[] states) {
        Document doc = e.ownerDocument();
        boolean quirks = doc != null && doc.quirksMode() == Document.QuirksMode.quirks;
        for (Selector.State s : states) {
            if (Selector.matchCompound(c, e, s, quirks)) return true;
        }
        return false;
    }

    /** Whether the compound reads the pseudo-class, itself or inside an argument. */
    private static boolean reads(Selector.Compound c, String pseudo) {
        for (Selector.Pseudo p : c.pseudos) {
            if (p.name().equals(pseudo)) return true;
            if (p.args() == null) continue;
            for (Selector s : p.args()) {
                for (Selector.Compound d : s.compounds) {
                    if (reads(d, pseudo)) return true;
                }
            }
        }
        return false;
    }
}
