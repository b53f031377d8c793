package ai.resourcepack.ui.framework.pack;

import ai.resourcepack.ui.libs.common.shader.MergedShaders;
import ai.resourcepack.ui.libs.common.shader.PackSource;
import ai.resourcepack.ui.libs.common.shader.ShaderClashes;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Finds, loads and merges the resource packs that replace the
 * rendertype_text shader.
 *
 * <p>It reads the other plugins' folders and, when one is cached, the
 * server's resource pack.</p>
 */
public final class ForeignShaders {

    /** The prefix of the overlay directories the merged shaders are written under. */
    static final String DIRECTORY = "uiengine_merged_";

    private ForeignShaders() {}

    /**
     * One pack that carries its own text shader.
     *
     * @param plugin  the plugin folder the pack was found in
     * @param where   where the pack sits, relative to the plugins folder
     */
    public record Found(String plugin, String where, PackSource pack) {
        public String label() {
            return plugin + " (" + where + ")";
        }

        /**
         * Whether both packs carry the same text shader files.
         */
        public boolean sameShaders(Found other) {
            return textShaders(pack).equals(textShaders(other.pack));
        }

        /**
         * The label together with a hash of the text shaders.
         */
        public String key() {
            return label() + "#" + Integer.toHexString(textShaders(pack).hashCode());
        }
    }

    /**
     * The outcome of a merge.
     * @param zip the packed zip
     * @param merged the version ranges that were merged
     * @param refused the version ranges that were refused, each with its reason
     */
    public record Result(byte[] zip, List<String> merged, List<String> refused) {}

    /**
     * Finds every pack in the given plugin folders that ships its own
     * rendertype_text, one per distinct text shader.
     */
    public static List<Found> scan(Map<String, Path> folders, Path pluginsFolder) {
        Map<String, Found> byShader = new LinkedHashMap<>();
        // Folders are visited in name order, so with putIfAbsent below, the first plugin by name
        // keeps a text shader that several plugins ship.
        for (Map.Entry<String, Path> e : new TreeMap<>(folders).entrySet()) {
            if (!Files.isDirectory(e.getValue())) continue;
            ShaderClashes.Found result;
            try {
                result = ShaderClashes.scan(e.getValue(), pluginsFolder);
            } catch (RuntimeException ex) {
                continue; // an unreadable folder is skipped
            }
            if (!result.shaders().contains("rendertype_text")) continue;
            for (Path pack : result.packs()) {
                Optional<PackSource> source = PackSource.read(e.getKey(), pack)
                    .map(ForeignShaders::withoutOurs);
                if (source.isEmpty() || !source.get().hasTextShader()) continue;
                // Keyed by content, so the same shaders found in several packs give one Found.
                String key = textShaders(source.get());
                byShader.putIfAbsent(key, new Found(e.getKey(),
                    ShaderClashes.relative(pluginsFolder, pack), source.get()));
            }
        }
        // The returned list cannot be changed.
        return List.copyOf(byShader.values());
    }

    /** Takes our own text shaders back out of a pack, so only the other pack's
     *  shaders count as "theirs". */
    static PackSource withoutOurs(PackSource pack) {
        Map<String, String> kept = new TreeMap<>();
        for (Map.Entry<String, String> f : pack.files().entrySet()) {
            // Only text shader files carrying one of our markers are dropped; any other file in
            // the pack is kept.
            if (isTextShader(f.getKey())
                    && (f.getValue().contains("// rpai-merge:") || f.getValue().contains("mcb_")))
                continue; // ours
            kept.put(f.getKey(), f.getValue());
        }
        return PackSource.of(pack.name(), kept);
    }

    /** A file of the vanilla text shader, at the pack root or under one folder. */
    private static boolean isTextShader(String path) {
        // matches() tests the whole path and allows at most one leading folder:
        // "p/assets/minecraft/shaders/core/text.fsh" matches, "a/b/assets/..." does not.
        return path.matches("(?:[^/]+/)?assets/minecraft/shaders/core/(?:rendertype_text|text)\\.(?:vsh|fsh|json)");
    }

