package ai.resourcepack.ui.framework.pack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits a shader or include source into pieces, to tell what one shader has that another lacks. */
final class ShaderCode {

    private ShaderCode() {}

    /**
     * A token is a run of letters, digits, "_" and ".", or any one other non-space character, so
     * "1.0" and "pos.xy" stay whole.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_.]+|\\S");
    /**
     * Matches a normalised piece only, where no space sits between ")" and "{". Group 1 is the
     * name, group 2 the parameters and group 3 the body: "void main(){x=1;}" gives "main", "" and
     * "x=1;".
     */
    private static final Pattern FUNCTION =
            Pattern.compile("^[A-Za-z0-9_ ]*?\\b(\\w+)\\(([^(){};]*)\\)\\{(.*)}$", Pattern.DOTALL);
    private static final Pattern CALL = Pattern.compile("\\b(\\w+)\\(");
    /* A statement that is nothing but a call without arguments. */
    private static final Pattern BARE_CALL = Pattern.compile("^(\\w+)\\(\\)$");

    private static final Pattern IMPORT = Pattern.compile("^#(?:moj_import|include)<(?:(\\w+):)?([^>]+)>$");
    /* Uniform blocks that a shader may declare inline or import, keyed by block name and valued
     * by the include that declares it. */
    private static final Pattern BLOCK = Pattern.compile("^layout\\(std140\\)uniform (\\w+)\\{");
    private static final Map<String, String> BLOCK_INCLUDES = Map.of(
            "DynamicTransforms", "minecraft:dynamictransforms.glsl",
            "Projection", "minecraft:projection.glsl",
            "Globals", "minecraft:globals.glsl");

    /** A source as the comparison sees it: one piece per top-level declaration or directive,
     *  with the comments gone and the whitespace normalised. */
    static List<String> pieces(String src) {
        String s = stripComments(src);
        List<String> out = new ArrayList<>();
        StringBuilder code = new StringBuilder();
        int depth = 0;
        boolean closed = false;
        for (String line : s.split("\n", -1)) {
            String t = line.strip();
            if (t.isEmpty()) continue;
            if (t.startsWith("#")) {
                if (depth == 0) {
                    // A top-level directive ends whatever came before it, even a declaration still
                    // lacking its ";".
                    if (closed || !code.isEmpty()) flush(out, code);
                    closed = false;
                    out.add(canonical(t));
                } else {
                    /* A directive inside a body stays on a line of its own. */
                    code.append('\n').append(canonical(t)).append('\n');
                }
                continue;
            }
            Matcher m = TOKEN.matcher(t);
            while (m.find()) {
                String tok = m.group();
                if (closed) {
                    closed = false;
                    if (tok.equals(";")) {
                        /* A `;` right after a closing brace belongs to the same piece. */
                        code.append(';');
                        flush(out, code);
                        continue;
                    }
                    flush(out, code);
                }
                append(code, tok);
                if (tok.equals("{")) {
                    depth++;
                } else if (tok.equals("}") && --depth == 0) {
                    closed = true;
                } else if (tok.equals(";") && depth == 0) {
                    flush(out, code);
                }
            }
        }
        // Trailing code with no ";" or closing brace still becomes a piece.
        if (!code.isEmpty()) flush(out, code);
        return out;
    }

