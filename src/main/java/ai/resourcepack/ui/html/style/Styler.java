package ai.resourcepack.ui.html.style;

import ai.resourcepack.ui.html.RenderBudget;
import ai.resourcepack.ui.html.css.CssParser;
import ai.resourcepack.ui.html.css.Declaration;
import ai.resourcepack.ui.html.css.Matcher;
import ai.resourcepack.ui.html.css.Selector;
import ai.resourcepack.ui.html.css.Shorthands;
import ai.resourcepack.ui.html.css.Stylesheet;
import ai.resourcepack.ui.html.res.AnimatedPicture;
import ai.resourcepack.ui.html.res.Resources;
import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

/**
 * Cascades the rules of two stylesheets (the built-in defaults and the
 * document's own) onto a tree of elements, producing the computed
 * {@link Style} for every element, plus the {@code ::before}/{@code ::after}/
 * {@code ::placeholder}/{@code ::marker} pseudo-element styles.
 *
 * <p>Two kinds of reuse keep this cheap:
 *
 * <ol>
 *   <li>{@link #styles} is shared per distinct (applied rule set, parent
 *       computed style, parent custom properties, parent declarations) for
 *       elements without a style attribute or presentational attributes,
 *       so a list with a thousand plain children computes its cascade once;</li>
 *   <li>every pass is recorded per styled root, keyed by node position: the
 *       tag, the child count (a guard), the rules matched and the resulting
 *       style. A later pass with the same stylesheets and viewport reuses a
 *       node's recorded style while its parent did and the same rules still
 *       apply; otherwise the node is computed fresh.</li>
 * </ol>
 *
 * <p>Animated nodes are never reused or shared. UA rules are collected before
 * author rules, so author rules sort after them and take precedence.
 */
public final class Styler {

    private final Stylesheet ua;
    private final Stylesheet author;
    private final double vw;
    private final double vh;
    private final Selector.State state;
    private final URI base;
    private final RenderBudget budget;
    public final Map<Element, Style> styles = new IdentityHashMap<>();
    public final Map<Element, Style> before = new IdentityHashMap<>();
    public final Map<Element, Style> after = new IdentityHashMap<>();
    public final Map<Element, Style> placeholder = new IdentityHashMap<>();
    /** The {@code ::marker} styles of list items. */
    public final Map<Element, Style> marker = new IdentityHashMap<>();
    /** Each element's declarations for non-inherited properties, read when a
     *  descendant asks to {@code inherit} one of them. */
    private final Map<Element, Map<String, String>> declared = new IdentityHashMap<>();
    /** Custom properties in force at each element, as a chain of per-element
     *  changes rather than a full copy of its ancestors'. */
    private final Map<Element, Customs> customs = new IdentityHashMap<>();
    private double rootFontSize = 16.0;
    private Matcher matcher;
    private Memo previous;
    private Memo memo;
    private int next;
    private final List<Stylesheet.Rule> matched = new ArrayList<>();
    private final List<Stylesheet.Rule> dynamic = new ArrayList<>();
    /**
     * The cache lives as long as this Styler and spans every pass it runs.
     */
    private final Map<Shared, Shared> shared = new HashMap<>();
    /** Reused scratch for the presentational-attribute check in {@link #plain}. */
    private final List<Weighted> scratch = new ArrayList<>();
    /** The animation state for this render, or {@code null} when there is none. */
    private final Motion motion;
    /** The resources whose animated pictures are reported to {@link #motion};
     *  {@code null} until {@link #showing} is called. */
    private Resources pictures;
    /** Bound on the length of an expanded custom property. */
    private static final int MAX_EXPANDED = 1 << 20;

    public Styler(Stylesheet ua, Stylesheet author, double vw, double vh, Selector.State state, URI base,
            RenderBudget budget) {
        this.ua = ua;
        this.author = author;
        this.vw = vw;
        this.vh = vh;
        this.state = state;
        this.base = base;
        this.budget = budget;
        // The motion state is captured once, at construction, and used by every pass of this
        // Styler.
        this.motion = Motion.current();
    }

    /** A declaration paired with its cascade position, collected from
     *  every matching rule plus inline style, then sorted. Lower tiers
     *  lose: UA normal 0, presentational 1, author normal 2, inline 3,
     *  author important 4, inline important 5, UA important 6. */
    private record Weighted(int tier, int specificity, int order, Declaration d) {
    }

    public void run(Element root) {
        Document doc = root.ownerDocument();
        matcher = new Matcher(state, doc != null && doc.quirksMode() == Document.QuirksMode.quirks, vw, vh);
        // The walked root's ancestors are pushed first, so selectors with ancestor combinators
        // also match when only a subtree is styled.
        for (Element p = root.parent(); p != null; p = p.parent()) {
            matcher.ancestors.push(p);
        }
        previous = Memo.take(root, this);
        // The array is sized from the previous pass's node count, so an unchanged tree needs no
        // growth.
        memo = new Memo(ua, author, vw, vh, previous == null ? 64 : previous.size);
        /* Only a pass that finished becomes the next memo; an aborted pass
         * keeps the previous one. */
        boolean done = false;
        if (motion != null) {
            // begin runs before any node is styled. end runs only when the walk completed.
            motion.begin();
        }
        try {
            walk(root, null, true);
            done = true;
            if (motion != null) {
                motion.end();
            }
        } finally {
            // size is recorded even for an aborted pass, but only a finished memo is kept. After
            // an abort the previous memo goes back unchanged.
            memo.size = next;
            Memo.keep(root, done ? memo : previous);
        }
    }

