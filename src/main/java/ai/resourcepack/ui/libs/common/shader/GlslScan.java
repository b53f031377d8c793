package ai.resourcepack.ui.libs.common.shader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A structural scan of one GLSL source: its imports, what it declares, and which declarations sit
 * under a preprocessor condition that is not certain to hold.
 *
 * <p>Comments are blanked out first and line positions kept. The scan walks braces and semicolons
 * rather than lines, because a declaration is a statement and may span any number of them.</p>
 *
 * <p>Preprocessor branches are followed: a branch known not to run is skipped, and one that cannot
 * be settled marks what it declares as conditional.</p>
 */
public final class GlslScan
{
    public enum Kind
    {
        /** A global variable or block instance. */
        VARIABLE,
        /** A function. */
        FUNCTION,
        /** A struct type. */
        STRUCT,
        /** An interface block. */
        BLOCK,
        /** A member of an interface block. */
        BLOCK_MEMBER
    }

    /**
     * One declaration.
     *
     * @param signature qualifiers and type normalised to single spaces, {@code ""} when there are
     *                  none, or a fixed word for structs, functions and blocks
     */
    public record Declaration(String name, Kind kind, String signature, boolean conditional, String condition)
    {
    }

    /**
     * One recognised import.
     *
     * @param conditional whether it sits under a branch that is not certain to be taken
     */
    public record Import(String file, boolean conditional, String line)
    {
    }

    /** What a given {@code moj_import} provides, when that is knowable. */
    @FunctionalInterface
    public interface Includes
    {
        /** Resolves every import to nothing. */
        Includes NONE = file -> null;

        /** The names that import brings into scope, or {@code null} when it is not on hand. */
        Set<String> namesOf(String file);
    }

