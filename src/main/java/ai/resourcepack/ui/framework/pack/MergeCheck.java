package ai.resourcepack.ui.framework.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Checks that the packs other plugins build still carry MC GUI's pack, for every checked game version, and logs
 * what is wrong and how to fix it. A pack is read again only when its file changes, and a result is logged only
 * when it changes.
 */
public final class MergeCheck {

    /** Where each other plugin's pack lands, by plugin name, below plugins/. */
    static final Map<String, String> OUTPUTS = new LinkedHashMap<>();

    /** The game versions each pack is checked for. */
    static final String[] VERSIONS = {"1.21.11", "26.1", "26.2", "26.3"};

    /** The pack formats of those versions, as [major, minor]. */
    static final int[][] FORMATS = {{75, 0}, {84, 0}, {88, 0}, {97, 1}};

    /**
     * Overlay entries whose formats all stay at or below this use "formats"; above it they use
     * min_format and max_format. invalidOverlays builds its "below format 65" rules on this value.
     */
    private static final int LAST_OLD_FORMAT = 64;

    static {
        OUTPUTS.put("ItemsAdder", "ItemsAdder/output/generated.zip");
        OUTPUTS.put("Nexo", "Nexo/pack/pack.zip");
        OUTPUTS.put("Oraxen", "Oraxen/pack/pack.zip");
        OUTPUTS.put("CraftEngine", "CraftEngine/generated/resource_pack.zip");
        OUTPUTS.put("BetterHud", "BetterHud/build.zip");
        OUTPUTS.put("RPEngine", "RPEngine/output/main.zip");
    }

    private final Path plugins;
    private final Map<String, String> outputs;

    private final Map<String, byte[]> ours;
    private final JsonArray ourOverlays;
    private final Logger logger;

    /** The file that was on disk when it was last checked, so an unchanged pack is not read again. */
    private final Map<Path, String> seen = new HashMap<>();

    /** The last reported result, so an unchanged one is not reported again. */
    private final Map<Path, String> said = new HashMap<>();

    /** The file last found unreadable, so a zip still being written is not reported at once. */
    private final Map<Path, String> unreadable = new HashMap<>();

    private static final String CLASH = "another plugin's copy is used instead of MC GUI's";

    private static final String CLASH_ADVICE =
            "Two plugins that replace the same core shader cannot both work in one pack: the game uses one copy, and what the other plugin draws with it stops working. "
            + "Turn off the other plugin's feature that replaces it (the overlay named is the plugin's), or that plugin's feature and MC GUI's screens cannot share a server. "
            + "Or build that shader on MC GUI's: MC GUI's file with its main renamed, the plugin's code added, and a main that calls both counts as MC GUI's.";

