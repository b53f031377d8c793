package ai.resourcepack.ui.libs.common.shader;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds two packs replacing the same shader program.
 *
 * <p>Shader programs are looked up by name, so when two packs replace the same one a player's game
 * keeps only one copy and what the other draws stops working.</p>
 *
 * <p>Zips are read through their central directory with {@link java.util.zip.ZipFile}, so a file
 * listed twice is counted once. A zip inside a zip is not opened: only the top-level pack is looked
 * at.</p>
 */
public final class ShaderClashes {

    private ShaderClashes() {
    }

    /** Core shader programs: {@code shaders/core/<name>.vsh}, {@code .fsh} and {@code .json}. The
     * optional prefix admits both a pack root ({@code assets/...}) and a resource-packs directory
     * ({@code pack/assets/...}). */
    private static final Pattern CORE = Pattern.compile(
            "(?:.*/)?assets/minecraft/shaders/core/([a-z0-9_./-]+)\\.(?:vsh|fsh|json)");

    /** Limits on how deep the scan walks, how many entries it visits, and how large a zip it opens. */
    static final int MAX_DEPTH = 7;
    /**
     * Every directory and file visited counts against this.
     */
    static final int ENTRY_BUDGET = 20000;
    /**
     * This is 512 MiB.
     */
    static final long MAX_ZIP_BYTES = 536870912L;

    /** The shader named by a path, with the newer {@code text} name folded to {@code rendertype_text}
     * so packs using either name agree about what they mean. */
    static String shaderName(String path) {
        // Backslashes are turned into slashes so that Windows paths still match.
        Matcher m = CORE.matcher(path.replace('\\', '/'));
        if (!m.matches()) {
            return null;
        }
        String name = m.group(1);
        return name.equals("text") ? "rendertype_text" : name;
    }