    /** Sets the resources used to find the animated pictures that styled
     *  elements show. */
    public void showing(Resources res) {
        pictures = res;
    }

    /** Reports each animated picture shown by the element, its background
     *  layers, its content or its {@code ::before}/{@code ::after} to the
     *  motion state. */
    private void notePictures(Element e, Style s) {
        String src = switch (e.normalName()) {
            case "img" -> e.hasAttr("src") ? e.attr("src")
                    : e.attr("srcset").trim().split("[\\s,]")[0];
            case "input", "embed" -> e.attr("src");
            case "video" -> e.attr("poster");
            case "object" -> e.attr("data");
            default -> "";
        };
        if (!src.isBlank()) {
            note(e, CssParser.resolve(base, src));
        }
        notePictures(e, s.backgroundImages, s.content);

        Style b = before.get(e);
        Style a = after.get(e);
        if (b != null) {
            notePictures(e, b.backgroundImages, b.content);
        }
        if (a != null) {
            notePictures(e, a.backgroundImages, a.content);
        }
    }

    private void notePictures(Element e, java.util.List<String> layers, String content) {
        for (String layer : layers) {
            note(e, url(layer));
        }
        if (content != null) { /* content: url(...) */
            note(e, url(content));
        }
    }

    private void note(Element e, String uri) {
        // pictures is non-null here because the only caller checks it first.
        if (uri != null && pictures.image(uri) instanceof AnimatedPicture a) {
            motion.picture(e, a);
        }
    }

    /** The first {@code url(...)} argument in a value, unquoted, or
     *  {@code null} when there is none. */
    private static String url(String value) {
        // The search ignores case. For example, url("x.gif") no-repeat yields x.gif, and a value
        // without a closing parenthesis yields null.
        int at = value.toLowerCase(Locale.ROOT).indexOf("url(");
        int close = at < 0 ? -1 : value.indexOf(')', at);
        if (close < 0) {
            return null;
        }
        String u = value.substring(at + 4, close).trim();
        return u.length() >= 2 && (u.charAt(0) == '"' || u.charAt(0) == '\'')
                ? u.substring(1, u.length() - 1) : u;
    }

    /**
     * One element's turn in the walk: re-match it, or keep the previous
     * computation when nothing it depends on has moved, then descend.
     *
     * @param contained whether the parent kept its result from the previous pass
     */
    private void walk(Element e, Element parent, boolean contained) {
        budget.check();
        // Nodes are numbered in pre-order, and that index is the only key into the memo. Any
        // change to the visit order, or any skipped subtree that fails to advance next, shifts
        // every later node onto another node's record.
        int at = next++;
        Node old = previous == null ? null : previous.node(at);
        if (old != null && !old.fits(e)) {
            /* Not the document we styled before. */
            previous = null;
            old = null;
        }
        Node node = new Node(e);
        memo.put(at, node);

        // found() returns the recorded Found instance itself when nothing changed, so the identity
        // test below means "same rules matched".
        Found found = found(e, 0, old);
        node.found[0] = found;

        /* Keep the old result when the parent kept its own and the same
         * rules apply; a node that animates is always recomputed. */
        boolean kept = contained && old != null && found == old.found[0];
        if (kept && motion != null && (Motion.moves(old.declared) || motion.tracks(at))) {
            kept = false;
        }
        Style s;
        Customs own;
        Map<String, String> decl;
        if (kept) {
            s = old.style;
            own = old.customs;
            decl = old.declared;
        } else {
            Style parentStyle = parent == null ? null : styles.get(parent);
            Customs parentCustoms = parent == null ? Customs.NONE : customs.get(parent);

            /* An attribute-free child of the same parent, with the same
             * rule set, reaches an identical result. */
            Shared key = parent != null && plain(e)
                    ? new Shared(0, found, parentStyle, parentCustoms, declared.get(parent)) : null;
            Shared same = key == null ? null : shared.get(key);
            /* Animated nodes are styled in their own right, never shared. */
            if (same != null && motion != null && (Motion.moves(same.declared) || motion.tracks(at))) {
                same = null;
            }

            if (same != null) {
                s = same.style;
                own = same.customs;
                decl = same.declared;
            } else {
                List<Weighted> list = weighted(e, 0, found);
                own = customProps(list, parentCustoms);
                Map<String, String> all = resolve(list, own, parent);
                boolean animated = motion != null && (Motion.moves(all) || motion.tracks(at));
                if (animated) {
                    motion.apply(at, e, all, author);
                }
                s = Style.compute(all, parentStyle, rootFontSize, vw, vh);
                decl = notInherited(all);
                // An animated result is never stored, so a sibling cannot pick up a style that
                // motion.apply has changed.
                if (key != null && !animated) {
                    shared.put(key, key.with(s, own, decl));
                }
            }
        }

        node.style = s;
        node.customs = own;
        node.declared = decl;
        // These maps must be filled before the pseudo-elements and children are styled, because
        // both read the parent's custom properties and declarations from them.
        customs.put(e, own);
        declared.put(e, decl);
        // Only the walked root sets the rem basis, and it does so before its pseudo-elements and
        // descendants are computed. Every other node leaves it unchanged.
        rootFontSize = parent == null ? s.fontSize : rootFontSize;
        styles.put(e, s);
        // A display: none element gets no pseudo-elements, no picture reports and no styled
        // children.
        if (!s.display.equals("none")) {
            pseudo(e, 1, s, own, decl, before, old, node, kept);
            pseudo(e, 2, s, own, decl, after, old, node, kept);
            if (e.hasAttr("placeholder")) {
                pseudo(e, 3, s, own, decl, placeholder, old, node, kept);
            }
            if (s.display.equals("list-item")) {
                pseudo(e, 4, s, own, decl, marker, old, node, kept);
            }
            if (pictures != null && motion != null) {
                notePictures(e, s);
            }
            // Pushed before the children are walked and popped after, so the stack holds exactly
            // the current element's ancestors during matching.
            matcher.ancestors.push(e);
            for (Element child : e.children()) {
                walk(child, e, kept);
            }
            matcher.ancestors.pop(e);
        } else {
            /* Descendants are not styled, but still take up their indices
             * so the memo positions stay aligned. */
            next += descendants(e);
        }
    }