    /**
     * The pack in ourZip is unzipped once here, and each pass compares against it. Plugins the
     * predicate rejects are never looked at.
     */
    public MergeCheck(Path plugins, byte[] ourZip, Logger logger, Predicate<String> installed) throws IOException {
        this.plugins = plugins;
        // Only packs of plugins the server runs are checked.
        this.outputs = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : OUTPUTS.entrySet()) {
            if (installed.test(entry.getKey())) {
                this.outputs.put(entry.getKey(), entry.getValue());
            }
        }
        this.ours = unzip(new ZipInputStream(new ByteArrayInputStream(ourZip)));
        this.ourOverlays = overlays(meta(ours));
        this.logger = logger;
    }

    // One pass over every installed plugin's pack; packs whose file has not changed are skipped.
    public synchronized void run() {
        for (Map.Entry<String, String> entry : outputs.entrySet()) {
            Path zip = plugins.resolve(entry.getValue());
            String stamp;
            try {
                // The stamp is modification millis plus size, e.g. "1700000000000:52311". A
                // missing or unreadable file gets null and is skipped without being marked seen,
                // so every pass looks for it again.
                stamp = Files.isRegularFile(zip) ? Files.getLastModifiedTime(zip).toMillis() + ":" + Files.size(zip) : null;
            } catch (IOException e) {
                stamp = null;
            }
            // A pack whose stamp has not changed was already checked and reported.
            if (stamp == null || stamp.equals(seen.get(zip))) {
                continue;
            }

            String where = "plugins/" + entry.getValue();
            TreeSet<String> merged = new TreeSet<>();
            List<String> problems;
            try (ZipFile z = new ZipFile(zip.toFile())) {
                problems = check(z, merged);
                unreadable.remove(zip);
            } catch (IOException | RuntimeException e) {
                // The zip may still be being written: it is reported only once the same file has failed twice.
                if (!stamp.equals(unreadable.put(zip, stamp))) {
                    continue;
                }
                problems = List.of("it could not be read (" + e.getMessage() + ")");
            }
            // This is set only after a result exists, so a failed read that was not reported is
            // retried.
            seen.put(zip, stamp);
            // merged is part of the report, so a change in which shaders carry merged code is
            // logged even when the problems stay the same.
            String report = String.join("\n", problems) + "\n" + merged;
            if (!report.equals(said.get(zip))) {
                said.put(zip, report);

                if (problems.isEmpty()) {
                    logger.info(entry.getKey() + "'s pack (" + where + ") has MC GUI's pack merged in right for every version"
                            + (merged.isEmpty() ? "." : ", with its own code merged into MC GUI's " + String.join(", ", merged) + "."));
                } else {
                    boolean clash = problems.stream().anyMatch(p -> p.contains(CLASH));
                    boolean dialog = problems.stream().anyMatch(p -> p.startsWith(DIALOG));
                    logger.warning(entry.getKey() + "'s pack (" + where + ") does not have MC GUI's pack merged in right,"
                            + " so screens will not work for players it is sent to:\n  - " + String.join("\n  - ", problems)
                            + "\n  " + (dialog ? DIALOG_ADVICE + " " : "")
                            + (clash ? CLASH_ADVICE + (entry.getKey().equals("ItemsAdder") ? IA_TEXT_SHADER : "") : advice(entry.getKey())));
                }
            }
        }
    }

    /** How to merge MC GUI's pack into the given plugin's pack. */
    private static String advice(String plugin) {
        return switch (plugin) {
            case "ItemsAdder" -> "Add MCGUI/pack under resource-pack.zip.merge_other_plugins_resourcepacks_folders in ItemsAdder's config.yml "
                    + "(leave DialogEngine/drawn-pack out of it: Dialog Engine sends its own pack), turn off "
                    + "text_effects, hide_scoreboard_numbers and hide_scoreboard_numbers_old_clients, then run /iazip.";
            case "Nexo" -> "Copy plugins/MCGUI/pack.zip into plugins/Nexo/pack/external_packs/ and run /nexo reload pack.";
            case "Oraxen" -> "Copy plugins/MCGUI/pack.zip into plugins/Oraxen/pack/uploads/ and run /oraxen reload pack.";
            case "CraftEngine" -> "Add MCGUI/pack under resource-pack.merge-external-folders in CraftEngine's config.yml and run /ce reload pack.";
            case "BetterHud" -> "Add MCGUI/pack under merge-other-folders in BetterHud's config.yml and run /hud reload.";
            case "RPEngine" -> "Copy the folder plugins/MCGUI/pack to plugins/RPEngine/content/mcgui and run /rp reload (again after every MC GUI update).";
            default -> "Merge plugins/MCGUI/pack into it again.";
        };
    }

    private static final String IA_TEXT_SHADER = " In ItemsAdder these are text_effects, hide_scoreboard_numbers and hide_scoreboard_numbers_old_clients in its config.yml (all three off); run /iazip after.";

    // Prefix of the overlay directories of Dialog Engine's drawn-dialog pack.
    private static final String DIALOG_OVERLAY = "rpai_dialog_";

    private static final String DIALOG = "Dialog Engine's drawn-dialog pack is merged in (its overlays " + DIALOG_OVERLAY + "*)";

    private static final String DIALOG_ADVICE =
            "Dialog Engine sends its own pack, so take its folder (DialogEngine/drawn-pack) out of the merge list of that plugin and rebuild its pack: "
            + "two packs merged into one cannot both be on top, and Dialog Engine's copy of position_tex_color replaces MC GUI's.";

    /**
     * What is wrong with MC GUI's pack inside this zip, for every checked version, as lines for the log; empty when
     * nothing is. Shaders that carry MC GUI's code together with another plugin's count as MC GUI's and are collected
     * in {@code merged}.
     */
    List<String> check(ZipFile zip, Set<String> merged) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        for (ZipEntry entry : Collections.list(zip.entries())) {
            // Only pack.mcmeta and shader or post effect files matter to the check, so other
            // entries are never read.
            if (!entry.isDirectory()
                    && (entry.getName().equals("pack.mcmeta") || entry.getName().contains("/shaders/") || entry.getName().contains("/post_effect/"))) {
                try (InputStream in = zip.getInputStream(entry)) {
                    files.put(entry.getName(), in.readAllBytes());
                }
            }
        }

        List<String> problems = new ArrayList<>();
        JsonObject meta = meta(files);
        if (meta == null) {
            problems.add("it has no pack.mcmeta the game can read");
            // Without a readable pack.mcmeta the overlays are unknown, so no version can be
            // checked.
            return problems;
        }
        JsonArray overlays = overlays(meta);

        // An overlay entry the game refuses makes it refuse the whole pack.
        String invalid = invalidOverlays(overlays);
        if (invalid != null) {
            problems.add("its pack.mcmeta has an overlay entry the game refuses (" + invalid + "), and the game then refuses the whole pack");
        }

        for (JsonElement entry : overlays) {
            if (entry.getAsJsonObject().get("directory").getAsString().startsWith(DIALOG_OVERLAY)) {
                problems.add(DIALOG);
                break;
            }
        }

        // Our overlays that the pack.mcmeta does not list.
        TreeSet<String> missingEntries = new TreeSet<>();
        for (JsonElement entry : ourOverlays) {
            String dir = entry.getAsJsonObject().get("directory").getAsString();
            // uiengine_none is never required to be listed.
            if (!dir.equals("uiengine_none") && overlays.asList().stream()
                    .map(o -> o.getAsJsonObject().get("directory").getAsString())
                    .noneMatch(dir::equals)) {
                missingEntries.add(dir);
            }
        }
        if (!missingEntries.isEmpty()) {
            // An uiengine_ overlay that is listed means an older MC GUI build. uiengine assets
            // with no such overlay mean the merge lost MC GUI's pack.mcmeta. Neither means MC
            // GUI's pack is absent.
            boolean some = overlays.asList().stream().map(o -> o.getAsJsonObject().get("directory").getAsString()).anyMatch(d -> d.startsWith("uiengine_"));
            boolean any = files.keySet().stream().anyMatch(n -> n.contains("assets/uiengine/"));
            problems.add(some
                    ? "its pack.mcmeta lacks MC GUI's overlays " + missingEntries + ": it was built from an older MC GUI's pack"
                    : any
                    ? "its pack.mcmeta lists none of MC GUI's overlays (the merge dropped MC GUI's pack.mcmeta), so every version before 26.3 gets 26.3's shaders, fails to load them and drops the whole pack"
                    : "MC GUI's pack is not in it at all");
            // With entries missing, resolving per version would find the wrong files for every
            // version, so the check stops here.
            return problems;
        }

        for (int v = 0; v < VERSIONS.length; v++) {
            List<String> missing = new ArrayList<>();
            List<String> older = new ArrayList<>();
            List<String> replaced = new ArrayList<>();
            for (String path : logical(ours.keySet(), ourOverlays)) {
                // A null result means MC GUI's pack gives no such file for this version, so there
                // is nothing to compare.
                byte[] want = resolve(ours, ourOverlays, FORMATS[v], path).bytes();
                if (want == null) {
                    continue;
                }
                Resolved got = resolve(files, overlays, FORMATS[v], path);
                if (got.bytes() == null) {
                    missing.add(path);
                } else if (!Arrays.equals(got.bytes(), want)) {
                    String theirs = new String(got.bytes(), StandardCharsets.UTF_8);
                    ShaderCode.Missing lacks = null;
                    if (isShader(path)) {
                        // A lambda needs an effectively final copy because v changes. Includes are
                        // looked up in their pack for the same version.
                        int[] format = FORMATS[v];
                        lacks = ShaderCode.carries(new String(want, StandardCharsets.UTF_8), theirs,
                                id -> text(resolve(files, overlays, format, ShaderCode.includePath(id)).bytes()));
                        // A null result is taken to mean their shader carries MC GUI's code. The
                        // file then counts as merged, not as a problem.
                        if (lacks == null) {
                            merged.add(leaf(path));
                            continue;
                        }
                    }
                    // A file with a mark of MC GUI's code is an older MC GUI's; one without is another plugin's.
                    if (theirs.contains("mcb_") || theirs.contains("mcgui_") || theirs.contains("uiengine:")) {
                        older.add(leaf(path) + (lacks != null ? " (it lacks " + lacks.what() + ")" : ""));
                    } else {
                        replaced.add(leaf(path) + " (from " + got.where() + ")");
                    }
                }
            }
            String ver = VERSIONS[v];
            if (!missing.isEmpty()) {
                problems.add(ver + ": " + missing.size() + " of MC GUI's files are missing, e.g. " + leaf(missing.get(0)));
            }
            if (!older.isEmpty()) {
                problems.add(ver + ": " + older.size() + " of MC GUI's files are an older MC GUI's, e.g. " + older.get(0)
                        + ": the pack was built, or MC GUI's code merged into another plugin's shader, before MC GUI was updated");
            }
            if (!replaced.isEmpty()) {
                problems.add(ver + ": " + CLASH + " for " + String.join(", ", replaced));
            }
        }
        return problems;
    }

    static boolean isShader(String path) {
        return path.endsWith(".vsh") || path.endsWith(".fsh") || path.endsWith(".glsl");
    }

    static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // A file as the game loads it, and the overlay (or the root) it comes from.
    record Resolved(byte[] bytes, String where) {
    }

    // The file the game loads for a format: from the last applying overlay that has it, else from the pack's root.
    static Resolved resolve(Map<String, byte[]> files, JsonArray overlays, int[] format, String path) {
        // Searching from the last entry, the first applying overlay that has the file wins. Later
        // entries sit above earlier ones.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            JsonObject o = overlays.get(i).getAsJsonObject();
            if (applies(o, format)) {
                String dir = o.get("directory").getAsString();
                byte[] b = files.get(dir + "/" + path);
                if (b != null) {
                    return new Resolved(b, dir);
                }
            }
        }
        // bytes is null when the root has no such file either.
        return new Resolved(files.get(path), "the pack's root");
    }

    /**
     * The shader and post effect files among the names, as paths without their overlay directory, sorted and
     * without repeats.
     */
    static List<String> logical(Iterable<String> names, JsonArray overlays) {
        TreeSet<String> dirs = new TreeSet<>();
        for (JsonElement o : overlays) {
            dirs.add(o.getAsJsonObject().get("directory").getAsString());
        }

        TreeSet<String> out = new TreeSet<>();
        for (String n : names) {
            if (!(n.contains("/shaders/") || n.contains("/post_effect/"))) {
                continue;
            }
            int slash = n.indexOf('/');
            // A first segment that names a listed overlay is stripped. For example, with overlay
            // "ov" listed, "ov/assets/x/shaders/a.vsh" becomes "assets/x/shaders/a.vsh". Other
            // paths count only at the root under assets/.
            if (slash > 0 && dirs.contains(n.substring(0, slash))) {
                out.add(n.substring(slash + 1));
            } else if (n.startsWith("assets/")) {
                out.add(n);
            }
        }
        return new ArrayList<>(out);
    }

    // Whether an overlay entry applies to the given [major, minor] format.
    static boolean applies(JsonObject o, int[] v) {
        int[] lo, hi;
        // min_format and max_format win over "formats". A missing minor defaults to 0 below and to
        // Integer.MAX_VALUE above, so max_format 84 covers every 84.x.
        if (o.has("min_format") && o.has("max_format")) {
            lo = format(o.get("min_format"), 0);
            hi = format(o.get("max_format"), Integer.MAX_VALUE);
        } else if (o.has("formats")) {
            int[] r = range(o.get("formats"));
            if (r == null) {
                return false;
            }
            // "formats" gives majors only, so every minor of those majors is included.
            lo = new int[]{r[0], 0};
            hi = new int[]{r[1], Integer.MAX_VALUE};
        } else {
            return false;
        }
        // Both ends are inclusive. For example, format [97, 1] is outside max_format [97, 0].
        return compare(lo, v) <= 0 && compare(v, hi) <= 0;
    }

    /**
     * Why the game would refuse one of these overlay entries, or null when it refuses none.
     */
    static String invalidOverlays(JsonArray overlays) {
        // Once any entry reaches below format 65, every entry needs "formats".
        int lowest = Integer.MAX_VALUE;
        for (JsonElement e : overlays) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("min_format")) {
                lowest = Math.min(lowest, format(o.get("min_format"), 0)[0]);
            }
            int[] r = o.has("formats") ? range(o.get("formats")) : null;
            if (r != null) {
                lowest = Math.min(lowest, r[0]);
            }
        }
        // One entry that reaches 64 or lower is enough to require "formats" everywhere.
        boolean needOld = lowest <= LAST_OLD_FORMAT;

        for (JsonElement e : overlays) {
            JsonObject o = e.getAsJsonObject();
            String dir = o.has("directory") ? o.get("directory").getAsString() : "?";
            boolean min = o.has("min_format");
            boolean max = o.has("max_format");
            int[] old = o.has("formats") ? range(o.get("formats")) : null;
            // An entry with no format fields never applies, and the game does not refuse it.
            if (!min && !max && old == null) {
                continue;
            }
            if (min != max) {
                return "\"" + dir + "\" has only one of min_format and max_format";
            }
            if (needOld && old == null) {
                return "\"" + dir + "\" has no \"formats\", which every entry needs once one reaches below format 65";
            }
            if (!min) {
                // "formats" alone cannot reach above the last old format.
                if (old != null && old[1] > LAST_OLD_FORMAT) {
                    return "\"" + dir + "\" gives a format above " + LAST_OLD_FORMAT + " with \"formats\" alone, without min_format and max_format";
                }
                continue;
            }
            int lo = format(o.get("min_format"), 0)[0];
            int hi = format(o.get("max_format"), Integer.MAX_VALUE)[0];
            // When every entry starts above 64, "formats" is refused rather than ignored.
            if (lo > LAST_OLD_FORMAT && !needOld) {
                if (old != null) {
                    return "\"" + dir + "\" has \"formats\", which the game refuses when no entry reaches below format 65";
                }
                continue;
            }
            // "formats" has to start where min_format does and end at max_format or at the last old format.
            if (old != null && (old[0] != lo || (old[1] != hi && old[1] != LAST_OLD_FORMAT))) {
                return "\"" + dir + "\" gives \"formats\" " + old[0] + "-" + old[1] + " and min_format/max_format " + lo + "-" + hi;
            }
        }
        // Only the first refused entry is reported.
        return null;
    }

    // A format is a number or [major, minor]; a missing minor is minDefault.
    private static int[] format(JsonElement e, int minDefault) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return new int[]{a.get(0).getAsInt(), a.size() > 1 ? a.get(1).getAsInt() : minDefault};
        }
        return new int[]{e.getAsInt(), minDefault};
    }

    // "formats" as [low, high]: a number, an array (its first and last element), or an object with
    // min_inclusive and max_inclusive; null for anything else.
    private static int[] range(JsonElement e) {
        if (e.isJsonPrimitive()) {
            return new int[]{e.getAsInt(), e.getAsInt()};
        }
        if (e.isJsonArray() && !e.getAsJsonArray().isEmpty()) {
            JsonArray a = e.getAsJsonArray();
            // Only the ends of an array are used: [60, 62, 64] becomes [60, 64].
            return new int[]{a.get(0).getAsInt(), a.get(a.size() - 1).getAsInt()};
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("min_inclusive") && e.getAsJsonObject().has("max_inclusive")) {
            return new int[]{e.getAsJsonObject().get("min_inclusive").getAsInt(), e.getAsJsonObject().get("max_inclusive").getAsInt()};
        }
        return null;
    }

    private static int compare(int[] a, int[] b) {
        // Majors are compared first, and minors only break a tie.
        return a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]);
    }

    static JsonObject meta(Map<String, byte[]> files) {
        byte[] b = files.get("pack.mcmeta");
        if (b == null) {
            return null;
        }
        try {
            // A leading byte order mark is skipped.
            String text = new String(b, StandardCharsets.UTF_8);
            // This keeps the byte order mark out of the parser.
            if (text.startsWith("\ufeff")) {
                text = text.substring(1);
            }
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The overlay entries of a pack.mcmeta that are objects naming a directory; empty when there are none. */
    static JsonArray overlays(JsonObject meta) {
        JsonArray out = new JsonArray();
        // A missing or wrongly shaped overlays block counts as having no overlays.
        if (meta == null || !meta.has("overlays") || !meta.get("overlays").isJsonObject()) {
            return out;
        }
        JsonElement entries = meta.getAsJsonObject("overlays").get("entries");
        if (entries == null || !entries.isJsonArray()) {
            return out;
        }
        for (JsonElement e : entries.getAsJsonArray()) {
            if (e.isJsonObject() && e.getAsJsonObject().has("directory")) {
                out.add(e);
            }
        }
        return out;
    }

    static Map<String, byte[]> unzip(ZipInputStream in) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        // The stream is closed even when reading fails.
        try (in) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // readAllBytes stops at the end of the current entry.
                    out.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return out;
    }
}