    /** The programs a zip file replaces, read from its central directory. Empty for a damaged file:
     * one unreadable pack must not take the whole scan down with it. */
    public static Set<String> inZip(Path zip) {
        Set<String> out = new TreeSet<>();
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip.toFile())) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                java.util.zip.ZipEntry entry = entries.nextElement();
                String name = entry.isDirectory() ? null : shaderName(entry.getName());
                if (name != null) {
                    out.add(name);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Runtime errors while reading the entries also give an empty set rather than a
            // partial one.
            return Set.of();
        }
        return out;
    }

    public record Found(Set<String> shaders, String where, List<Path> packs) {
    }

    /** Every shader a folder replaces, one place that is an example of it, and the packs found. */
    public static Found scan(Path folder, Path relativeTo) {
        Set<String> shaders = new TreeSet<>();
        // These are one-element arrays because the visitor can only capture effectively final
        // locals.
        String[] where = {null};
        int[] budget = {ENTRY_BUDGET};
        // Pack roots and zip files that carry shaders, in the order they were found.
        Set<Path> packs = new java.util.LinkedHashSet<>();
        // A null or missing folder gives an empty result rather than an error.
        if (folder == null || !Files.isDirectory(folder)) {
            return new Found(Set.of(), null, List.of());
        }
        try {
            // Links are not followed. A depth of 7 reaches a shader in an overlay of a pack inside
            // the folder: pack/overlay/assets/minecraft/shaders/core/x.vsh is seven levels down.
            Files.walkFileTree(folder, EnumSet.noneOf(FileVisitOption.class), MAX_DEPTH,
                    new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                            // Directories spend the budget too. Ending the walk keeps what was
                            // already found.
                            return --budget[0] < 0 ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            if (--budget[0] < 0) {
                                return FileVisitResult.TERMINATE;
                            }
                            // The path is relative to the folder, so the pattern's optional prefix
                            // absorbs the pack's own directory names.
                            String path = folder.relativize(file).toString().replace('\\', '/');
                            String name = shaderName(path);
                            if (name != null) {
                                shaders.add(name);
                                if (where[0] == null) {
                                    where[0] = label(relativeTo, file, path);
                                }
                                // A loose shader counts for the extracted pack it belongs to.
                                Path root = packRoot(file);
                                if (root != null) {
                                    packs.add(root);
                                }
                            } else if (path.endsWith(".zip") && attrs.size() <= MAX_ZIP_BYTES) {
                                // A zip of reasonable size is examined too, and counts as a pack.
                                Set<String> inside = inZip(file);
                                // A zip that replaces no shader is not listed as a pack.
                                if (!inside.isEmpty()) {
                                    shaders.addAll(inside);
                                    packs.add(file);
                                    if (where[0] == null) {
                                        where[0] = relative(relativeTo, file);
                                    }
                                }
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) {
                            // An unreadable entry is skipped so that the rest of the folder is
                            // still scanned.
                            return FileVisitResult.CONTINUE;
                        }
                    });
        } catch (IOException | RuntimeException e) {
            // A partial set is still a partial warning, which is better than none.
        }
        // Copies are returned so that later changes cannot reach the caller.
        return new Found(Collections.unmodifiableSet(shaders), where[0], List.copyOf(packs));
    }

    /**
     * The pack a loose shader file belongs to, and null when it is not inside one. Looks for
     * {@code assets} four levels up, then for a {@code pack.mcmeta} beside it or one level above it.
     */
    static Path packRoot(Path shader) {
        // shaders/core/<file> sits under assets/minecraft/ which sits under the pack.
        Path assets = shader;
        // Four parents up from the file are core, shaders, minecraft and assets.
        for (int i = 0; i < 4 && assets != null; i++) {
            assets = assets.getParent();
        }
        // A shallow relative path runs out of parents and gives null here.
        if (assets == null || !assets.getFileName().toString().equals("assets")) {
            return null;
        }
        Path base = assets.getParent();
        // Either the pack itself, or the pack whose overlay directory holds these assets.
        if (base != null && Files.isRegularFile(base.resolve("pack.mcmeta"))) {
            return base;
        }
        Path overlayOf = base == null ? null : base.getParent();
        // This is an overlay such as pack/overlay/assets/..., with pack.mcmeta in pack.
        if (overlayOf != null && Files.isRegularFile(overlayOf.resolve("pack.mcmeta"))) {
            return overlayOf;
        }
        return null;
    }

    private static String label(Path relativeTo, Path file, String path) {
        // Where the pack is, which is the thing someone can act on.
        int at = path.lastIndexOf("assets/minecraft/shaders/core/");
        String full = relative(relativeTo, file);
        // The index in full where the assets directory starts, minus one to drop its slash.
        // Example: full "mods/pack/assets/minecraft/shaders/core/x.vsh" and path
        // "pack/assets/minecraft/shaders/core/x.vsh" give a suffix of 35 characters, so cut is 10
        // and the label is "mods/pack".
        int cut = full.length() - (path.length() - at);
        // cut is 0 when nothing comes before assets, such as a scan of the pack root itself; then
        // the whole path is kept.
        return cut > 0 ? full.substring(0, cut - 1) : full;
    }

    /** The replaced programs in a set of files already in memory, by the names they have there. */
    public static Set<String> inFiles(Map<String, byte[]> files) {
        Set<String> out = new TreeSet<>();
        for (String path : files.keySet()) {
            String name = shaderName(path.replace('\\', '/'));
            if (name != null) {
                out.add(name);
            }
        }
        return out;
    }

    /** Where a file lives, relative to {@code relativeTo} when one is given. */
    public static String relative(Path relativeTo, Path file) {
        try {
            return relativeTo == null ? file.toString()
                    : relativeTo.relativize(file).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            return file.toString();
        }
    }

    public record Clash(String shader, List<String> ours, List<String> theirs) {
        /** The sentence shown about this clash. */
        public String describe() {
            return "Shader clash: " + shader + " is replaced by "
                    + String.join(" and ", ours) + " and also by "
                    + String.join(" and ", theirs) + ". "
                    + "A player's game keeps only one copy, from whichever pack is higher in their "
                    + "list, so what the other copy draws stops working.";
        }
    }

    /**
     * The programs both sides replace, and who on each side. Only exact names count.
     */
    public static List<Clash> find(Map<String, Set<String>> ours,
                                   Map<String, Set<String>> theirs) {
        // Both maps are source -> shaders. Invert them so both read shader -> sources.
        Map<String, Set<String>> ourSide = byShader(ours);
        Map<String, Set<String>> theirSide = byShader(theirs);
        List<Clash> out = new ArrayList<>();
        // ourSide is sorted, so the clashes come out in shader name order.
        for (Map.Entry<String, Set<String>> e : ourSide.entrySet()) {
            Set<String> others = theirSide.get(e.getKey());
            if (others != null && !others.isEmpty()) {
                // The sources come from TreeSets, so both lists are sorted.
                out.add(new Clash(e.getKey(), List.copyOf(e.getValue()), List.copyOf(others)));
            }
        }
        return out;
    }

    /** source -> shaders, inverted: shader -> every source that has it, so a clash names both sides. */
    private static Map<String, Set<String>> byShader(Map<String, Set<String>> bySource) {
        Map<String, Set<String>> out = new java.util.TreeMap<>();
        if (bySource == null) {
            return out;
        }
        for (Map.Entry<String, Set<String>> e : new java.util.TreeMap<>(bySource).entrySet()) {
            for (String shader : e.getValue()) {
                out.computeIfAbsent(shader, k -> new TreeSet<>()).add(e.getKey());
            }
        }
        return out;
    }
}
