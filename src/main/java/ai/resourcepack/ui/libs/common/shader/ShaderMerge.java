package ai.resourcepack.ui.libs.common.shader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Merges Studio's additions into another pack's core shader program of the same name.
 *
 * <p>If a pack and Studio each ship a shader with the same name, only one of them is used. So
 * Studio's marked sections are written into the pack's shader instead. Everything here is text, and
 * what cannot be done without changing what something means is refused with a reason instead of
 * fixed by a guess.</p>
 */
public final class ShaderMerge {

    public static final String MARKER = "// rpai-merge:";

    /** Marks a shader this class has already merged. */
    public static final String MERGED = MARKER + "merged v1";

    // A block carries a version, so code written for a different merge format is refused instead of
    // forced in.
    private static final Pattern BLOCK = Pattern.compile(
            "(?ms)^[ \\t]*" + Pattern.quote(MARKER) + "begin ([a-z-]+) v(\\d+)[ \\t]*\\n(.*?)"
                    + "^[ \\t]*" + Pattern.quote(MARKER) + "end \\1[ \\t]*$\\n?");
    private static final Pattern RENAMES = Pattern.compile(
            "(?m)^[ \\t]*" + Pattern.quote(MARKER) + "renames main (\\w+)[ \\t]*$");

    public enum Stage {
        VERTEX("vertex"),
        FRAGMENT("fragment");

        private final String prefix;

        Stage(String prefix) {
            this.prefix = prefix;
        }

        public String label() {
            return prefix;
        }
    }

    /**
     * What one stage of a Studio shader adds to the pack's own.
     *
     * <p>{@code vanilla} lists the vanilla lines Studio's code needs, in order, copied out of its
     * vanilla section.</p>
     */
    public record Additions(String declarations, java.util.List<String> vanilla, String prologue,
                            String epilogue, String renamedMain, boolean located) {
        boolean isEmpty() {
            return declarations.isBlank() && prologue.isBlank() && epilogue.isBlank();
        }
    }

    /** A pair that cannot be merged safely, with the reason a person can act on. */
    public static final class Refused extends Exception {
        public Refused(String reason) {
            super(reason);
        }
    }

    private ShaderMerge() {
    }

    /** Did Studio put a marked section in this shader at all. */
    public static boolean marked(String source) {
        return source != null && source.contains(MARKER + "begin ");
    }

    /** Is this a shader that has already been merged. */
    public static boolean merged(String source) {
        return source != null && source.contains(MERGED);
    }

    /**
     * What a Studio shader adds: its declarations, what it wanted from vanilla, its own code before
     * and after the body, and what vanilla's {@code main} was renamed to.
     */
    public static Additions additions(String ours, Stage stage) throws Refused {
        if (!marked(ours)) {
            // Built before merge markers, so the sections cannot be separated.
            throw new Refused("Studio's shader was built before shaders could be merged. "
                    + "Push or export the pack again.");
        }
        Map<String, String> blocks = new LinkedHashMap<>();
        boolean located = false;
        Matcher m = BLOCK.matcher(ours);
        while (m.find()) {
            located |= m.group(2).equals("2");
            if (!m.group(2).equals("1") && !m.group(2).equals("2")) {
                throw new Refused("Studio's shader was built by a newer Studio than this RP Engine "
                        + "knows (merge markers v" + m.group(2) + "). Update RP Engine.");
            }
            blocks.put(m.group(1), m.group(3));
        }
        String epilogue = blocks.getOrDefault(stage.prefix + "-epilogue", "");
        String renamed = null;
        Matcher r = RENAMES.matcher(epilogue);
        if (r.find()) {
            renamed = r.group(1);
        }
        if (!epilogue.isBlank() && renamed == null) {
            throw new Refused("Studio's " + stage.prefix + " shader adds a main without saying what "
                    + "the old one became.");
        }
        java.util.List<String> vanilla = new java.util.ArrayList<>();
        // Trimmed so a CRLF line ending leaves no stray \r behind.
        for (String line : blocks.getOrDefault(stage.prefix + "-vanilla", "").split("\n")) {
            String t = line.trim();
            if (t.startsWith("// ")) {
                vanilla.add(t.substring(3).trim());
            }
        }
        return new Additions(blocks.getOrDefault(stage.prefix + "-declarations", ""), vanilla,
                blocks.getOrDefault(stage.prefix + "-prologue", ""), epilogue, renamed, located);
    }

