package ai.resourcepack.ui.html.css;

import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.List;

/**
 * Selector matching for one styling pass: a viewport for {@code @media}, a
 * hover/press state, quirks mode, and the ancestor filter the walk keeps.
 */
public final class Matcher {

    /** Filled by the walk: every ancestor of the element being matched. */
    public final AncestorFilter ancestors = new AncestorFilter();
    private final Selector.State state;
    private final boolean quirks;
    private final double vw;
    private final double vh;

    public Matcher(Selector.State state, boolean quirks, double vw, double vh) {
        this.state = state;
        this.quirks = quirks;
        this.vw = vw;
        this.vh = vh;
    }

    /**
     * Appends the sheet's rules for the element ({@code kind} 0) or its
     * {@code ::before}, {@code ::after}, {@code ::placeholder}, {@code ::marker}
     * (1 to 4), in source order: those that match to {@code matched}, and
     * those that read {@code :hover}/{@code :active} and may match in some
     * state to {@code dynamic}, to be tested with {@link #matches} each pass.
     */
    public void collect(Stylesheet sheet, Element e, int kind, List<Stylesheet.Rule> matched,
            List<Stylesheet.Rule> dynamic) {
        long mask = AncestorFilter.mask(e);
        for (Stylesheet.Rule r : sheet.kinds.get(kind)) {
            Selector s = r.selector();
            if ((s.subjectMask & ~mask) != 0 || !ancestors.mayHave(s.ancestorHashes)
                    || r.media() != null && !r.media().matches(vw, vh)) {
                continue;
            }
            if (s.dynamic) {
                dynamic.add(r);
            } else if (s.matches(e, state, quirks)) {
                matched.add(r);
            }
        }
    }

    public boolean matches(Stylesheet.Rule r, Element e) {
        return r.selector().matches(e, state, quirks);
    }
}
