package ai.resourcepack.ui.framework.pack;

import com.google.gson.JsonArray;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Works out whether a pack another plugin pushed replaces our shaders.
 *
 *  The pack is fetched once per key on a single thread of its own, opened as a ZIP and
 *  compared with ours. Verdicts are keyed by the pack's hash, or by its URL when it has none. */
public final class SiblingShaders implements AutoCloseable {

    /* Largest pack that is fetched. */
    private static final long MAX_BYTES = 512L << 20;

    private final Set<String> ours;
    private final Map<String, byte[]> ourFiles;
    private final JsonArray ourOverlays;
    private final Logger logger;

    /* Per player, the packs pushed to them by pack id. */
    private final Map<UUID, Map<UUID, Push>> pushes = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Boolean>> verdicts = new ConcurrentHashMap<>();
    /**
     * One thread, so packs are fetched one at a time. It is a daemon, so it never holds the JVM
     * open.
     */
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "MCGUI-sibling-packs");
        t.setDaemon(true);
        return t;
    });
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private record Push(String url, String hash) {
        /**
         * Packs pushed with the same hash share a verdict whatever their URLs.
         */
        String key() { return hash.isEmpty() ? url : hash; }
    }

    public SiblingShaders(byte[] ourZip, Logger logger) throws IOException {
        // The bytes are read twice because each ZipInputStream can be read through only once.
        this.ours = minecraftFiles(new ZipInputStream(new ByteArrayInputStream(ourZip)));
        this.ourFiles = MergeCheck.unzip(new ZipInputStream(new ByteArrayInputStream(ourZip)));
        this.ourOverlays = MergeCheck.overlays(MergeCheck.meta(ourFiles));
        this.logger = logger;
    }

    /** Records a pack pushed to a player. */
    public void pushed(UUID player, UUID pack, String url, String hash) {
        // A second push of the same pack id to a player replaces the first.
        pushes.computeIfAbsent(player, k -> new ConcurrentHashMap<>())
                .put(pack, new Push(url, hash == null ? "" : hash));
    }

    /** The key a verdict on this pack is kept under. */
    public String key(UUID player, UUID pack) {
        Push p = push(player, pack);
        // The "id:" prefix keeps a pack never seen pushed apart from hash and URL keys.
        return p != null ? p.key() : "id:" + pack;
    }

    /** True for anything we did not see pushed, and for anything we could not read. */
    public CompletableFuture<Boolean> replaces(UUID player, UUID pack) {
        Push p = push(player, pack);
        if (p == null) return CompletableFuture.completedFuture(true);
        String key = p.key();
        // computeIfAbsent starts at most one fetch per key, however many players or threads ask at
        // once.
        CompletableFuture<Boolean> verdict =
                verdicts.computeIfAbsent(key, k -> CompletableFuture.supplyAsync(() -> fetch(p), fetcher));
        /* A failed verdict is dropped, so a later call fetches again. */
        return verdict.handle((replaces, failed) -> {
            if (replaces != null) return replaces;
            // Removes only this same future, so a newer fetch started after the failure is kept.
            // The failure itself counts as replacing.
            verdicts.remove(key, verdict);
            return true;
        });
    }

    public void left(UUID player) {
        // Only the player's pushes go; verdicts stay cached by key.
        pushes.remove(player);
    }

    @Override
    public void close() {
        fetcher.shutdownNow();
        http.shutdownNow();
    }

    private Push push(UUID player, UUID pack) {
        Map<UUID, Push> sent = pushes.get(player);
        return sent == null ? null : sent.get(pack);
    }

    private boolean fetch(Push p) {
        try {
            // URI.create throws IllegalArgumentException on a malformed URL, which the catch below
            // treats as an unreadable pack.
            HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(p.url()))
                            .timeout(Duration.ofSeconds(60))
                            .header("User-Agent", PackFetch.USER_AGENT).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            /* Spilled to disk rather than held in memory. */
            Path tmp = Files.createTempFile("mcgui-sibling", ".zip");
            try {
                try (InputStream body = response.body()) {
                    // Any status but 200 fails the fetch, with the body still closed.
                    if (response.statusCode() != 200)
                        throw new IOException("HTTP " + response.statusCode());
                    // REPLACE_EXISTING is needed because createTempFile already made the file;
                    // without it the copy throws FileAlreadyExistsException.
                    Files.copy(new Capped(body), tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                try (ZipFile zip = new ZipFile(tmp.toFile())) {
                    return replaces(ours, ourFiles, ourOverlays, zip);
                }
            } finally {
                // The temporary file goes whether the comparison returns or throws.
                Files.deleteIfExists(tmp);
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.info("Could not read a pack another plugin sent (" + e.getMessage()
                    + "), so it counts as replacing MC GUI's shaders: a page opened after it"
                    + " sends MC GUI's pack again first.");
            // Wrapped so the future fails; the handler in replaces turns that into true and
            // forgets the verdict.
            throw new CompletionException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the fetch is reported failed.
            Thread.currentThread().interrupt();
            throw new CompletionException(e);
        }
    }

    /* A pack replaces ours when it has any of our files and one of them differs from ours. */
    static boolean replaces(Set<String> ours, Map<String, byte[]> ourFiles, JsonArray ourOverlays,
                            ZipInputStream zip) throws IOException {
        Map<String, byte[]> theirs = new HashMap<>();
        boolean any = false;
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            if (e.isDirectory()) continue;
            // The logical name is used, so a pack zipped with its folder still matches; the bytes
            // are kept under the raw name.
            boolean one = ours.contains(logical(e.getName()));
            any |= one;
            if (compared(one, e.getName())) theirs.put(e.getName(), zip.readAllBytes());
        }
        // A pack with none of our files never replaces ours, whatever it differs in.
        return any && differs(ours, ourFiles, ourOverlays, theirs);
    }

    /** The same for a pack read from a file. */
    static boolean replaces(Set<String> ours, Map<String, byte[]> ourFiles, JsonArray ourOverlays,
                            ZipFile zip) throws IOException {
        Map<String, byte[]> theirs = new HashMap<>();
        boolean any = false;
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.isDirectory()) continue;
            boolean one = ours.contains(logical(e.getName()));
            any |= one;
            if (compared(one, e.getName()))
                try (InputStream in = zip.getInputStream(e)) {
                    theirs.put(e.getName(), in.readAllBytes());
                }
        }
        return any && differs(ours, ourFiles, ourOverlays, theirs);
    }

    /** The files kept for comparison: ours, the pack's metadata and shader includes. */
    private static boolean compared(boolean ours, String name) {
        // pack.mcmeta gives the overlays, and includes of any namespace may be needed to follow a
        // shader's imports.
        return ours || name.equals("pack.mcmeta") || name.contains("/shaders/include/");
    }

    /** Compared under every pack format; a difference under one of them is enough. */
    private static boolean differs(Set<String> ours, Map<String, byte[]> ourFiles,
                                   JsonArray ourOverlays, Map<String, byte[]> theirs) {
        JsonArray theirOverlays = MergeCheck.overlays(MergeCheck.meta(theirs));
        for (int[] format : MergeCheck.FORMATS)
            for (String path : MergeCheck.logical(ourFiles.keySet(), ourOverlays)) {
                if (!ours.contains(path)) continue;
                byte[] want = MergeCheck.resolve(ourFiles, ourOverlays, format, path).bytes();
                byte[] got = want == null ? null
                        : MergeCheck.resolve(theirs, theirOverlays, format, path).bytes();
                // A file theirs lacks under this format is no difference; only one present with
                // other bytes is.
                if (got == null || Arrays.equals(got, want)) continue;
                /* A shader that differs in bytes still counts as ours when it carries everything
                 * ours declares; its includes come from their pack, else from ours. */
                if (!MergeCheck.isShader(path)
                        || ShaderCode.carries(MergeCheck.text(want), MergeCheck.text(got), id -> {
                            String include = ShaderCode.includePath(id);
                            byte[] b = MergeCheck.resolve(theirs, theirOverlays, format, include).bytes();
                            return MergeCheck.text(b != null ? b
                                    : MergeCheck.resolve(ourFiles, ourOverlays, format, include).bytes());
                        }) != null)
                    return true;
            }
        return false;
    }

    /* The files of a pack under the minecraft namespace. */
    static Set<String> minecraftFiles(ZipInputStream zip) throws IOException {
        Set<String> files = new HashSet<>();
        for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
            String name = logical(e.getName());
            if (!e.isDirectory() && name.startsWith("assets/minecraft/")) files.add(name);
        }
        return files;
    }

    /** Drops one leading folder in front of assets/, as in a pack zipped with its folder. */
    static String logical(String name) {
        if (name.startsWith("assets/")) return name;
        int slash = name.indexOf('/');
        // "pack/assets/minecraft/x" gives "assets/minecraft/x". Only one folder is dropped, and a
        // name starting with "/" is left as it is.
        return slash > 0 && name.startsWith("assets/", slash + 1) ? name.substring(slash + 1) : name;
    }

    /** Aborts as soon as the stream runs past the cap, rather than measuring what already landed. */
    private static final class Capped extends FilterInputStream {
        private long read;

        Capped(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The -1 returned at end of stream is not counted.
            if (b >= 0) count(1);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count(n);
            return n;
        }

        private void count(int n) throws IOException {
            read += n;
            // Exactly 512 MiB (536,870,912 bytes) still passes. One byte more aborts, which counts
            // as an unreadable pack.
            if (read > MAX_BYTES) throw new IOException("bigger than 512 MB");
        }
    }
}