    /**
     * The first location after every location this stage declares in its direction, counting a
     * matrix as one location per column.
     */
    public static int nextLocation(String source, Stage stage) {
        // A vertex shader's outputs meet the fragment shader's inputs, not the other way around.
        String direction = stage == Stage.VERTEX ? "out" : "in";
        int next = 0;
        Matcher m = LOCATED.matcher(source == null ? "" : source);
        while (m.find()) {
            if (m.group(3).equals(direction)) {
                next = Math.max(next, Integer.parseInt(m.group(1)) + columns(m.group(4)));
            }
        }
        return next;
    }

    private static final Pattern LOCATED = Pattern.compile(
            "layout\\s*\\(\\s*location\\s*=\\s*(\\d+)\\s*\\)(\\s*(?:(?:flat|noperspective|smooth"
                    + "|centroid)\\s+)*(in|out)\\s+(\\w+))");

    /** A matrix needs one location per column. */
    private static int columns(String type) {
        Matcher m = MATRIX.matcher(type);
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    private static final Pattern MATRIX = Pattern.compile("^d?mat(\\d)");

    /** The same declarations with their locations moved forward to {@code start}, shifted together
     * so two varyings Studio had already kept apart come out apart again. */
    static String relocated(String declarations, Stage stage, int start) {
        String direction = stage == Stage.VERTEX ? "out" : "in";
        int first = Integer.MAX_VALUE;
        Matcher m = LOCATED.matcher(declarations);
        while (m.find()) {
            if (m.group(3).equals(direction)) {
                first = Math.min(first, Integer.parseInt(m.group(1)));
            }
        }
        if (first == Integer.MAX_VALUE) {
            return declarations;
        }
        int shift = start - first;
        StringBuilder out = new StringBuilder();
        m = LOCATED.matcher(declarations);
        while (m.find()) {
            int at = Integer.parseInt(m.group(1));
            // Only locations in this stage's direction move.
            String moved = m.group(3).equals(direction) ? String.valueOf(at + shift) : m.group(1);
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "layout(location = " + moved + ")" + m.group(2)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Build one stage's shader, or a refusal naming what could not be reconciled.
     *
     * <p>Studio's needed vanilla lines and declarations go after the pack's header, just ahead of its
     * {@code main}; a declaration the pack already has is kept only once. When Studio's epilogue
     * brings its own {@code main}, the pack's is renamed, and Studio's prologue opens its body.</p>
     */
    public static String mergeStage(String base, String ours, Stage stage, GlslScan.Includes includes)
            throws Refused {
        return mergeStage(base, ours, stage, includes, -1);
    }

    /** As {@link #mergeStage}, with the first location Studio's declarations may take given, or a
     * negative number to take the next one free in {@code base}. */
    public static String mergeStage(String base, String ours, Stage stage, GlslScan.Includes includes,
                                    int locationStart)
            throws Refused {
        Additions add = additions(ours, stage);
        if (add.isEmpty()) {
            return base;
        }
        if (merged(base) || marked(base)) {
            // A shader already merged or carrying Studio's markers is not merged again.
            throw new Refused("the other pack's shader already carries Studio's code.");
        }

        // The pack's shader, parsed together with its includes.
        GlslScan scan = GlslScan.of(base, includes);

        // A shader that does not compile cannot be merged. The damage is not Studio's, and saying so
        // tells the admin what will and will not fix it.
        java.util.List<String> broken = scan.declaredTwice();
        if (!broken.isEmpty()) {
            throw new Refused("the other pack's own " + stage.prefix + " shader cannot compile on "
                    + "this version: it declares " + String.join(", ", broken) + ". That is a bug "
                    + "in the plugin that made it; an update may fix it.");
        }

        if (scan.mainCount() != 1) {
            throw new Refused("the other pack's " + stage.prefix + " shader has " + scan.mainCount()
                    + " main functions, and a merge needs exactly one.");
        }

        // A declaration the pack already has is dropped only when it means the same thing.
        Set<String> shared = new java.util.HashSet<>();
        String declarations = keptDeclarations(add.declarations(), scan, stage, shared);
        String vanilla = vanillaLines(add, declarations, scan, stage, includes, shared);

        // Moved past every location the pack already uses in this direction.
        if (add.located()) {
            declarations = relocated(declarations, stage,
                    locationStart >= 0 ? locationStart : nextLocation(base, stage));
            // Vanilla's lines cannot be moved, so one taking a location in this direction is refused.
            Matcher v = LOCATED.matcher(vanilla);
            while (v.find()) {
                if (v.group(3).equals(stage == Stage.VERTEX ? "out" : "in")) {
                    throw new Refused("the other pack's " + stage.prefix + " shader lacks vanilla's '"
                            + v.group(4) + "' varying, which Studio's code needs at a location this "
                            + "cannot move.");
                }
            }
        }
        Set<String> ourNames = new java.util.HashSet<>();
        for (GlslScan.Declaration d : GlslScan.of(vanilla + declarations, includes).declarations()) {
            // Names shared with the pack are the pack's, so they do not count as ours.
            if (!shared.contains(d.name())) {
                ourNames.add(d.name());
            }
        }
        for (GlslScan.Declaration d : GlslScan.of(add.epilogue()).declarations()) {
            if (!d.name().equals("main")) {
                ourNames.add(d.name());
            }
        }
        if (add.renamedMain() != null) {
            // The renamed main is a name we add too, so it must not clash either.
            ourNames.add(add.renamedMain());
        }
        // A clash can only be refused.
        Set<String> theirs = scan.provided();
        for (String name : ourNames) {
            if (theirs.contains(name)) {
                throw new Refused("both shaders declare '" + name + "' in the " + stage.prefix + " stage.");
            }
        }

        int[] main = scan.main();
        StringBuilder out = new StringBuilder(
                base.length() + declarations.length() + add.prologue().length()
                        + add.epilogue().length() + 200);
        // The pack's header stays first, so its #version stays on top; Studio's lines follow it.
        String head = base.substring(0, main[0]);
        out.append(head);
        if (!head.isEmpty() && !head.endsWith("\n")) {
            out.append('\n');
        }
        out.append(MERGED).append('\n');
        // Declarations go ahead of the body that reads them. What Studio needs from vanilla's
        // section comes first of all, because its other declarations may build on it.
        out.append(vanilla);
        out.append(declarations);
        // The pack's main takes the renamed name when Studio's epilogue brings a new main; the
        // prologue opens its body.
        String opening = base.substring(main[0], main[1]);
        if (add.renamedMain() != null) {
            opening = opening.replaceFirst("\\bmain\\b", add.renamedMain());
        }
        out.append(opening).append('\n');
        out.append(add.prologue());
        out.append(base, main[1], base.length());
        // The shader's own last line may have no newline on it, and the epilogue must start on a
        // line of its own.
        if (!add.epilogue().isBlank()) {
            if (out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            out.append(add.epilogue());
        }
        return out.toString();
    }

    /**
     * The vanilla lines Studio's code needs that the pack's shader lacks. An import the pack already
     * has is skipped, and a line that would also bring in a name the pack already has is refused.
     */
    private static String vanillaLines(Additions add, String declarations, GlslScan base,
                                       Stage stage, GlslScan.Includes includes, Set<String> shared)
            throws Refused {
        Set<String> uses = new java.util.HashSet<>();
        uses.addAll(GlslScan.of(declarations).identifiers());
        uses.addAll(GlslScan.of(add.prologue()).identifiers());
        uses.addAll(GlslScan.of(add.epilogue()).identifiers());
        StringBuilder out = new StringBuilder();
        Set<String> theirs = base.provided();
        for (String line : add.vanilla()) {
            Matcher im = IMPORT.matcher(line);
            Set<String> names = new java.util.HashSet<>();
            if (im.find()) {
                String file = im.group(1);
                file = file.substring(file.indexOf(':') + 1);
                file = file.substring(file.lastIndexOf('/') + 1);
                if (base.importOf(file) != null) {
                    continue;
                }
                Set<String> brings = includes.namesOf(file);
                if (brings != null) {
                    names.addAll(brings);
                }
            } else {
                for (GlslScan.Declaration d : GlslScan.of(line).declarations()) {
                    names.add(d.name());
                }
            }
            Set<String> needed = new java.util.HashSet<>(names);
            needed.retainAll(uses);
            needed.removeAll(theirs);
            if (needed.isEmpty()) {
                continue;
            }
            // A line that has to be added must not redeclare anything the pack already has.
            for (String name : names) {
                if (theirs.contains(name)) {
                    throw new Refused("Studio's " + stage.prefix + " shader needs " + String.join(", ", needed)
                            + " from vanilla's '" + line + "', which also declares '" + name + "', and "
                            + "the other pack's shader already has that.");
                }
            }
            out.append(line).append('\n');
            shared.addAll(names);
        }
        return out.toString();
    }

    /** A {@code // rpai-merge:provides} line above an import names what its file brings with it. */
    private static final Pattern PROVIDES = Pattern.compile(
            "^[ \\t]*" + Pattern.quote(MARKER) + "provides ([\\w ]+)$");

    private static final Pattern IMPORT = Pattern.compile(
            "^\\s*#\\s*(?:moj_import|include)\\s*[<\"]([^>\"]+)[>\"]");

    /**
     * Studio's declarations as they enter the shader. One the pack already has unconditionally, with
     * the same signature, is dropped; one it has only under a single condition is kept under the
     * inverse of it; anything else that overlaps is refused. Names left to the pack go into
     * {@code shared}.
     */
    static String keptDeclarations(String declarations, GlslScan base, Stage stage, Set<String> shared)
            throws Refused {
        StringBuilder out = new StringBuilder();
        Set<String> provides = java.util.Set.of();
        for (String line : declarations.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Matcher pm = PROVIDES.matcher(line);
            if (pm.find()) {
                // Applies to the import line that follows.
                provides = java.util.Set.of(pm.group(1).trim().split("\\s+"));
                continue;
            }
            if (trimmed.startsWith(MARKER)) {
                continue;
            }
            Matcher im = IMPORT.matcher(line);
            if (im.find()) {
                String file = im.group(1);
                file = file.substring(file.indexOf(':') + 1);
                file = file.substring(file.lastIndexOf('/') + 1);
                GlslScan.Import theirs = base.importOf(file);
                boolean keep;
                if (theirs != null) {
                    if (theirs.conditional()) {
                        throw new Refused("the other pack's " + stage.prefix + " shader imports "
                                + file + " only under a condition, and Studio's needs it always.");
                    }
                    keep = false;
                } else {
                    // The pack lacks the import; it is still dropped when the pack has every name it
                    // would bring.
                    keep = !alreadyHas(base, provides, stage);
                }
                if (keep) {
                    out.append(line).append('\n');
                } else {
                    shared.addAll(provides);
                }
                provides = java.util.Set.of();
                continue;
            }
            if (trimmed.startsWith("#")) {
                // Other preprocessor lines are kept as they are.
                out.append(line).append('\n');
                continue;
            }
            List<GlslScan.Declaration> ours = GlslScan.of(line).declarations();
            String unless = null;
            boolean keep = true;
            for (GlslScan.Declaration mine : ours) {
                List<GlslScan.Declaration> theirs = base.declarationsOf(mine.name());
                Boolean imported = base.importedConditionally(mine.name());
                if (theirs.isEmpty() && imported == null) {
                    continue;
                }
                if (ours.size() != 1) {
                    throw new Refused("both shaders declare '" + mine.name() + "' in the " + stage.prefix + " stage.");
                }
                shared.add(mine.name());
                if (imported != null) {
                    // Nothing of an import can be compared here, so it is accepted only when it is
                    // unconditional.
                    if (imported) {
                        throw new Refused("the other pack's " + stage.prefix + " shader has '"
                                + mine.name() + "' only from an import under a condition, and Studio's needs it always.");
                    }
                    keep = false;
                    continue;
                }
                // Already there means the same signature, not only the same name.
                for (GlslScan.Declaration d : theirs) {
                    if (!d.signature().equals(mine.signature())) {
                        throw new Refused("both shaders declare '" + mine.name() + "' in the "
                                + stage.prefix + " stage, differently.");
                    }
                }
                if (theirs.stream().anyMatch(d -> !d.conditional())) {
                    keep = false;
                    continue;
                }
                // Ours can only be kept under the inverse of a single condition shared by all of
                // the pack's declarations of the name.
                String condition = theirs.get(0).condition();
                boolean one = condition != null && !condition.isEmpty() && theirs.stream()
                        .allMatch(d -> condition.equals(d.condition()));
                if (!one) {
                    throw new Refused("the other pack's " + stage.prefix + " shader declares '"
                            + mine.name() + "' under conditions this cannot invert, and Studio's "
                            + "needs it always.");
                }
                unless = condition;
            }
            if (keep && unless != null) {
                out.append("#if !(").append(unless).append(")\n").append(line).append('\n').append("#endif\n");
            } else if (keep) {
                out.append(line).append('\n');
            }
            provides = java.util.Set.of();
        }
        return out.toString();
    }

    /** Does the pack's file have, unconditionally, everything these would bring. */
    private static boolean alreadyHas(GlslScan base, Set<String> names, Stage stage) throws Refused {
        if (names.isEmpty()) {
            return false;
        }
        for (String name : names) {
            List<GlslScan.Declaration> theirs = base.declarationsOf(name);
            Boolean imported = base.importedConditionally(name);
            if (theirs.isEmpty() && imported == null) {
                return false;
            }
            boolean conditional = (imported != null && imported)
                    || (!theirs.isEmpty() && theirs.stream().allMatch(GlslScan.Declaration::conditional));
            if (conditional) {
                throw new Refused("the other pack's " + stage.prefix + " shader has '" + name
                        + "' only under a condition, and Studio's needs it always.");
            }
        }
        return true;
    }

    /**
     * The pack's program definition with Studio's samplers and uniforms added, skipping names it
     * already has.
     */
    public static String mergeProgram(String base, String ours) throws Refused {
        com.google.gson.JsonObject theirs;
        com.google.gson.JsonObject mine;
        try {
            theirs = com.google.gson.JsonParser.parseString(base).getAsJsonObject();
            mine = com.google.gson.JsonParser.parseString(ours).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("a shader program definition could not be read.");
        }
        for (String list : java.util.List.of("samplers", "uniforms")) {
            com.google.gson.JsonArray into = theirs.has(list) && theirs.get(list).isJsonArray()
                    ? theirs.getAsJsonArray(list) : new com.google.gson.JsonArray();
            java.util.Set<String> names = new java.util.HashSet<>();
            for (var e : into) {
                names.add(nameOf(e));
            }
            if (mine.has(list) && mine.get(list).isJsonArray()) {
                // Only names the pack does not have yet, so merging twice adds nothing.
                for (var e : mine.getAsJsonArray(list)) {
                    if (names.add(nameOf(e))) {
                        into.add(e.deepCopy());
                    }
                }
            }
            theirs.add(list, into);
        }
        return new com.google.gson.GsonBuilder()
                .setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(theirs) + "\n";
    }

    private static String nameOf(com.google.gson.JsonElement e) {
        return e.isJsonObject() && e.getAsJsonObject().has("name")
                ? e.getAsJsonObject().get("name").getAsString()
                : e.toString();
    }

    /**
     * Every varying this fragment shader reads that the vertex shader does not write.
     */
    public static List<String> unlinked(String vertex, String fragment) {
        Set<String> outs = new java.util.HashSet<>();
        for (GlslScan.Declaration d : GlslScan.of(vertex).declarations()) {
            if (d.kind() == GlslScan.Kind.VARIABLE && hasWord(d.signature(), "out")) {
                outs.add(d.name());
            }
        }
        List<String> missing = new java.util.ArrayList<>();
        for (GlslScan.Declaration d : GlslScan.of(fragment).declarations()) {
            if (d.kind() == GlslScan.Kind.VARIABLE && hasWord(d.signature(), "in")
                    && !outs.contains(d.name())) {
                missing.add(d.name());
            }
        }
        return missing;
    }

    /** A qualifier is a whole word, so word framing is all the structure needed. */
    private static boolean hasWord(String signature, String word) {
        return (" " + signature + " ").contains(" " + word + " ");
    }

    /** text from pack format 88 on, rendertype_text before it. See {@link ShaderClashes#shaderName}. */
    public static String textShaderName(int format) {
        return format >= 88 ? "text" : "rendertype_text";
    }

    /** The path the bytes go under: the names Minecraft looks them up by. */
    public static String corePath(String name, String extension) {
        return "assets/minecraft/shaders/core/" + name + "." + extension;
    }
}