    /** A pack's text shader files, paths stripped of any leading folder, so two packs compare by content. */
    private static String textShaders(PackSource pack) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> f : pack.files().entrySet())
            if (isTextShader(f.getKey()))
                out.append(f.getKey().replaceFirst("^[^/]+/(?=assets/)", ""))
                    .append('\n').append(f.getValue()).append('\n');
        return out.toString();
    }

    /**
     * Merges another pack's text shaders into our pack zip, as one overlay
     * directory per usable version range.
     */
    public static Result merge(byte[] zip, Found theirs, int minFormat) throws IOException {
        Map<String, byte[]> files = unzip(zip);
        MergedShaders.Plan plan = MergedShaders.plan(
            List.of(PackSource.ofBytes("MC GUI", files)), theirs.pack(), minFormat);
        List<String> merged = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        List<MergedShaders.Outcome> usable = new ArrayList<>();
        for (MergedShaders.Outcome o : plan.outcomes()) {
            // A merged outcome can still be refused when its program would not compile; a refused
            // one keeps the plan's reason.
            String why = o.merged() ? unusable(o) : o.refused();
            if (why == null) {
                merged.add(o.versions());
                usable.add(o);
            } else {
                refused.add(o.versions() + ": " + why);
            }
        }
        // With nothing usable, the input zip is returned as given.
        if (usable.isEmpty()) return new Result(zip, merged, refused);

        // Our pack.mcmeta must exist and already hold overlays.entries; otherwise this throws.
        JsonObject meta = JsonParser.parseString(
            new String(files.get("pack.mcmeta"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray entries = meta.getAsJsonObject("overlays").getAsJsonArray("entries");
        for (MergedShaders.Outcome o : usable) {
            // One directory per outcome, named by its lowest format: 46 gives
            // "uiengine_merged_46". Two outcomes with the same lowest format would share one.
            String directory = DIRECTORY + o.minFormat();
            JsonObject entry = new JsonObject();
            entry.addProperty("directory", directory);
            // The range is written both as min_format/max_format and as a [min, max] formats
            // array, so readers of either form find it.
            entry.addProperty("min_format", o.minFormat());
            entry.addProperty("max_format", o.maxFormat());
            JsonArray formats = new JsonArray();
            formats.add(o.minFormat());
            formats.add(o.maxFormat());
            entry.add("formats", formats);
            entries.add(entry);
            for (Map.Entry<String, String> f : o.files().entrySet())
                files.put(directory + "/" + f.getKey(), f.getValue().getBytes(StandardCharsets.UTF_8));
            // the files the merged shaders import, taken from their pack when
            // their pack has them
            for (String include : includes(o))
                theirs.pack().resolve(include, o.minFormat()).ifPresent(text ->
                    files.put(directory + "/" + include, text.getBytes(StandardCharsets.UTF_8)));
        }
        files.put("pack.mcmeta", (new GsonBuilder().disableHtmlEscaping().create()
            .toJson(meta) + "\n").getBytes(StandardCharsets.UTF_8));
        return new Result(zip(files), merged, refused);
    }

    // a #moj_import or #include line, with an optional namespace
    private static final Pattern IMPORT = Pattern.compile(
        "(?m)^\\s*#\\s*(?:moj_import|include)\\s*<(?:([a-z0-9_.-]+):)?([^>]+)>");

    /** The files an outcome's shaders import, as paths in a pack. */
    static Set<String> includes(MergedShaders.Outcome o) {
        Set<String> out = new TreeSet<>();
        for (String text : o.files().values()) {
            Matcher m = IMPORT.matcher(text);
            while (m.find())
                out.add("assets/" + (m.group(1) == null ? "minecraft" : m.group(1))
                    + "/shaders/include/" + m.group(2).trim());
        }
        return out;
    }

    // an in/out declaration with no layout(location) in front of it
    private static final Pattern UNPLACED = Pattern.compile("(?m)^\\s*(?:(?:flat|noperspective|smooth)\\s+)?(?:in|out)\\s+\\w+\\s+\\w+\\s*;");

    /**
     * Why a merged outcome's program would not compile, or null when it would.
     *
     * <p>Only checked when the outcome's range reaches the 26.3 dialect; below
     * it, null is returned.</p>
     */
    static String unusable(MergedShaders.Outcome o) {
        // A range ending below the 26.3 dialect's first format is not checked.
        if (o.maxFormat() < Shaders.Dialect.V26_3.minFormat) return null;
        for (Map.Entry<String, String> f : o.files().entrySet())
            if ((f.getKey().endsWith(".vsh") || f.getKey().endsWith(".fsh"))
                    && UNPLACED.matcher(f.getValue()).find())
                return "their " + f.getKey().substring(f.getKey().lastIndexOf('/') + 1)
                    + " is written for an older version (a varying with no layout(location)),"
                    + " and would not compile";
        return null;
    }

    static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null)
                if (!entry.isDirectory()) files.put(entry.getName(), in.readAllBytes());
        }
        return files;
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // every entry is stamped with time 0, so the same files give the same bytes
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry entry = new ZipEntry(f.getKey());
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Every installed plugin's folder in the plugins folder, except ours,
     * keyed by folder name.
     */
    public static Map<String, Path> folders(Path pluginsFolder, Path ours, Predicate<String> installed) {
        Map<String, Path> out = new TreeMap<>();
        try (Stream<Path> list = Files.list(pluginsFolder)) {
            for (Path p : (Iterable<Path>) list::iterator) {
                String name = p.getFileName().toString();
                // Paths are compared absolute and normalized, so our own folder is left out
                // however it was given.
                if (Files.isDirectory(p) && !p.toAbsolutePath().normalize(
                        ).equals(ours.toAbsolutePath().normalize()) && installed.test(name))
                    out.put(name, p);
            }
        } catch (IOException ignored) {
            // an unreadable plugins folder gives no folders
        }
        return out;
    }

    /** Where the downloaded server pack is cached, relative to the data folder. */
    public static final String SERVER_PACK = "cache/server-pack.zip";

    // the largest server pack that is read, 256 MB
    private static final long SERVER_PACK_MAX = 256L << 20;

    /**
     * The cached server resource pack, when it carries a text shader other
     * than ours.
     */
    public static Optional<Found> serverPack(Path dataFolder) {
        Path zip = dataFolder.resolve(SERVER_PACK);
        if (!Files.isRegularFile(zip)) return Optional.empty();
        // The server pack's files are named as coming from server.properties.
        return PackSource.read("server.properties", zip).map(ForeignShaders::withoutOurs)
            .filter(PackSource::hasTextShader)
            .map(p -> new Found("the server's resource pack",
                "server.properties resource-pack", p));
    }

    /**
     * Downloads the server's resource pack into the cache.
     *
     * @param url the pack's address
     * @return whether the cached pack changed
     */
    public static boolean fetchServerPack(String url, Path dataFolder) throws IOException,
            InterruptedException {
        // NORMAL follows redirects except from HTTPS to HTTP.
        HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("User-Agent", PackFetch.USER_AGENT).GET().build(),
            HttpResponse.BodyHandlers.ofInputStream());
        byte[] bytes;
        try (InputStream in = response.body()) {
            // The status is checked inside the try so the body stream is closed on a failed
            // response too.
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
            // Asks for one byte more than the limit, so a pack of exactly 256 MB (268435456 bytes)
            // passes and a larger one shows up as 268435457 bytes read; the int cast fits.
            bytes = in.readNBytes((int) SERVER_PACK_MAX + 1);
        }
        if (bytes.length > SERVER_PACK_MAX) throw new IOException("bigger than "
            + (SERVER_PACK_MAX >> 20) + " MB");
        Path zip = dataFolder.resolve(SERVER_PACK);
        // An identical download writes nothing and reports no change.
        if (Files.isRegularFile(zip) && Arrays.equals(Files.readAllBytes(zip), bytes)) return false;
        Files.createDirectories(zip.getParent());
        // The pack is written in full under another name first, so a failed write leaves the old
        // cached pack in place.
        Path tmp = zip.resolveSibling("server-pack.zip.part");
        Files.write(tmp, bytes);
        Files.move(tmp, zip, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