    private static int descendants(Element e) {
        int n = 0;
        for (Element c = e.firstElementChild(); c != null; c = c.nextElementSibling()) {
            n += 1 + descendants(c);
        }
        return n;
    }

    /** True when no attribute can make {@code e} style differently from its
     *  same-parented siblings, which is the condition to share its style. */
    private boolean plain(Element e) {
        if (!e.attr("style").isBlank()) {
            return false;
        }
        // The shared scratch list avoids an allocation per element. weighted() calls
        // presentational again into its own list.
        scratch.clear();
        presentational(e, scratch);
        return scratch.isEmpty();
    }

    private void pseudo(Element e, int kind, Style parentStyle, Customs parentCustoms,
            Map<String, String> parentDeclared, Map<Element, Style> into, Node old, Node node, boolean kept) {
        Found found = found(e, kind, old);
        node.found[kind] = found;
        Style st;
        // old is non-null whenever kept is true. A null recorded Found, from a pseudo kind not
        // computed last pass, never equals the current one, so that kind is computed fresh.
        if (kept && found == old.found[kind]) {
            st = old.pseudo[kind]; /* exact reuse: 'null' included */
        } else if (found == Found.NONE && kind != 3) {
            st = null; /* no matching rules, no pseudo-element */
        } else {
            Shared key = new Shared(kind, found, parentStyle, parentCustoms, parentDeclared);
            Shared same = shared.get(key);
            if (same != null) {
                st = same.style;
            } else {
                st = null;
                List<Weighted> list = weighted(e, kind, found);
                /* ::placeholder is computed even without rules;
                 * ::before/::after need a content value to generate. */
                if (!list.isEmpty() || kind == 3) {
                    Customs own = customProps(list, parentCustoms);
                    // For a pseudo-element the element itself is the parent, so an explicit
                    // inherit reads the element's own declarations. Those are put into declared
                    // before any pseudo call.
                    Map<String, String> decl = resolve(list, own, e);
                    String content = decl.get("content");
                    // Kinds 3 and 4, ::placeholder and ::marker, always produce a style. Kinds 1
                    // and 2, ::before and ::after, need a content value other than none or normal.
                    boolean drawn = (kind != 1 && kind != 2)
                            || (content != null && !content.equals("none") && !content.equals("normal"));
                    if (drawn) {
                        st = Style.compute(decl, parentStyle, rootFontSize, vw, vh);
                    }
                }
                // The result is stored even when it is null, so later siblings without a generated
                // pseudo-element skip the cascade as well.
                shared.put(key, key.with(st, null, null));
            }
        }
        node.pseudo[kind] = st;
        if (st != null) {
            into.put(e, st);
        }
    }

    /** Cache key for a shared computation: the pseudo kind, the applied rules
     *  and the identity of the parent's style, custom properties and
     *  declarations. */
    private static final class Shared {
        final int kind;
        final Stylesheet.Rule[] rules;
        final Style parent;
        final Customs parentCustoms;
        final Map<String, String> parentDeclared;
        final int hash;
        /* Outputs, filled in after the key is built; not part of equality. */
        Style style;
        Customs customs;
        Map<String, String> declared;

