/*
 * Turns CSS selector text into a chain of compounds joined by combinator characters, and tests
 * that chain against elements of the bundled jsoup node tree. parseList splits on commas, parse
 * walks one complex selector, and compound fills each Compound, recursing through parseList for
 * :is/:not arguments. The private constructor then precomputes specificity, the pseudo-element,
 * the dynamic and never flags, and hash data for AncestorFilter. matches walks the compounds right
 * to left from the subject element, using failure codes that let combinator searches stop early.
 * Unsupported pseudo-classes and pseudo-elements set never rather than rejecting the selector.
 */
package ai.resourcepack.ui.html.css;

import ai.resourcepack.ui.libs.jsoup.nodes.Document;
import ai.resourcepack.ui.libs.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Precompiled CSS selector. Pseudo-class arguments nested deeper than {@link #MAX_NESTING}
 * levels make the compound never match.
 */
public final class Selector {

    /** Dynamic interaction state read by {@code :hover} / {@code :active}. */
    public record State(Set<Element> hovered, Set<Element> active) {
        /**
         * Shared empty state; with it, :hover and :active never match.
         */
        public static final State NONE = new State(Set.of(), Set.of());
    }

    /**
     * Compounds in source order, left to right; the last one is the subject tested against the
     * element itself.
     */
    final List<Compound> compounds;
    /**
     * One entry per gap between compounds, so its size is compounds.size() - 1; entry i joins
     * compound i to compound i+1 and is one of ' ', '>', '+', '~'.
     */
    final List<Character> combinators;
    /** CSS specificity weighted as {@code ids * 10000 + classes * 100 + types}. */
    public final int specificity;
    /**
     * Pseudo-element of the last compound that has one, or null.
     */
    public final String pseudoElement;
    /**
     * True when any compound uses :hover or :active, directly or inside pseudo-class arguments, so
     * results depend on State.
     */
    final boolean dynamic;
    /** ID, class, attribute and tag hashes of compounds in ancestor position - see AncestorFilter. */
    final int[] ancestorHashes;
    /** Bloom fingerprint of the subject compound. */
    final long subjectMask;
    /**
     * True when any compound is marked never; matches then returns false without walking the tree.
     */
    final boolean never;

    /**
     * Compounds and combinators come from parse, which guarantees at least one compound and one
     * combinator for each later compound.
     */
    private Selector(List<Compound> compounds, List<Character> combinators) {
        this.compounds = compounds;
        this.combinators = combinators;
        int spec = 0;
        String pe = null;
        boolean dyn = false;
        boolean never = false;
        for (Compound c : compounds) {
            // Each compound's specificity already includes its pseudo-classes, so div.a > #b sums
            // to 1 + 100 + 10000 = 10101.
            spec += c.specificity();
            if (c.pseudoElement != null) pe = c.pseudoElement;
            dyn |= c.dynamic();
            never |= c.never;
        }
        this.specificity = spec;
        this.pseudoElement = pe;
        this.dynamic = dyn;
        this.never = never;
        ancestorHashes = ancestorHashes(compounds, combinators);
        // creates a Bloom fingerprint of the subject compound, which is the last simple selector in a complex selector
        Compound c = subject();
        long m = 0;
        // Each kind uses its own seed (tag, id, class, attribute), the same seeds as
        // ancestorHashes, so equal text of different kinds hashes apart.
        if (c.tag != null) m |= bit(AncestorFilter.hash(c.tag, 790248285));
        if (c.id != null) m |= bit(AncestorFilter.hash(c.id, 1821285621));
        for (String cls : c.classes) m |= bit(AncestorFilter.hash(cls, 1488253411));
        // Attributes with the abs: prefix are left out of the fingerprint.
        for (String[] a : c.attrs) if (!a[0].startsWith("abs:")) m |= bit(AncestorFilter.hash(a[0], 489438026));
        subjectMask = m;
    }

    /**
     * Uses the top six bits of the hash as a bit index from 0 to 63; a hash of 0x14000000 shifts
     * down to 5 and yields 1L << 5 = 32.
     */
    static long bit(int hash) {
        return 1L << (hash >>> 26);
    }

    /** Hashes of compounds reached through descendant or child combinators, nearest first, at most eight. */
    private static int[] ancestorHashes(List<Compound> compounds, List<Character> combinators) {
        int[] out = new int[8];
        int n = 0;
        // Walks from the compound just left of the subject toward the start; combinator i sits to
        // the right of compound i, so a compound is kept only when linked by descendant or child
        // to its right neighbour, e.g. in a + b > c only b is hashed.
        for (int i = compounds.size() - 2; i >= 0 && n < out.length; i--) {
            char comb = combinators.get(i);
            if (comb != ' ' && comb != '>') continue;
            Compound c = compounds.get(i);
            // Within one compound hashes go id, classes, attributes, then tag, each guarded so no
            // more than eight entries are written.
            if (c.id != null && n < out.length) out[n++] = AncestorFilter.hash(c.id, 1821285621);
            for (String cls : c.classes) {
                if (n < out.length) out[n++] = AncestorFilter.hash(cls, 1488253411);
            }
            for (String[] a : c.attrs) {
                if (n < out.length && !a[0].startsWith("abs:")) out[n++] = AncestorFilter.hash(a[0], 489438026);
            }
            if (c.tag != null && n < out.length) out[n++] = AncestorFilter.hash(c.tag, 790248285);
        }
        // Trims the array to the count filled; a selector with no ancestor compounds yields an
        // empty array.
        return Arrays.copyOf(out, n);
    }

    /** Collects every attribute name this selector reads, including those inside pseudo-class arguments. */
    public void attributes(Set<String> out) {
        for (Compound c : compounds) {
            // The abs: prefix is stripped so the plain attribute name is reported.
            for (String[] a : c.attrs) out.add(a[0].startsWith("abs:") ? a[0].substring(4) : a[0]);
            for (Pseudo p : c.pseudos) {
                if (p.args != null) {
                    // Nested :is/:not argument selectors are visited recursively.
                    for (Selector s : p.args) s.attributes(out);
                }
            }
        }
    }

    Compound subject() {
        return compounds.get(compounds.size() - 1);
    }

    /**
     * Deepest parenthesis nesting allowed in a logical pseudo-class argument before the compound
     * is set to never.
     */
    private static final int MAX_NESTING = 32;

    /** Comma-separated selector list; invalid members are dropped. */
    public static List<Selector> parseList(String text) {
        List<Selector> out = new ArrayList<>();
        // Each part is parsed on its own; a null result drops only that part, so the returned list
        // may be empty.
        for (String part : Values.splitCommas(text)) {
            Selector s = parse(part.trim());
            if (s != null) out.add(s);
        }
        return out;
    }

    /** Returns null when the selector is syntactically invalid. */
    static Selector parse(String text) {
        // Empty input is invalid.
        if (text.isEmpty()) return null;
        List<Compound> compounds = new ArrayList<>();
        List<Character> combinators = new ArrayList<>();
        int i = 0;
        // Combinator read since the last compound; 0 means none yet.
        char pending = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                // Whitespace records a descendant combinator only after a compound and only when
                // nothing is pending; an explicit combinator read later overwrites it, so the
                // spaces in a > b still leave '>'.
                if (!compounds.isEmpty() && pending == 0) pending = ' ';
                i++;
                continue;
            }
            if (c == '>' || c == '+' || c == '~') {
                // A combinator before any compound makes the selector invalid.
                if (compounds.isEmpty()) return null;
                pending = c;
                i++;
                continue;
            }
            Compound compound = new Compound();
            // compound returns the index after the compound, or -1 on malformed syntax, which
            // invalidates the whole selector.
            i = compound(text, i, compound);
            if (i < 0) return null;
            // The first compound takes no combinator; a later one takes the pending combinator,
            // defaulting to descendant when none was read.
            if (!compounds.isEmpty()) combinators.add(pending == 0 ? ' ' : pending);
            pending = 0;
            compounds.add(compound);
        }
        // A trailing whitespace combinator is accepted, but a trailing >, + or ~ invalidates the
        // selector.
        if (compounds.isEmpty() || pending != 0 && pending != ' ') return null;
        return new Selector(compounds, combinators);
    }

    /** A type/universal element part plus any following modifiers; returns -1 on malformed syntax. */
    private static int compound(String t, int i, Compound c) {
        int n = t.length();
        // Set once anything is consumed; a compound that consumes nothing is malformed.
        boolean any = false;
        while (i < n) {
            char ch = t.charAt(i);
            if (ch == '*') {
                i++;
                any = true;
            } else if (ch == '#') {
                int end = ident(t, i + 1);
                // # must be followed by at least one identifier character.
                if (end == i + 1) return -1;
                c.id = unescape(t.substring(i + 1, end));
                i = end;
                any = true;
            } else if (ch == '.') {
                int end = ident(t, i + 1);
                // . must be followed by at least one identifier character.
                if (end == i + 1) return -1;
                c.classes.add(unescape(t.substring(i + 1, end)));
                i = end;
                any = true;
            } else if (ch == '[') {
                // CssParser.scan finds the closing bracket; a result at or past the end means it
                // is missing.
                int close = CssParser.scan(t, i + 1, "]");
                if (close >= n) return -1;
                String[] attr = attribute(t.substring(i + 1, close));
                if (attr == null) return -1;
                c.attrs.add(attr);
                i = close + 1;
                any = true;
            } else if (ch == ':') {
                // A double colon always marks a pseudo-element.
                boolean element = i + 1 < n && t.charAt(i + 1) == ':';
                int start = i + (element ? 2 : 1);
                int end = ident(t, start);
                // Names are lowercased; an empty name is possible here and falls to the default
                // branch of pseudo, which sets never.
                String name = t.substring(start, end).toLowerCase(Locale.ROOT);
                String arg = null;
                if (end < n && t.charAt(end) == '(') {
                    // closeParen tracks nested parentheses, so arguments like :not(:is(a)) stay
                    // whole.
                    int close = closeParen(t, end);
                    if (close < 0) return -1;
                    arg = t.substring(end + 1, close).trim();
                    end = close + 1;
                }
                i = end;
                any = true;
                // Besides ::name, the four legacy single-colon names are also treated as
                // pseudo-elements.
                if (element || name.equals("before") || name.equals("after")
                        || name.equals("first-line") || name.equals("first-letter")) {
                    c.pseudoElement = name;
                    // Only ::before, ::after, ::marker and ::placeholder are kept; other pseudo-elements never match.
                    if (!Set.of("before", "after", "marker", "placeholder").contains(name)) {
                        c.never = true;
                    }
                } else {
                    pseudo(name, arg, c);
                }
            } else if ((Character.isLetter(ch) || ch == '_' || ch == '-' || ch == '\\') && !any) {
                int end = ident(t, i);
                if (end == i) return -1;
                // Tags are lowercased for comparison with normalName.
                c.tag = t.substring(i, end).toLowerCase(Locale.ROOT);
                i = end;
                any = true;
            } else {
                break;
            }
        }
        // Returns the index of the first unconsumed character so parse can read what follows.
        return any ? i : -1;
    }

    private static void pseudo(String name, String arg, Compound c) {
        switch (name) {
            // These are evaluated later by name in the matching pseudo method.
            case "first-child", "last-child", "only-child", "first-of-type", "last-of-type", "only-of-type",
                    "root", "empty", "link", "any-link", "scope", "checked", "disabled", "enabled",
                    "required", "optional", "defined", "read-only", "read-write", "placeholder-shown" ->
                    c.pseudos.add(new Pseudo(name, arg, null, null));

            // :valid / :dir() are approximated as always matching.
            case "valid", "dir" -> c.pseudos.add(new Pseudo("always", arg, null, null));
            case "hover", "active" -> c.pseudos.add(new Pseudo(name, arg, null, null));

            case "nth-child", "nth-last-child", "nth-of-type", "nth-last-of-type" -> {
                // A missing argument becomes empty text, which nth rejects, so the compound never
                // matches.
                String a = arg == null ? "" : arg;
                // Only the an+b text before " of " is parsed into the nth pair.
                int of = a.indexOf(" of ");
                int[] nth = nth(of >= 0 ? a.substring(0, of) : a);
                if (nth == null) c.never = true; else c.pseudos.add(new Pseudo(name, arg, null, nth));
            }
            case "not", "is", "where", "matches", "any", "-webkit-any" -> {
                // Overly deep nesting never matches.
                if (arg != null && nesting(arg) > MAX_NESTING) {
                    c.never = true;
                    break;
                }
                // Arguments are parsed as a full selector list, so invalid members are dropped
                // instead of failing the outer selector.
                List<Selector> args = arg == null ? List.of() : parseList(arg);
                // An empty :not list matches everything; other empty lists never match.
                if (args.isEmpty() && !name.equals("not")) c.never = true;
                // matches, any and -webkit-any are stored under the name is, so matching and
                // specificity treat them alike.
                c.pseudos.add(new Pseudo(name.equals("not") || name.equals("where") ? name : "is", arg, args, null));
            }
            // Structured or state-coupled - not modeled; the rule never matches.
            case "focus", "focus-within", "focus-visible", "visited", "target", "indeterminate",
                    "invalid", "user-invalid", "has", "lang", "fullscreen", "autofill", "-webkit-autofill", "popover-open", "open" ->
                    c.never = true;
            // Unknown pseudo-class names also make the compound never match.
            default -> c.never = true;
        }
    }

    /**
     * Returns the deepest parenthesis nesting in s; for a(b(c)) it returns 2.
     */
    private static int nesting(String s) {
        int depth = 0;
        int max = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') max = Math.max(max, ++depth);
            else if (ch == ')') depth--;
        }
        return max;
    }

    /** {@code {a, b}} of {@code an+b}, or null when malformed. */
    private static int[] nth(String s) {
        // Spaces are removed, so "2n + 1" parses like "2n+1".
        s = s.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (s.equals("odd")) return new int[]{2, 1};
        if (s.equals("even")) return new int[]{2, 0};
        try {
            int n = s.indexOf('n');
            // Without n the argument is a plain index: "3" gives {0, 3}.
            if (n < 0) return new int[]{0, Integer.parseInt(s)};
            String a = s.substring(0, n);
            // A bare or signed n sets a to 1 or -1; "-n+3" gives a = -1, b = 3.
            int av = a.isEmpty() || a.equals("+") ? 1 : a.equals("-") ? -1 : Integer.parseInt(a);
            String b = s.substring(n + 1);
            int bv = b.isEmpty() ? 0 : Integer.parseInt(b.startsWith("+") ? b.substring(1) : b);
            return new int[]{av, bv};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** {@code {name, op, value, flags}}, op null meaning presence. */
    private static String[] attribute(String inside) {
        inside = inside.trim();
        int op = -1;
        // The first = or two-character operator ending in = is taken as the operator.
        for (int k = 0; k < inside.length(); k++) {
            char ch = inside.charAt(k);
            if (ch == '=' || (ch == '~' || ch == '|' || ch == '^' || ch == '$' || ch == '*')
                    && k + 1 < inside.length() && inside.charAt(k + 1) == '=') {
                op = k;
                break;
            }
        }
        // With no operator the whole bracket text is the lowercased name and only presence is
        // tested.
        if (op < 0) return new String[]{inside.toLowerCase(Locale.ROOT), null, null, ""};
        String name = inside.substring(0, op).trim().toLowerCase(Locale.ROOT);
        // For lang|=en this gives name lang, operator |= and value en.
        String operator = inside.charAt(op) == '=' ? "=" : inside.substring(op, op + 2);
        String value = inside.substring(op + operator.length()).trim();
        String flags = "";
        // `i` / `s` modifier after a quoted value: [title="x" i].
        if (value.endsWith(" i") || value.endsWith(" s")) {
            // For "x" i the flag becomes i and the value "x", which is unquoted below; only the
            // name is lowercased.
            flags = value.substring(value.length() - 1);
            value = value.substring(0, value.length() - 2).trim();
        }
        return new String[]{name, operator, CssParser.unquote(value), flags};
    }

    private static int closeParen(String t, int open) {
        // open must point at '('; the matching ')' is found when depth returns to 0, otherwise -1.
        int depth = 0;
        for (int k = open; k < t.length(); k++) {
            char ch = t.charAt(k);
            if (ch == '(') depth++;
            else if (ch == ')' && --depth == 0) return k;
        }
        return -1;
    }

    private static int ident(String t, int i) {
        while (i < t.length()) {
            char ch = t.charAt(i);
            // A backslash consumes the following character as part of the identifier, so \. does
            // not end it.
            if (ch == '\\' && i + 1 < t.length()) {
                i += 2;
                continue;
            }
            // Letters, digits, - and _ continue the identifier, as does any character above ASCII.
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch > 0x7F) i++;
            else break;
        }
        return i;
    }

    private static String unescape(String s) {
        // Text without backslashes is returned unchanged.
        if (s.indexOf('\\') < 0) return s;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Each backslash is dropped and the next character kept literally, so a\:b becomes
            // a:b.
            if (ch == '\\' && i + 1 < s.length()) b.append(s.charAt(++i));
            else b.append(ch);
        }
        return b.toString();
    }

    public boolean matches(Element e, State state, boolean quirks) {
        // Matching starts at the subject compound against e itself.
        return !never && matchFrom(compounds.size() - 1, e, state, quirks) == MATCH;
    }

    /**
     * Results of matchFrom: MATCH; FAILS_HERE, only this element failed; FAILS_ALL_SIBLINGS, no
     * earlier sibling can succeed, so a ~ search stops; FAILS_COMPLETELY, no ancestor can succeed,
     * so a descendant search stops.
     */
    private static final int MATCH = 0, FAILS_HERE = 1, FAILS_ALL_SIBLINGS = 2, FAILS_COMPLETELY = 3;

    /**
     * Tests compound index on e, then looks for an element satisfying compound index - 1 according
     * to the combinator between them.
     */
    private int matchFrom(int index, Element e, State state, boolean quirks) {
        if (!matchCompound(compounds.get(index), e, state, quirks)) return FAILS_HERE;
        if (index == 0) return MATCH;
        char comb = combinators.get(index - 1);
        return switch (comb) {
            case '>' -> {
                Element p = e.parent();
                // Without a parent no ancestor remains for any earlier compound, so the whole
                // search can stop.
                yield p == null ? FAILS_COMPLETELY : matchFrom(index - 1, p, state, quirks);
            }
            case '+' -> {
                Element s = e.previousElementSibling();
                // Without a previous sibling, no other sibling of this element can serve either.
                yield s == null ? FAILS_ALL_SIBLINGS : matchFrom(index - 1, s, state, quirks);
            }
            // Distinct failure codes let a failed sibling or ancestor search stop early.
            case '~' -> {
                Element s = e.previousElementSibling();
                while (s != null) {
                    int r = matchFrom(index - 1, s, state, quirks);
                    // Any result but FAILS_HERE ends the scan: a match, or a failure every earlier
                    // sibling would share.
                    if (r != FAILS_HERE) yield r;
                    s = s.previousElementSibling();
                }
                yield FAILS_ALL_SIBLINGS;
            }
            // Descendant combinator: tries each ancestor in turn, nearest first.
            default -> {
                Element p = e.parent();
                while (p != null) {
                    int r = matchFrom(index - 1, p, state, quirks);
                    // FAILS_ALL_SIBLINGS from deeper compounds still lets a higher ancestor be
                    // tried, but after FAILS_COMPLETELY no higher ancestor can help.
                    if (r == MATCH || r == FAILS_COMPLETELY) yield r;
                    p = p.parent();
                }
                yield FAILS_COMPLETELY;
            }
        };
    }

    /** Matches one compound against an element, ignoring combinators. */
    static boolean matchCompound(Compound c, Element e, State state, boolean quirks) {
        // Checks run from cheap to costly: never, tag, id, classes, attributes, then
        // pseudo-classes.
        if (c.never) return false;
        if (c.tag != null && !c.tag.equals(e.normalName())) return false;
        // In quirks mode ids compare with ASCII case folding; otherwise exactly.
        if (c.id != null && (quirks ? !asciiEqualsIgnoreCase(c.id, e.id()) : !c.id.equals(e.id()))) return false;
        if (!c.classes.isEmpty()) {
            // The class attribute is read once and scanned for each required class.
            String list = e.attr("class");
            for (String cls : c.classes) if (!hasClass(list, cls, quirks)) return false;
        }
        for (String[] a : c.attrs) if (!attr(e, a)) return false;
        for (Pseudo p : c.pseudos) if (!pseudo(p, e, state, quirks)) return false;
        return true;
    }

    /**
     * Whitespace set used to split class lists: space, tab, newline, form feed and carriage
     * return.
     */
    static boolean space(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
    }

    /**
     * Scans the whitespace-separated tokens of list and compares each token of equal length with
     * cls; list " a  bb " with cls bb matches on the second token.
     */
    static boolean hasClass(String list, String cls, boolean quirks) {
        int n = list.length();
        int len = cls.length();
        for (int i = 0; i < n; ) {
            while (i < n && space(list.charAt(i))) i++;
            int start = i;
            while (i < n && !space(list.charAt(i))) i++;
            // The length check comes first, so the region compare never reads past the token.
            if (i - start == len && (quirks
                    ? asciiRegionEqualsIgnoreCase(list, start, cls, len)
                    : list.startsWith(cls, start))) return true;
        }
        return false;
    }

    // Quirks class/id matching folds ASCII only (non-ASCII compares exactly even in quirks mode).
    static boolean asciiEqualsIgnoreCase(String a, String b) {
        // Lengths are checked first, which the region compare relies on.
        return a.length() == b.length() && asciiRegionEqualsIgnoreCase(b, 0, a, a.length());
    }

    /**
     * Compares len characters of s starting at from with t, folding only A-Z to lowercase; callers
     * must ensure both ranges exist.
     */
    private static boolean asciiRegionEqualsIgnoreCase(String s, int from, String t, int len) {
        for (int k = 0; k < len; k++) {
            char x = s.charAt(from + k);
            char y = t.charAt(k);
            if (x != y) {
                // Adding 32 maps an ASCII capital to its lowercase letter.
                if (x >= 'A' && x <= 'Z') x += 32;
                if (y >= 'A' && y <= 'Z') y += 32;
                if (x != y) return false;
            }
        }
        return true;
    }

    private static boolean attr(Element e, String[] a) {
        // The attribute must exist even for value tests.
        if (!e.hasAttr(a[0])) return false;
        if (a[1] == null) return true;
        String v = e.attr(a[0]);
        String want = a[2];
        // The i flag makes the comparison case-insensitive by lowercasing both sides.
        if (a[3].equals("i")) {
            v = v.toLowerCase(Locale.ROOT);
            want = want.toLowerCase(Locale.ROOT);
        }
        return switch (a[1]) {
            case "=" -> v.equals(want);
            // ~= matches when want equals one whitespace-separated word of the value.
            case "~=" -> List.of(v.split("\\s+")).contains(want);
            // |= matches the exact value or a prefix followed by a hyphen, so en matches en-US.
            case "|=" -> v.equals(want) || v.startsWith(want + "-");
            // Prefix, suffix and substring tests with an empty wanted value never match.
            case "^=" -> !want.isEmpty() && v.startsWith(want);
            case "$=" -> !want.isEmpty() && v.endsWith(want);
            case "*=" -> !want.isEmpty() && v.contains(want);
            default -> false;
        };
    }

    private static boolean pseudo(Pseudo p, Element e, State state, boolean quirks) {
        return switch (p.name) {
            case "always" -> true;
            // Hover and active come from the caller's State, not from the element.
            case "hover" -> state.hovered.contains(e);
            case "active" -> state.active.contains(e);
            // An element with no parent, or whose parent is the Document, counts as root.
            case "root" -> e.parent() == null || e.parent() instanceof Document;
            case "scope" -> e.normalName().equals("html"); // no outer scope at top level
            // A parentless element is not a first, last or only child.
            case "first-child" -> e.previousElementSibling() == null && hasParent(e);
            case "last-child" -> e.nextElementSibling() == null && hasParent(e);
            case "only-child" -> e.previousElementSibling() == null && e.nextElementSibling() == null
                    && hasParent(e);
            // typeIndex is 1 only when no same-named sibling precedes (or follows) the element.
            case "first-of-type" -> typeIndex(e, false) == 1;
            case "last-of-type" -> typeIndex(e, true) == 1;
            case "only-of-type" -> typeIndex(e, false) == 1 && typeIndex(e, true) == 1;
            // Empty when there are no child nodes, or there are no element children and the whole
            // text is empty.
            case "empty" -> e.childNodeSize() == 0 || e.children().isEmpty() && e.wholeText().isEmpty();
            case "link", "any-link" -> (e.normalName().equals("a") || e.normalName().equals("area"))
                    && e.hasAttr("href");
            // Either a checked or a selected attribute counts as checked.
            case "checked" -> e.hasAttr("checked") || e.hasAttr("selected");
            case "disabled" -> e.hasAttr("disabled");
            // Only form controls can be enabled, while disabled checks the attribute on any
            // element.
            case "enabled" -> !e.hasAttr("disabled") && isFormControl(e);
            case "required" -> e.hasAttr("required");
            case "optional" -> !e.hasAttr("required") && isFormControl(e);
            case "placeholder-shown" -> e.hasAttr("placeholder") && e.attr("value").isEmpty();
            // Any element that is not a form control counts as read-only.
            case "read-only" -> !isFormControl(e) || e.hasAttr("readonly");
            case "read-write" -> isFormControl(e) && !e.hasAttr("readonly");
            case "defined" -> true;
            // elementSiblingIndex is zero-based, so 1 is added for the one-based nth position.
            case "nth-child" -> nthMatch(p.nth, e.elementSiblingIndex() + 1);
            // Position from the end: with 3 children, the first (index 0) gives 3 - 0 = 3.
            case "nth-last-child" -> nthMatch(p.nth, siblings(e) - e.elementSiblingIndex());
            case "nth-of-type" -> nthMatch(p.nth, typeIndex(e, false));
            case "nth-last-of-type" -> nthMatch(p.nth, typeIndex(e, true));
            // True when any argument selector matches; each nested Selector applies its own never
            // flag.
            case "is", "where" -> {
                for (Selector s : p.args) {
                    if (s.matches(e, state, quirks)) yield true;
                }
                yield false;
            }
            // True when no argument matches, so an empty list matches every element.
            case "not" -> {
                for (Selector s : p.args) {
                    if (s.matches(e, state, quirks)) yield false;
                }
                yield true;
            }
            default -> false;
        };
    }

    private static boolean hasParent(Element e) {
        return e.parent() != null;
    }

    /**
     * Tag names counted as form controls for enabled, optional, read-only and read-write.
     */
    private static boolean isFormControl(Element e) {
        return switch (e.normalName()) {
            case "input", "button", "select", "textarea", "option", "fieldset" -> true;
            default -> false;
        };
    }

    private static int siblings(Element e) {
        // A parentless element counts as its own single sibling.
        return e.parent() == null ? 1 : e.parent().childrenSize();
    }

    /**
     * Counts e plus each preceding sibling, or each following one when last is true, that has the
     * same normalName.
     */
    private static int typeIndex(Element e, boolean last) {
        int n = 1;
        String tag = e.normalName();
        for (Element s = last ? e.nextElementSibling() : e.previousElementSibling();
             s != null; s = last ? s.nextElementSibling() : s.previousElementSibling()) {
            if (s.normalName().equals(tag)) n++;
        }
        return n;
    }

    /**
     * Decides whether a one-based index equals a*k + b for some k >= 0.
     */
    private static boolean nthMatch(int[] ab, int index) {
        int a = ab[0];
        int b = ab[1];
        // With a = 0 only the exact index b matches.
        if (a == 0) return index == b;
        int diff = index - b;
        // For 2n+1 at index 5: diff 4, 4 / 2 = 2 and 4 % 2 = 0, a match; for -n+3 at index 2: diff
        // -1, -1 / -1 = 1 and remainder 0, a match, but at index 4 diff 1 gives 1 / -1 = -1, no
        // match.
        return diff / a >= 0 && diff % a == 0;
    }

    /**
     * One compound, everything between two combinators, filled by compound and pseudo during
     * parse.
     */
    public static final class Compound {
        /**
         * Lowercased tag; null when the compound has no type selector or only *.
         */
        String tag;
        String id;
        final List<String> classes = new ArrayList<>();
        /**
         * Each entry is {name, op, value, flags} as built by attribute.
         */
        final List<String[]> attrs = new ArrayList<>();
        final List<Pseudo> pseudos = new ArrayList<>();
        String pseudoElement;
        /**
         * Set by an unsupported pseudo-class or pseudo-element, or an unusable argument;
         * matchCompound then always fails.
         */
        boolean never;

        /**
         * Weights: id 10000, each class or attribute 100, tag 1, pseudo-element 1, plus each
         * pseudo-class; div#a.b:hover gives 10000 + 100 + 1 + 100 = 10201.
         */
        int specificity() {
            int s = (id != null ? 10_000 : 0)
                    + (classes.size() + attrs.size()) * 100
                    + (tag != null ? 1 : 0)
                    + (pseudoElement != null ? 1 : 0);
            for (Pseudo p : pseudos) s += p.specificity();
            return s;
        }

        /**
         * Nested selectors are built during parse, before the Selector holding this compound, so
         * their dynamic flag is already set when read here.
         */
        boolean dynamic() {
            for (Pseudo p : pseudos) {
                if (p.name.equals("hover") || p.name.equals("active")) return true;
                // State inside pseudo-class arguments also makes the compound dynamic.
                if (p.args != null) {
                    for (Selector s : p.args) {
                        if (s.dynamic) return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * name is the normalized pseudo-class name, arg the raw argument text, args the parsed list
     * for logical pseudo-classes and nth the {a, b} pair for nth pseudo-classes; parts a kind does
     * not use are null.
     */
    record Pseudo(String name, String arg, List<Selector> args, int[] nth) {
        /** CSS Selectors specificity of this pseudo-class; :is/:not take their argument's greatest. */
        int specificity() {
            return switch (name) {
                // :where adds nothing regardless of its arguments.
                case "where" -> 0;
                case "is", "not", "matches", "has" -> {
                    int max = 0;
                    // A null or empty argument list contributes 0.
                    if (args != null) for (Selector s : args) max = Math.max(max, s.specificity);
                    yield max;
                }
                // Every other pseudo-class counts like a class, 100.
                default -> 100;
            };
        }
    }
}