    private static final Pattern IMPORT =
        Pattern.compile("^\\s*#\\s*(?:moj_import|include)\\s*[<\"]([^>\"]+)[>\"]");
    /** A directive: its name, then the rest of the line. */
    private static final Pattern DIRECTIVE = Pattern.compile("^#\\s*(\\w+)\\b\\s*(.*)$");
    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\s*\\(");
    private static final Pattern STRUCT = Pattern.compile("^\\s*struct\\s+(\\w+)\\s*$");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_]\\w*");
    private static final Pattern LAYOUT = Pattern.compile("layout\\s*\\([^)]*\\)");
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void\\s*)?\\)\\s*\\{");

    /** Words that qualify a declaration and are never its name. */
    private static final Set<String> QUALIFIERS = Set.of(
        "in", "out", "inout", "uniform", "const", "flat", "smooth", "noperspective", "centroid",
        "invariant", "highp", "mediump", "lowp", "layout", "attribute", "varying", "precise",
        "buffer");

    private final String source;
    /** The source with comments blanked to spaces, lines intact. */
    private final String code;
    private final Includes includes;
    /** Where a branch stands, once argued out. */
    private enum Taken { YES, NO, OPEN }

    /**
     * One open branch chain. {@code #elif} has to weigh the expression it reads against the ones
     * already tried, so those travel with the branch.
     */
    private static final class Branch
    {
        Taken taken;
        String condition;
        /** Whether a branch of this chain is already known to be taken, so no later one can run. */
        boolean settled;
        /** Every earlier undecided condition in the chain, oldest first - a {@code null} entry where
         *  one was not readable. */
        final List<String> earlier = new ArrayList<>();

        Branch(Taken taken, String condition)
        {
            // A chain that starts as YES is settled, so every later #elif and #else in it reads as
            // NO.
            this.taken = taken; this.condition = condition; this.settled = taken == Taken.YES;
        }
    }

    private final List<Declaration> declarations = new ArrayList<>();
    private final List<Import> imports = new ArrayList<>();
    /**
     * Macro name to its value, "" for a bare #define; function-like macros are never stored.
     */
    private final Map<String, String> defines = new HashMap<>();
    private final Deque<Branch> branches = new ArrayDeque<>();

    private GlslScan(String source, Includes includes)
    {
        this.source = source;
        this.code = stripComments(source);
        // A null resolver resolves nothing.
        this.includes = includes == null ? Includes.NONE : includes;
        scan();
    }

    /** Scans with nothing to resolve an import against. */
    public static GlslScan of(String source)
    {
        return new GlslScan(source == null ? "" : source, Includes.NONE);
    }

    /** Scans, resolving imports through {@code includes}. */
    public static GlslScan of(String source, Includes includes)
    {
        return new GlslScan(source == null ? "" : source, includes);
    }

    /** Every declaration, in source order. */
    public List<Declaration> declarations()
    {
        return declarations;
    }

    /** Every recognised import, in source order. */
    public List<Import> imports()
    {
        return imports;
    }

    public List<Declaration> declarationsOf(String name)
    {
        List<Declaration> out = new ArrayList<>();
        for (Declaration d : declarations) if (d.name().equals(name)) out.add(d);
        return out;
    }

    /**
     * A recognised import of {@code file}, or {@code null}. An unconditional one wins over a
     * conditional one.
     */
    public Import importOf(String file)
    {
        Import found = null;
        for (Import i : imports) {
            if (!i.file().equals(file)) continue;
            // Among several matches, the last unconditional one is kept, or else the first
            // conditional one.
            if (found == null || !i.conditional()) found = i;
        }
        return found;
    }

    /** Every name declared here or provided by an import that resolves. */
    public Set<String> provided()
    {
        Set<String> out = new LinkedHashSet<>();
        for (Declaration d : declarations) out.add(d.name());
        for (Import i : imports) {
            Set<String> names = includes.namesOf(i.file());
            if (names != null) out.addAll(names);
        }
        return out;
    }

    /**
     * Whether every import that provides {@code name} is conditional, or {@code null} when no
     * resolvable import provides it.
     */
    public Boolean importedConditionally(String name)
    {
        Boolean answer = null;
        for (Import i : imports) {
            Set<String> names = includes.namesOf(i.file());
            if (names == null || !names.contains(name)) continue;
            // One unconditional provider makes the answer false.
            answer = answer == null ? i.conditional() : answer && i.conditional();
        }
        return answer;
    }

    /**
     * Every unconditional declaration other than a function whose name an unconditional import
     * also provides.
     */
    public List<String> declaredTwice()
    {
        List<String> out = new ArrayList<>();
        for (Import i : imports) {
            if (i.conditional()) continue;
            Set<String> names = includes.namesOf(i.file());
            if (names == null) continue;
            for (Declaration d : declarations) {
                // Functions are never reported; each match is listed once per import that provides
                // it.
                if (d.conditional() || d.kind() == Kind.FUNCTION) continue;
                if (names.contains(d.name())) out.add(d.name() + " (also in " + i.file() + ")");
            }
        }
        return out;
    }

    /** The number of {@code void main()} definitions. */
    public int mainCount()
    {
        // Counts over the whole comment-free text, so a main inside a branch known not to run
        // still counts.
        Matcher m = MAIN.matcher(code);
        int count = 0;
        while (m.find()) count++;
        return count;
    }

    /**
     * The {@code void main()} definition's span, or {@code null} when there is not exactly one.
     * Encoded as {start, end} of the signature up to and including the opening brace, end exclusive.
     */
    public int[] main()
    {
        Matcher m = MAIN.matcher(code);
        if (!m.find()) return null;
        int[] at = new int[] {m.start(), m.end()};
        // A second match means main is ambiguous, so no span is given.
        return m.find() ? null : at;
    }

    /** Every distinct identifier outside comments, {@code defined} included, in order of first use. */
    public Set<String> identifiers()
    {
        Set<String> out = new LinkedHashSet<>();
        // Directive words and skipped branches contribute too.
        Matcher m = IDENTIFIER.matcher(code);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** The source as given, comments included. */
    public String source()
    {
        return source;
    }

    /** Comments blanked to spaces, lines kept. */
    static String stripComments(String s)
    {
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')
            {
                while (i < s.length() && s.charAt(i) != '\n') { out.append(' '); i++; }
                continue;
            }
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*')
            {
                // Each comment delimiter becomes two spaces and every other character one, so code
                // has the same length as source and offsets such as main() index both.
                out.append("  "); i += 2;
                while (i < s.length() && !(s.charAt(i) == '*' && i + 1 < s.length() && s.charAt(i + 1) == '/'))
                {
                    out.append(s.charAt(i) == '\n' ? '\n' : ' ');
                    i++;
                }
                // An unterminated block comment blanks everything to the end.
                if (i < s.length()) { out.append("  "); i += 2; }
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** Whether anything up the open chain is known not to run. */
    private boolean skipped()
    {
        for (Branch b : branches) if (b.taken == Taken.NO) return true;
        return false;
    }

    /** Whether anything up the open chain is not certain to run. */
    private boolean conditional()
    {
        for (Branch b : branches) if (b.taken == Taken.OPEN) return true;
        return false;
    }

    /**
     * Everything that has to hold for this point in the source to run, outermost first, or
     * {@code null} when one of them was not readable.
     */
    private String condition()
    {
        List<String> parts = new ArrayList<>();
        for (Iterator<String> it = openConditions(); it.hasNext();)
        {
            String part = it.next();
            if (part == null) return null;
            parts.add("(" + part + ")");
        }
        return String.join(" && ", parts);
    }

    private Iterator<String> openConditions()
    {
        List<String> out = new ArrayList<>();
        // push adds at the head, so descending order runs outermost first.
        for (Iterator<Branch> it = branches.descendingIterator(); it.hasNext();)
        {
            Branch b = it.next();
            if (b.taken == Taken.OPEN) out.add(b.condition);
        }
        return out.iterator();
    }

    private void scan()
    {
        int depth = 0;
        /** The kind of the top-level brace currently open. */
        Kind open = null;
        /** Whether a struct or block has just closed and its declarator is still to come. */
        boolean owed = false;
        StringBuilder statement = new StringBuilder();

        for (String line : code.split("\n", -1))
        {
            String trimmed = line.trim();
            // Directives are read even inside skipped regions so nested #if and #endif keep the
            // branch stack balanced.
            if (trimmed.startsWith("#"))
            {
                directive(trimmed);
                continue;
            }
            if (skipped()) continue;

            for (int i = 0; i < line.length(); i++)
            {
                char c = line.charAt(i);
                if (c == '{')
                {
                    if (depth == 0) open = opened(statement.toString().trim());
                    depth++;
                    statement.setLength(0);
                }
                else if (c == '}')
                {
                    // A stray closing brace cannot drive the depth below zero.
                    depth = Math.max(0, depth - 1);
                    statement.setLength(0);
                    // Only a closed struct or block owes a declarator; a closed function body does
                    // not.
                    if (depth == 0) { owed = open == Kind.STRUCT || open == Kind.BLOCK; open = null; }
                }
                else if (c == ';')
                {
                    String text = statement.toString().trim();
                    // For "struct S { ... } a, b;" this adds a and b; an empty declarator adds
                    // nothing.
                    if (depth == 0 && owed)
                    {
                        // The declarator after a struct or block: the instance names.
                        Matcher id = IDENTIFIER.matcher(text);
                        while (id.find()) add(id.group(), Kind.VARIABLE, "");
                        owed = false;
                    }
                    else if (depth == 0)
                    {
                        declared(text);
                    }
                    else if (depth == 1 && open == Kind.BLOCK)
                    {
                        // A block member: its subscripts are array sizes, not its name.
                        for (String part : splitTopLevel(text.replaceAll("\\[[^\\]]*\\]", "")))
                        {
                            String name = lastIdentifier(part);
                            if (name != null) add(name, Kind.BLOCK_MEMBER, "");
                        }
                    }
                    statement.setLength(0);
                }
                else
                {
                    statement.append(c);
                }
            }
            // Lines join with a space so a statement spanning lines does not fuse two words
            // together.
            statement.append(' ');
        }
    }

    /** Reads one preprocessor line and adjusts what {@link #conditional()} can promise. */
    private void directive(String line)
    {
        Matcher d = DIRECTIVE.matcher(line);
        if (!d.find()) return;
        String name = d.group(1), argument = d.group(2).trim();
        switch (name)
        {
            case "if" -> push(evaluate(argument), argument);
            // Macros from imports are never read into defines, so a name missing here may still be
            // defined.
            case "ifdef" -> push(defines.containsKey(word(argument)) ? Taken.YES : Taken.OPEN,
                "defined(" + word(argument) + ")");
            case "ifndef" -> push(defines.containsKey(word(argument)) ? Taken.NO : Taken.OPEN,
                "!defined(" + word(argument) + ")");
            // Only the innermost chain moves on.
            case "elif", "else" -> branchAgain(name.equals("else") ? null : argument);
            case "endif" -> branches.poll();
            // Only a define certain to run is recorded, so absence from defines never proves a
            // macro undefined. This is why #ifdef gives OPEN rather than NO, and defined() gives 1
            // or null, never 0.
            case "define" -> { if (!skipped() && !conditional()) define(argument); }
            case "undef" -> defines.remove(word(argument));
            case "moj_import", "include" ->
            {
                // An import inside a branch known not to run is not recorded at all.
                if (skipped()) break;
                // Only a well-formed import line counts.
                Matcher im = IMPORT.matcher(line);
                if (im.find())
                {
                    String file = im.group(1);
                    // The part before a colon and any directory are dropped: "a:b/c.glsl" becomes
                    // "c.glsl". With neither present, the whole text is kept.
                    file = file.substring(file.indexOf(':') + 1);
                    imports.add(new Import(file.substring(file.lastIndexOf('/') + 1), conditional(), line));
                }
            }
            default -> { }
        }
    }

    private void push(Taken taken, String condition)
    {
        // The condition is kept only for OPEN, so condition() can join the open entries without
        // filtering.
        branches.push(new Branch(skipped() ? Taken.NO : taken, taken == Taken.OPEN ? condition : null));
    }

    /**
     * Moves the innermost chain on to its next {@code #elif} ({@code elif} is its expression) or
     * {@code #else} ({@code elif} is {@code null}).
     */
    private void branchAgain(String elif)
    {
        Branch b = branches.peek();
        if (b == null) return;
        // Only undecided branches are remembered; a branch known not to run adds nothing to what
        // later branches must negate, and a YES one has already set settled.
        if (b.taken == Taken.OPEN && b.condition != null) b.earlier.add(b.condition);
        else if (b.taken == Taken.OPEN) b.earlier.add(null);
        // Under an outer branch known not to run, nothing here runs either.
        boolean outer = false;
        // push already marks a chain nested under a known-false branch as NO, but without this
        // check an #elif or #else could lift it back to YES or OPEN.
        for (Branch o : branches) if (o != b && o.taken == Taken.NO) outer = true;
        if (outer || b.settled)
        {
            b.taken = Taken.NO; b.condition = null;
            return;
        }
        Taken now = elif == null ? Taken.YES : evaluate(elif);
        boolean earlierOpen = !b.earlier.isEmpty();
        if (now == Taken.NO)
        {
            b.taken = Taken.NO; b.condition = null;
            return;
        }
        // #else reads as YES here, so an #else after only known-false branches is certain to run.
        if (now == Taken.YES && !earlierOpen)
        {
            // Every earlier branch is known not to have been taken, so this one is known to run.
            b.taken = Taken.YES; b.settled = true; b.condition = null;
            return;
        }
        b.taken = Taken.OPEN;
        StringBuilder c = new StringBuilder();
        for (String e : b.earlier)
        {
            // One unreadable earlier condition makes the whole condition of this branch
            // unknowable, so it stays null rather than being half written.
            if (e == null) { b.condition = null; return; }
            if (c.length() > 0) c.append(" && ");
            c.append("!(").append(e).append(")");
        }
        // A branch evaluated as YES after undecided ones needs only the negations; its own
        // expression is true and is left out.
        if (elif != null && now == Taken.OPEN)
        {
            if (c.length() > 0) c.append(" && ");
            c.append("(").append(elif).append(")");
        }
        b.condition = c.toString();
    }

    /** The first identifier on the line, which is all {@code ifdef} and {@code undef} have. */
    private static String word(String argument)
    {
        Matcher m = IDENTIFIER.matcher(argument);
        return m.find() ? m.group() : argument;
    }

    private void define(String argument)
    {
        // Function-like macros carry parameters, so reading them as constants is wrong rather
        // than merely unknown.
        Matcher def = Pattern.compile("^(\\w+)(?:\\s+(.*))?$").matcher(argument);
        // Only a parenthesis directly after the name makes a macro function-like; "F (x)" is read
        // as an object-like macro.
        if (!def.find() || argument.matches("^\\w+\\(.*")) return;
        defines.put(def.group(1), def.group(2) == null ? "" : def.group(2).trim());
    }

    /** Reads {@code expression} against the macros seen so far, or gives up as {@code OPEN}. */
    private Taken evaluate(String expression)
    {
        try
        {
            Evaluator e = new Evaluator(expression);
            Long value = e.or();
            // Anything left unread, such as a hex or suffixed number after its leading digits,
            // makes the result OPEN rather than a guess.
            if (!e.done()) return Taken.OPEN;
            return value == null ? Taken.OPEN : value != 0 ? Taken.YES : Taken.NO;
        }
        catch (RuntimeException e) { return Taken.OPEN; }
    }

    /**
     * Just enough of the preprocessor's expression language for {@code defined}, integer macros,
     * comparisons and logic. A value it cannot know is {@code null}.
     */
    private final class Evaluator
    {
        private final String s;
        private int at;

        Evaluator(String s) { this.s = s; }

        boolean done()
        {
            skip();
            return at >= s.length();
        }

        private void skip() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }
        private boolean eat(String token) { skip(); if (s.startsWith(token, at)) { at += token.length(); return true; } return false; }

        Long or()
        {
            Long left = and();
            while (eat("||"))
            {
                Long right = and();
                // One true side decides an || even when the other is unknown, so defined(A) || X
                // with A defined reads as 1.
                if (Long.valueOf(1).equals(truth(left)) || Long.valueOf(1).equals(truth(right))) left = 1L;
                else left = left == null || right == null ? null : 0L;
            }
            return left;
        }

        Long and()
        {
            Long left = comparison();
            while (eat("&&"))
            {
                Long right = comparison();
                // Likewise one false side decides an &&, whatever the other side is.
                if (Long.valueOf(0).equals(truth(left)) || Long.valueOf(0).equals(truth(right))) left = 0L;
                else left = left == null || right == null ? null : 1L;
            }
            return left;
        }

        private Long truth(Long v) { return v == null ? null : v != 0 ? 1L : 0L; }

        Long comparison()
        {
            Long left = unary();
            // Two-character operators are tried first so ">=" is not read as ">" followed by "=".
            // Only one comparison is read per level; in a == b == c the rest is left unread,
            // done() is false and the result is OPEN.
            for (String op : new String[] {"==", "!=", ">=", "<=", ">", "<"})
            {
                if (!eat(op)) continue;
                Long right = unary();
                if (left == null || right == null) return null;
                boolean r = switch (op)
                {
                    case "==" -> left.longValue() == right.longValue();
                    case "!=" -> left.longValue() != right.longValue();
                    case ">=" -> left >= right;
                    case "<=" -> left <= right;
                    case ">" -> left > right;
                    default -> left < right;
                };
                return r ? 1L : 0L;
            }
            return left;
        }

        Long unary()
        {
            if (eat("!"))
            {
                Long v = unary();
                return v == null ? null : v == 0 ? 1L : 0L;
            }
            if (eat("("))
            {
                Long v = or();
                // A missing closing parenthesis is tolerated rather than failing the read.
                eat(")");
                return v;
            }
            skip();
            Matcher num = Pattern.compile("\\d+").matcher(s).region(at, s.length());
            if (num.lookingAt())
            {
                at = num.end();
                return Long.parseLong(num.group());
            }
            Matcher id = IDENTIFIER.matcher(s).region(at, s.length());
            if (id.lookingAt())
            {
                at = id.end();
                String name = id.group();
                if (name.equals("defined"))
                {
                    boolean bracket = eat("(");
                    skip();
                    Matcher target = IDENTIFIER.matcher(s).region(at, s.length());
                    if (!target.lookingAt()) throw new IllegalArgumentException("defined of nothing");
                    at = target.end();
                    if (bracket) eat(")");
                    // A missing macro is unknown rather than false, for the reason given at the
                    // #define handling.
                    return defines.containsKey(target.group()) ? 1L : null;
                }
                String value = defines.get(name);
                // A macro with an empty or non-numeric value is unknown, so "#define A" followed
                // by "#if A" stays OPEN.
                return value != null && value.matches("\\d+") ? Long.parseLong(value) : null;
            }
            throw new IllegalArgumentException("cannot read " + s.substring(at));
        }
    }

    private void add(String name, Kind kind, String signature)
    {
        boolean conditional = conditional();
        declarations.add(new Declaration(name, kind, signature, conditional, conditional ? condition() : null));
    }

    private Kind opened(String head)
    {
        Matcher struct = STRUCT.matcher(head);
        if (struct.find())
        {
            add(struct.group(1), Kind.STRUCT, "struct");
            return Kind.STRUCT;
        }
        // Layout parentheses are removed first, or "layout(std140) uniform B {" would read as a
        // function.
        String unlaid = LAYOUT.matcher(head).replaceAll(" ").trim();
        if (unlaid.contains("("))
        {
            String name = lastIdentifier(unlaid.substring(0, unlaid.indexOf('(')));
            if (name != null) add(name, Kind.FUNCTION, "function");
            return Kind.FUNCTION;
        }
        String name = lastIdentifier(unlaid);
        if (name != null) add(name, Kind.BLOCK, "block");
        return Kind.BLOCK;
    }

    private void declared(String text)
    {
        String unlaid = LAYOUT.matcher(text).replaceAll(" ").trim();
        if (unlaid.isEmpty() || unlaid.startsWith("precision")) return;

        // A parenthesis before any initialiser and any comma makes this a function prototype.
        Matcher fn = FUNCTION.matcher(unlaid);
        int eq = unlaid.indexOf('=');
        // "float x = max(a, b)" has the = first and is a variable. "vec2 a, b(1.0)" has a comma
        // before the parenthesis and is not a prototype.
        if (fn.find() && (eq < 0 || fn.start() < eq) && !unlaid.substring(0, fn.start()).contains(","))
        {
            add(fn.group(1), Kind.FUNCTION, "function");
            return;
        }

        // Removing subscripts keeps "float w[N]" from naming N instead of w.
        List<String> parts = splitTopLevel(unlaid.replaceAll("\\[[^\\]]*\\]", ""));
        String first = beforeInitialiser(parts.get(0));
        String name = lastIdentifier(first);
        if (name == null) return;
        // "uniform  highp vec4 Color" gives the signature "uniform highp vec4".
        String signature = normalise(first.substring(0, first.lastIndexOf(name)));
        add(name, Kind.VARIABLE, signature);

        // Only the first declarator spells out the type; the rest share it.
        for (int i = 1; i < parts.size(); i++)
        {
            String more = lastIdentifier(beforeInitialiser(parts.get(i)));
            if (more != null) add(more, Kind.VARIABLE, signature);
        }
    }

    /** Whatever precedes {@code declarator}'s initialiser. */
    private static String beforeInitialiser(String declarator)
    {
        int eq = declarator.indexOf('=');
        return (eq >= 0 ? declarator.substring(0, eq) : declarator).trim();
    }

    /** Splits on commas not inside parentheses, which a constructed initialiser contains freely. */
    private static List<String> splitTopLevel(String text)
    {
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0)
            {
                out.add(text.substring(from, i));
                from = i + 1;
            }
        }
        out.add(text.substring(from));
        return out;
    }

    /** A signature as text, with every equivalent rendering written one way. */
    static String normalise(String typeAndQualifiers)
    {
        return LAYOUT.matcher(typeAndQualifiers).replaceAll(" ").trim().replaceAll("\\s+", " ");
    }

    private static String lastIdentifier(String text)
    {
        Matcher m = IDENTIFIER.matcher(text);
        String last = null;
        while (m.find()) last = m.group();
        // A trailing qualifier means no name was written, so nothing is declared.
        return last == null || QUALIFIERS.contains(last) ? null : last;
    }
}