        Shared(int kind, Found found, Style parent, Customs parentCustoms, Map<String, String> parentDeclared) {
            this.kind = kind;
            this.rules = found.applied();
            this.parent = parent;
            this.parentCustoms = parentCustoms;
            this.parentDeclared = parentDeclared;
            int h = kind;
            // The hash is built from rule order numbers and identity hashes, to match equals,
            // which compares by identity.
            for (Stylesheet.Rule r : rules) {
                h = 31 * h + r.order();
            }
            h = 31 * h + System.identityHashCode(parent);
            h = 31 * h + System.identityHashCode(parentCustoms);
            hash = 31 * h + System.identityHashCode(parentDeclared);
        }

        /** Records the outputs and returns this. */
        Shared with(Style style, Customs customs, Map<String, String> declared) {
            this.style = style;
            this.customs = customs;
            this.declared = declared;
            return this;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Shared k) || k.hash != hash || k.kind != kind || k.parent != parent
                    || k.parentCustoms != parentCustoms || k.parentDeclared != parentDeclared || k.rules.length != rules.length) {
                return false;
            }
            for (int i = 0; i < rules.length; i++) {
                if (k.rules[i] != rules[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A recorded Found is reused without matching again. When it has no dynamic rules it is
     * returned as is. Otherwise only its dynamic rules are tested again, and the same instance is
     * returned when every hit is unchanged, which keeps the identity checks in walk and pseudo
     * valid.
     */
    private Found found(Element e, int kind, Node old) {
        Found was = old == null ? null : old.found[kind];
        if (was != null) {
            if (was.dynamic.length == 0) {
                return was;
            }
            /* Re-evaluate only the recorded dynamic rules for the current
             * element state. */
            boolean[] hits = new boolean[was.dynamic.length];
            for (int i = 0; i < hits.length; i++) {
                hits[i] = matcher.matches(was.dynamic[i], e);
            }
            return Arrays.equals(hits, was.hits) ? was : new Found(was.fixed, was.fixedUa, was.dynamic, was.dynamicUa, hits);
        }

        /* UA rules are collected first; the recorded counts mark where they end. */
        matched.clear();
        dynamic.clear();
        matcher.collect(ua, e, kind, matched, dynamic);
        // collect appends, so these counts mark where the UA rules end. For example, 3 UA rules
        // and 2 author rules give fixedUa 3, and indices 3 and 4 are author rules.
        int fixedUa = matched.size();
        int dynamicUa = dynamic.size();
        matcher.collect(author, e, kind, matched, dynamic);
        if (matched.isEmpty() && dynamic.isEmpty()) {
            return Found.NONE;
        }
        // matched and dynamic are scratch lists reused by the next call, so the rules are copied
        // out into arrays here.
        Stylesheet.Rule[] d = dynamic.toArray(Found.NO_RULES);
        boolean[] hits = new boolean[d.length];
        for (int i = 0; i < d.length; i++) {
            hits[i] = matcher.matches(d[i], e);
        }
        return new Found(matched.toArray(Found.NO_RULES), fixedUa, d, dynamicUa, hits);
    }

    private List<Weighted> weighted(Element e, int kind, Found found) {
        /* Ties within a tier and specificity are broken by rule order. */
        List<Weighted> out = new ArrayList<>();
        for (int i = 0; i < found.fixed.length; i++) {
            add(found.fixed[i], i < found.fixedUa, out);
        }
        for (int i = 0; i < found.dynamic.length; i++) {
            if (found.hits[i]) {
                add(found.dynamic[i], i < found.dynamicUa, out);
            }
        }
        if (kind == 0) {
            /* Presentational hints sit just above UA normal; the style
             * attribute beats author normal rules, and its !important
             * beats author !important. */
            presentational(e, out);
            String inline = e.attr("style");
            if (!inline.isBlank()) {
                int i = 0;
                for (Declaration d : CssParser.declarations(inline, base)) {
                    // Inline declarations use specificity 0 and their own position as order. Tiers
                    // 3 and 5 hold nothing else, so only that order separates them.
                    out.add(new Weighted(d.important() ? 5 : 3, 0, i++, d));
                }
            }
        }
        // List.sort is stable, so presentational hints, which all have order 0, keep the order in
        // which they were added.
        out.sort((a, b) -> a.tier != b.tier ? Integer.compare(a.tier, b.tier)
                : a.specificity != b.specificity ? Integer.compare(a.specificity, b.specificity)
                : Integer.compare(a.order, b.order));
        return out;
    }

    private static void add(Stylesheet.Rule r, boolean ua, List<Weighted> out) {
        for (Declaration d : r.declarations()) {
            // For example, an author rule's !important declaration gets tier 4, above inline
            // normal (3) and below inline !important (5).
            int tier = d.important() ? (ua ? 6 : 4) : (ua ? 0 : 2);
            out.add(new Weighted(tier, r.selector().specificity, r.order(), d));
        }
    }

    /** The rules matched for one pseudo kind on one element, UA rules
     *  before author rules; the two recorded counts tell where the UA
     *  part ends. */
    private static final class Found {
        static final Stylesheet.Rule[] NO_RULES = new Stylesheet.Rule[0];
        static final Found NONE = new Found(NO_RULES, 0, NO_RULES, 0, new boolean[0]);
        /** Rules that always match the element. Dynamic rules depend on
         *  state and are re-tested each pass; {@link #hits} records which
         *  of them match. */
        final Stylesheet.Rule[] fixed;
        final Stylesheet.Rule[] dynamic;
        final int fixedUa;
        final int dynamicUa;
        final boolean[] hits;
        /** Built lazily by {@link #applied()}. */
        private Stylesheet.Rule[] applied;

        Found(Stylesheet.Rule[] fixed, int fixedUa, Stylesheet.Rule[] dynamic, int dynamicUa, boolean[] hits) {
            this.fixed = fixed;
            this.fixedUa = fixedUa;
            this.dynamic = dynamic;
            this.dynamicUa = dynamicUa;
            this.hits = hits;
        }

        /** The fixed rules followed by the dynamic rules that hit. Cached,
         *  since the styling path reads it more than once per node. */
        Stylesheet.Rule[] applied() {
            if (applied == null) {
                int n = fixed.length;
                for (boolean h : hits) {
                    if (h) {
                        n++;
                    }
                }
                // When no dynamic rule hits, the fixed array itself is returned and nothing is
                // copied.
                if (n == fixed.length) {
                    applied = fixed;
                } else {
                    applied = Arrays.copyOf(fixed, n);
                    int k = fixed.length;
                    for (int i = 0; i < hits.length; i++) {
                        if (hits[i]) {
                            applied[k++] = dynamic[i];
                        }
                    }
                }
            }
            return applied;
        }
    }

    /** One visited element of a pass: the facts checked before a node may
     *  reuse what was computed at its position the last time. */
    private static final class Node {
        final String tag;
        final int children;
        /**
         * Indexed by pseudo kind: 0 element, 1 ::before, 2 ::after, 3 ::placeholder, 4 ::marker.
         */
        final Found[] found = new Found[5];
        final Style[] pseudo = new Style[5];
        /** This pass's outputs, recorded once they exist. */
        Style style;
        Customs customs;
        Map<String, String> declared;

        Node(Element e) {
            tag = e.normalName();
            children = e.childrenSize();
        }

        /** True when this node may hold {@code e}'s old results: the same tag
         *  and the same number of children. */
        boolean fits(Element e) {
            // Only the tag and child count are checked. A node whose text or attributes changed
            // still fits, and matching rules again is what catches changes in its rules.
            return tag.equals(e.normalName()) && children == e.childrenSize();
        }
    }

    /** What one styling pass keeps for the next: the matched rules of each
     *  node and the style produced. Held in a {@link WeakHashMap} keyed by
     *  the styled root, so it lives as long as that root. */
    private static final class Memo {
        /**
         * Entries vanish once their root element is no longer reachable.
         */
        private static final Map<Element, Memo> KEPT = Collections.synchronizedMap(new WeakHashMap<>());
        final Stylesheet ua;
        final Stylesheet author;
        final double vw;
        final double vh;
        Node[] nodes;
        int size;

        Memo(Stylesheet ua, Stylesheet author, double vw, double vh, int capacity) {
            this.ua = ua;
            this.author = author;
            this.vw = vw;
            this.vh = vh;
            // The array never starts with fewer than 16 slots, even when the previous pass was
            // smaller.
            this.nodes = new Node[Math.max(16, capacity)];
        }

        /** Takes the kept memo for this root, or {@code null} when there is
         *  none or it belongs to another stylesheet pair or another viewport
         *  (every declaration can read {@code vw}/{@code vh}, so a different
         *  viewport is a different cascade). */
        static Memo take(Element root, Styler s) {
            // The memo is removed while a pass runs and put back by keep, so two passes over one
            // root never write the same memo.
            Memo m = KEPT.remove(root);
            // Stylesheets are compared by identity and the viewport by exact double equality. For
            // example, a width of 800.0 against 800.5 discards the memo.
            return m != null && m.ua == s.ua && m.author == s.author && m.vw == s.vw && m.vh == s.vh ? m : null;
        }

        static void keep(Element root, Memo m) {
            if (m != null) {
                KEPT.put(root, m);
            }
        }

        Node node(int at) {
            // The size check hides stale slots left beyond the end of the previous pass in a
            // reused array.
            return at < size && at < nodes.length ? nodes[at] : null;
        }

        void put(int at, Node n) {
            if (at >= nodes.length) {
                // The array at least doubles. With 16 slots, putting index 16 grows it to 32.
                nodes = Arrays.copyOf(nodes, Math.max(at + 1, nodes.length * 2));
            }
            nodes[at] = n;
        }
    }

    /** Presentational attributes, added at the tier just above UA normal
     *  rules: width/height on replaced elements, tables, cells and inputs,
     *  bgcolor, align and {@code <font color>}. */
    private static void presentational(Element e, List<Weighted> out) {
        String tag = e.normalName();
        switch (tag) {
            case "img", "svg", "video", "canvas", "iframe", "embed", "object", "table", "td", "th", "input" -> {
                dim(e, "width", out);
                dim(e, "height", out);
            }
            default -> {
            }
        }
        if (e.hasAttr("bgcolor")) {
            out.add(new Weighted(1, 0, 0, new Declaration("background-color", e.attr("bgcolor"), false)));
        }
        // align on img adds no declaration.
        if (e.hasAttr("align") && !tag.equals("img")) {
            String a = e.attr("align").toLowerCase(Locale.ROOT);
            /* align= is the older spelling of text-align. On tables it
             * aligns the table itself, which margins express. */
            if (tag.equals("table")) {
                /* Left / right are not supported here. */
                if (a.equals("center")) {
                    // Centering a table is expressed as auto side margins, not text-align.
                    out.add(new Weighted(1, 0, 0, new Declaration("margin-left", "auto", false)));
                    out.add(new Weighted(1, 0, 0, new Declaration("margin-right", "auto", false)));
                }
            } else {
                out.add(new Weighted(1, 0, 0, new Declaration("text-align", a, false)));
            }
        }
        if (tag.equals("font") && e.hasAttr("color")) {
            out.add(new Weighted(1, 0, 0, new Declaration("color", e.attr("color"), false)));
        }
        if (tag.equals("table") && e.hasAttr("cellpadding")) {
            /* cellpadding is not applied. */
        }
    }

    /** A width/height attribute as a presentational hint: a bare number is
     *  pixels, one with % is a percentage, anything else ignored. */
    private static void dim(Element e, String attr, List<Weighted> out) {
        if (!e.hasAttr(attr)) {
            return;
        }
        String v = e.attr(attr).trim();
        // "120" becomes "120px" and "50%" is kept. Values such as "120px", "-5" or "auto" add
        // nothing.
        if (v.matches("\\d+(\\.\\d+)?")) {
            v = v + "px";
        } else if (!v.matches("\\d+(\\.\\d+)?%")) {
            return;
        }
        out.add(new Weighted(1, 0, 0, new Declaration(attr, v, false)));
    }

    /**
     * The custom properties in force for an element: the parent's, extended
     * with those declared here. When nothing declared here differs from the
     * parent, the parent's store is returned as is.
     */
    private static Customs customProps(List<Weighted> list, Customs parent) {
        Map<String, String> own = null;
        for (Weighted w : list) {
            String name = w.d.property();
            if (!name.startsWith("--")) {
                continue;
            }
            if (own == null) {
                // A declaration equal to the inherited value is skipped until the first real
                // difference. If nothing differs, the parent's Customs instance is returned, which
                // keeps the sharing keys of the children identical.
                if (w.d.value().equals(parent.get(name))) {
                    continue;
                }
                own = new HashMap<>();
            }
            own.put(name, w.d.value());
        }
        return own == null ? parent : parent.with(own);
    }

    /** Inherited custom properties as a chain of differences rather than a
     *  whole-of-parent copy. A lookup walks from the element towards the
     *  root; chains deeper than {@link #MAX_DEPTH} are flattened. */
    private static final class Customs {
        static final Customs NONE = new Customs(null, Map.of(), 0);
        private static final int MAX_DEPTH = 16;
        private final Customs parent;
        private final Map<String, String> own;
        private final int depth;

        private Customs(Customs parent, Map<String, String> own, int depth) {
            this.parent = parent;
            this.own = own;
            this.depth = depth;
        }

        /** The effective value of {@code name}, {@code null} when absent. */
        String get(String name) {
            for (Customs c = this; c != null; c = c.parent) {
                String v = c.own.get(name);
                if (v != null) {
                    return v;
                }
            }
            return null;
        }

        /** A derived store for one child; {@code mine} is what the child
         *  itself declared. */
        Customs with(Map<String, String> mine) {
            // Up to 16 links are chained. The 17th derivation copies the whole chain into one map
            // at depth 0, which bounds a lookup to 17 maps.
            if (depth < MAX_DEPTH) {
                return new Customs(this, mine, depth + 1);
            }
            Map<String, String> all = new HashMap<>();
            collect(all);
            all.putAll(mine);
            return new Customs(null, all, 0);
        }

        private void collect(Map<String, String> into) {
            if (parent != null) {
                // The parent is collected first, so values nearer the element overwrite those of
                // its ancestors.
                parent.collect(into);
            }
            into.putAll(own);
        }
    }

    /** The declarations of properties not in {@link Style#INHERITED}, which
     *  descendants read for an explicit {@code inherit}. */
    private static Map<String, String> notInherited(Map<String, String> all) {
        Map<String, String> out = null;
        for (Map.Entry<String, String> en : all.entrySet()) {
            if (Style.INHERITED.contains(en.getKey())) {
                continue;
            }
            if (out == null) {
                out = new HashMap<>();
            }
            out.put(en.getKey(), en.getValue());
        }
        // An element without non-inherited declarations gets an immutable empty map.
        return out == null ? Map.of() : out;
    }

    /** The cascade with custom property references substituted and
     *  shorthands expanded; later entries override earlier ones. Then
     *  {@code inherit} and {@code unset} are resolved: on inherited
     *  properties they are dropped, since inheritance supplies the value;
     *  {@code inherit} on other properties takes the nearest ancestor's
     *  declared value. */
    private Map<String, String> resolve(List<Weighted> list, Customs customs, Element parent) {
        Map<String, String> out = new LinkedHashMap<>();
        Map<String, Optional<String>> expanded = null;
        for (Weighted w : list) {
            String prop = w.d.property();
            if (prop.startsWith("--")) {
                continue;
            }
            String value = w.d.value();
            // The map of expanded names is created per call, so its memoized expansions apply only
            // to this element's custom properties.
            if (value.contains("var(")) {
                if (expanded == null) {
                    expanded = new HashMap<>();
                }
                value = substitute(value, customs, expanded, 0, MAX_EXPANDED);
                if (value == null) {
                    /* The substituted value is invalid at computed value
                     * time: a cycle, a malformed reference, or an unknown
                     * variable with no fallback. The declaration then acts
                     * as unset. */
                    value = "unset";
                }
            }
            // The list is sorted from lowest to highest precedence, so a later put overwrites the
            // earlier value of the same longhand.
            Shorthands.expand(prop, value, out::put);
        }

        // The entries are copied because the loop removes from and writes to out.
        for (Map.Entry<String, String> entry : new ArrayList<>(out.entrySet())) {
            String v = entry.getValue().trim().toLowerCase(Locale.ROOT);
            // inherit on any property is handled here, and unset only on inherited ones. unset on
            // a non-inherited property stays in the map as it is.
            if (!(v.equals("inherit") || v.equals("unset") && Style.INHERITED.contains(entry.getKey()))) {
                continue;
            }
            if (Style.INHERITED.contains(entry.getKey())) {
                out.remove(entry.getKey()); /* inheritance supplies it anyway */
                continue;
            }
            /* inherit of a non-inherited property takes the nearest ancestor's declaration. */
            String inherited = null;
            // declared holds only non-inherited declarations, and it has no entry for elements
            // outside the walked subtree. The search goes up until some ancestor declared this
            // property.
            for (Element p = parent; p != null && inherited == null; p = p.parent()) {
                Map<String, String> d = declared.get(p);
                if (d != null) {
                    inherited = d.get(entry.getKey());
                }
            }
            if (inherited != null && !inherited.equalsIgnoreCase("inherit")) {
                out.put(entry.getKey(), inherited);
            } else {
                // When no ancestor declared the property, it is dropped, and Style.compute then
                // applies its own default.
                out.remove(entry.getKey());
            }
        }
        return out;
    }

    /** Replaces the {@code var()} references in a value. {@code null} when a
     *  reference is invalid, nesting goes deeper than 16 or the result grows
     *  beyond {@code limit}. */
    private static String substitute(String value, Customs customs, Map<String, Optional<String>> expanded,
            int depth, int limit) {
        // Nesting is capped at 16 levels and the output at MAX_EXPANDED (1,048,576 chars), either
        // of which yields null.
        if (depth > 16) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (true) {
            int at = value.indexOf("var(", i);
            if (at < 0) {
                b.append(value, i, value.length());
                return b.length() > limit ? null : b.toString();
            }
            b.append(value, i, at);
            // at + 3 is the opening parenthesis. For "var(--a, calc(1px + 2px))" the close is the
            // final parenthesis, not the one after 2px.
            int close = closeParen(value, at + 3);
            if (close < 0) {
                return null;
            }
            String inside = value.substring(at + 4, close);
            // Only a comma at nesting depth 0 splits name from fallback, so "var(--f, a, b)" has
            // the fallback "a, b".
            int comma = topComma(inside);
            String name = (comma < 0 ? inside : inside.substring(0, comma)).trim();
            String fallback = comma < 0 ? null : inside.substring(comma + 1).trim();
            String custom = customs.get(name);
            String v;
            // A custom property whose value is whitespace only counts as unset when a fallback is
            // given.
            if (custom != null && (!custom.isBlank() || fallback == null)) {
                v = custom.contains("var(") ? expand(name, custom, customs, expanded, depth) : custom;
            } else {
                v = fallback != null && fallback.contains("var(")
                        ? substitute(fallback, customs, expanded, depth + 1, limit) : fallback;
            }
            if (v == null) {
                return null;
            }
            b.append(v);
            if (b.length() > limit) {
                return null;
            }
            i = close + 1;
        }
    }

    /** A custom property's value with its own references expanded, memoized
     *  per name. A name met again while it is still being expanded is a
     *  cycle and yields {@code null}. */
    private static String expand(String name, String custom, Customs customs, Map<String, Optional<String>> expanded,
            int depth) {
        Optional<String> done = expanded.get(name);
        if (done != null) {
            return done.orElse(null);
        }
        // An empty placeholder marks the name as in progress. Meeting it again during its own
        // expansion returns null, and so does a name whose expansion already failed.
        expanded.put(name, Optional.empty());
        String v = substitute(custom, customs, expanded, depth + 1, MAX_EXPANDED);
        expanded.put(name, Optional.ofNullable(v));
        return v;
    }

    private static int closeParen(String s, int open) {
        int depth = 0;
        for (int k = open; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return k;
            }
        }
        return -1;
    }

    private static int topComma(String s) {
        int depth = 0;
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                return k;
            }
        }
        return -1;
    }