    private static String canonical(String line) {
        StringBuilder b = new StringBuilder();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) append(b, m.group());
        return b.toString();
    }

    private static void append(StringBuilder b, String tok) {
        // A space goes only between two word characters. So "vec4 ( 1.0 )" and "vec4(1.0)" both
        // become "vec4(1.0)", while "in vec3 Position" keeps its spaces.
        if (!b.isEmpty() && word(b.charAt(b.length() - 1)) && word(tok.charAt(0))) b.append(' ');
        b.append(tok);
    }

    private static boolean word(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    private static void flush(List<String> out, StringBuilder code) {
        String piece = code.toString().strip();
        if (!piece.isEmpty()) out.add(piece);
        code.setLength(0);
    }

    /* Removes comments; a block comment leaves its newlines behind so lines stay apart. */
    private static String stripComments(String src) {
        StringBuilder b = new StringBuilder(src.length());
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '/' && i + 1 < n && src.charAt(i + 1) == '/') {
                while (i < n && src.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < n && src.charAt(i + 1) == '*') {
                // An unterminated block comment runs to the end of the source.
                int end = src.indexOf("*/", i + 2);
                String gone = src.substring(i, end < 0 ? n : end + 2);
                for (char g : gone.toCharArray()) if (g == '\n') b.append('\n');
                b.append(' ');
                i = end < 0 ? n : end + 2;
            } else {
                // A "\r" becomes a line break; the blank lines this leaves in CRLF text are
                // skipped by pieces.
                b.append(c == '\r' ? '\n' : c);
                i++;
            }
        }
        return b.toString();
    }

    private static boolean conditional(String piece) {
        // "#el" covers both #else and #elif; these pieces never have to match.
        return piece.startsWith("#if") || piece.startsWith("#el") || piece.startsWith("#endif");
    }

    /** The include id a piece imports, or null when it is not an import. */
    static String importOf(String piece) {
        Matcher m = IMPORT.matcher(piece);
        if (!m.matches()) return null;
        // "#moj_import<light.glsl>" gives "minecraft:light.glsl".
        return (m.group(1) == null ? "minecraft" : m.group(1)) + ":" + m.group(2);
    }

    /** Where an include id lives in a pack: assets/&lt;namespace&gt;/shaders/include/&lt;path&gt;. */
    static String includePath(String id) {
        // The id must hold a colon, as importOf's always do; "minecraft:light.glsl" gives
        // "assets/minecraft/shaders/include/light.glsl".
        int colon = id.indexOf(':');
        return "assets/" + id.substring(0, colon) + "/shaders/include/" + id.substring(colon + 1);
    }

    /** Names something missing from a file, worded for the message it appears in. */
    record Missing(String what) {}

    /** What ours has that theirs, with its includes followed, lacks, or null when nothing is
     *  missing. */
    static Missing carries(String ours, String theirs, Function<String, String> include) {
        List<String> our = pieces(ours);
        Set<String> their = new LinkedHashSet<>();
        expand(theirs, include, their, new HashSet<>());
        Map<String, String> theirFunctions = functions(their);
        String ourMain = null;
        for (String p : our) {
            if (conditional(p) || p.startsWith("#version")) continue;
            /* Our main is checked separately below. */
            Matcher f = FUNCTION.matcher(p);
            if (f.matches() && f.group(1).equals("main") && f.group(2).isEmpty()) {
                ourMain = f.group(3);
                continue;
            }
            if (their.contains(p) || equivalent(p, their)) continue;
            return new Missing(describe(p));
        }
        /* Nothing is missing when their shader already runs a function whose body is our main. */
        if (ourMain == null) return null;
        // Empty when theirs has no main, so then no call of ours can be reached.
        Set<String> reached = reachable(theirFunctions);
        for (String name : reached) {
            Matcher f = FUNCTION.matcher(theirFunctions.get(name));
            // The body must equal our main exactly in its normalised form, and the function must
            // take no parameters.
            if (f.matches() && f.group(2).isEmpty() && f.group(3).equals(ourMain))
                return null;
        }
        /* Otherwise our main has to be nothing but calls of our own functions, each of them
         * reached from their main. */
        Set<String> ourFunctions = functions(our).keySet();
        List<String> calls = new ArrayList<>();
        // Every other piece of ours, our functions included, already matched theirs above, so only
        // the calls are left. "a();b();" splits into "a()" and "b()". An empty main splits into
        // one empty statement and so counts as missing.
        for (String stmt : ourMain.split(";")) {
            Matcher c = BARE_CALL.matcher(stmt.strip());
            if (!c.matches() || !ourFunctions.contains(c.group(1)))
                return new Missing("a call of MC GUI's main from the shader's own main");
            calls.add(c.group(1));
        }
        for (String call : calls) if (!reached.contains(call))
            return new Missing("a call of " + call + "() from the shader's own main");
        return null;
    }

    /** Describes a missing piece for a message: a function by name, anything else quoted. */
    private static String describe(String piece) {
        Matcher f = FUNCTION.matcher(piece);
        if (f.matches()) return "the function " + f.group(1) + "()";
        // 77 characters plus "..." keep a quoted piece at 80 at most.
        String one = piece.length() > 80 ? piece.substring(0, 77) + "..." : piece;
        return "\"" + one + "\"";
    }

    /* A known uniform block counts as present when theirs imports the include declaring it, and
     * an import of such an include counts as present when theirs declares the block inline. */
    private static boolean equivalent(String piece, Set<String> their) {
        Matcher b = BLOCK.matcher(piece);
        // find rather than matches, as the piece goes on with the block's body.
        if (b.find() && BLOCK_INCLUDES.containsKey(b.group(1))) {
            String id = BLOCK_INCLUDES.get(b.group(1));
            for (String p : their) if (id.equals(importOf(p))) return true;
            // A known block that did not match exactly counts only through the import, never
            // through a differently worded inline declaration.
            return false;
        }
        String id = importOf(piece);
        if (id == null) return false;
        for (Map.Entry<String, String> e : BLOCK_INCLUDES.entrySet()) {
            if (!e.getValue().equals(id)) continue;
            for (String p : their) {
                Matcher tb = BLOCK.matcher(p);
                // Only the block name is compared, not its members.
                if (tb.find() && tb.group(1).equals(e.getKey())) return true;
            }
        }
        return false;
    }

    /* Collects the pieces of a source and, once each, of the includes it imports. */
    private static void expand(String src, Function<String, String> include,
                               Set<String> into, Set<String> seen) {
        for (String p : pieces(src)) {
            into.add(p);
            String id = importOf(p);
            // Each include is read at most once, which also stops include cycles. An include that
            // cannot be found leaves only its import piece behind.
            if (id != null && seen.add(id)) {
                String text = include.apply(id);
                if (text != null) expand(text, include, into, seen);
            }
        }
    }

    /* Function definitions keyed by name; the first definition of a name wins. */
    private static Map<String, String> functions(Iterable<String> pieces) {
        Map<String, String> out = new HashMap<>();
        for (String p : pieces) {
            // Directives and pieces ending in ";", such as uniform blocks and prototypes, are not
            // definitions.
            if (p.startsWith("#") || p.endsWith(";")) continue;
            Matcher f = FUNCTION.matcher(p);
            // Overloads share a name, so only the first definition of it is kept. Pieces come in
            // source order, with an include's pieces right after its import.
            if (f.matches()) out.putIfAbsent(f.group(1), p);
        }
        return out;
    }

    /* The names of the functions reached from main through calls, main included. */
    private static Set<String> reachable(Map<String, String> functions) {
        Set<String> out = new LinkedHashSet<>();
        if (!functions.containsKey("main")) return out;
        ArrayDeque<String> todo = new ArrayDeque<>(List.of("main"));
        while (!todo.isEmpty()) {
            String name = todo.pop();
            // A name pushed twice before being visited is expanded only once.
            if (!out.add(name)) continue;
            Matcher f = FUNCTION.matcher(functions.get(name));
            if (!f.matches()) continue;
            Matcher c = CALL.matcher(f.group(3));
            // CALL also finds built-ins and constructors such as vec4(, so only names defined here
            // are followed.
            while (c.find()) if (functions.containsKey(c.group(1)) && !out.contains(c.group(1)))
                todo.push(c.group(1));
        }
        return out;
    }
}