    /** The user-agent stylesheet. */
    public static final String UA_CSS = """
            html, address, blockquote, body, dd, div, dl, dt, fieldset, form, frame, frameset, h1, h2, h3, h4, h5, h6, noframes,
            ol, p, ul, center, dir, hr, menu, pre, header, footer, nav, section, article, aside, main, figure, figcaption,
            details, summary, hgroup, legend, search, dialog[open], picture > source { display: block }
            head, script, style, title, meta, link, template, noscript, [hidden], datalist, param, source, track, area, base,
            dialog:not([open]), input[type=hidden], details:not([open]) > :not(summary) { display: none }
            html { color: canvastext; font-family: serif; font-size: 16px; line-height: normal }
            body { margin: 8px }
            li { display: list-item; text-align: match-parent }
            table { display: table; border-collapse: separate; border-spacing: 2px; box-sizing: border-box; text-indent: 0 }
            caption { display: table-caption; text-align: center }
            thead { display: table-header-group; vertical-align: middle }
            tbody { display: table-row-group; vertical-align: middle }
            tfoot { display: table-footer-group; vertical-align: middle }
            tr { display: table-row; vertical-align: inherit }
            td, th { display: table-cell; vertical-align: middle; padding: 1px }
            th { font-weight: bold; text-align: center }
            col { display: table-column } colgroup { display: table-column-group }
            h1 { font-size: 2em; margin-top: 0.67em; margin-bottom: 0.67em; font-weight: bold }
            h2 { font-size: 1.5em; margin-top: 0.83em; margin-bottom: 0.83em; font-weight: bold }
            h3 { font-size: 1.17em; margin-top: 1em; margin-bottom: 1em; font-weight: bold }
            h4 { margin-top: 1.33em; margin-bottom: 1.33em; font-weight: bold }
            h5 { font-size: 0.83em; margin-top: 1.67em; margin-bottom: 1.67em; font-weight: bold }
            h6 { font-size: 0.67em; margin-top: 2.33em; margin-bottom: 2.33em; font-weight: bold }
            p, dl, pre, menu { margin-top: 1em; margin-bottom: 1em }
            blockquote, figure { margin: 1em 40px }
            ol, ul { margin-top: 1em; margin-bottom: 1em; padding-left: 40px }
            menu { padding-left: 40px }
            ol { list-style-type: decimal }
            ul ul, ol ul { list-style-type: circle }
            ol ol ul, ol ul ul, ul ol ul, ul ul ul { list-style-type: square }
            ul ul, ul ol, ol ul, ol ol { margin-top: 0; margin-bottom: 0 }
            dd { margin-left: 40px }
            b, strong { font-weight: bolder }
            i, em, cite, var, dfn, address { font-style: italic }
            code, kbd, samp, pre, tt { font-family: monospace }
            pre { white-space: pre }
            small { font-size: smaller }
            big { font-size: larger }
            sub { vertical-align: sub; font-size: smaller }
            sup { vertical-align: super; font-size: smaller }
            a:any-link { color: #0000ee; text-decoration: underline; cursor: pointer }
            u, ins { text-decoration: underline }
            s, strike, del { text-decoration: line-through }
            mark { background-color: yellow; color: black }
            center { text-align: center }
            hr { color: gray; border-style: inset; border-width: 1px; margin: 0.5em auto; overflow: hidden }
            img, svg, video, canvas, iframe, embed, object { overflow: clip }
            button, input, select, textarea { display: inline-block; font-family: system-ui, sans-serif; font-size: 13.333px;
                font-weight: 400; color: fieldtext; letter-spacing: normal; text-transform: none; text-indent: 0; text-align: start;
                box-sizing: border-box; line-height: normal }
            input, textarea, select { background-color: field; border: 1px solid #767676; border-radius: 2px }
            input { padding: 1px 2px; width: 150px; white-space: pre }
            input[type=checkbox], input[type=radio] { width: 13px; height: 13px; padding: 0; margin: 3px 3px 3px 4px }
            input[type=radio] { border-radius: 50% }
            input[type=range] { width: 129px; height: 16px; border: none; background: transparent }
            input[type=submit], input[type=button], input[type=reset], button { background-color: #efefef; color: buttontext;
                border: 1px solid #767676; border-radius: 3px; padding: 1px 6px; text-align: center; cursor: pointer; width: auto; white-space: nowrap }
            textarea { padding: 2px; white-space: pre-wrap; width: 182px; height: 36px; vertical-align: text-bottom }
            select { padding: 1px 2px 1px 4px; white-space: nowrap }
            ::placeholder { color: #757575 }
            fieldset { margin: 0 2px; padding: 0.35em 0.75em 0.625em; border: 2px groove #c0c0c0 }
            legend { padding: 0 2px }
            summary { display: list-item; list-style: disclosure-closed inside; cursor: pointer }
            details[open] > summary { list-style-type: disclosure-open }
            progress { display: inline-block; width: 160px; height: 16px }
            meter { display: inline-block; width: 80px; height: 16px }
            """;
}
