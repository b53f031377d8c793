package ai.resourcepack.ui.script;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.html.HtmlRenderer;
import ai.resourcepack.ui.html.Page;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Discovers the script engine once and starts scripts (see {@link Script}).
 *
 * <p>The loader depends only on the {@link Script} interface; the implementation is the
 * {@code MCGUI-scripts-<version>.jar} artifact, fetched from the CDN at the first script
 * (version and checksum pinned in {@code script-engine.properties}, verified before it is
 * loaded; kept in the data folder for later boots) and loaded in its own classloader. A page
 * without scripts never touches any of this. A failed fetch is logged once and retried later.
 */
public final class ScriptEngine {

    private static final String FACTORY = "ai.resourcepack.ui.script.engine.Engine";
    /**
     * File names are appended directly, so this must end with a slash.
     */
    private static final String CDN = "https://cdn.engine-host.example/";
    /** How long a failed fetch waits before the next page may try again. */
    private static final long RETRY_NANOS = 600_000_000_000L;

    private static Path libs;
    private static Logger log;
    private static volatile Script.Factory factory;
    private static URLClassLoader loader;
    private static boolean fetching;
    private static long failedAt;
    private static boolean failedOnce;
    private static final List<Consumer<Script.Factory>> waiting = new ArrayList<>();

    private ScriptEngine() {}

    /** Where the fetched engine jar lives, and where to log. */
    public static synchronized void configure(Path dataFolder, Logger logger) {
        libs = dataFolder.resolve("libs");
        log = logger;
    }

    /**
     * Start the page's script under {@code host}, or return {@code null} when the page is not
     * {@linkplain Page#scripted() scripted}. The factory may not be loaded yet: the returned
     * script ignores input until it is.
     */
    public static Script start(Page page, Canvas target, ReentrantLock lock, double scale,
                               Logger logger, String name, Script.Host host) {
        if (!page.scripted()) return null;
        // Volatile read, so scripts start without taking the lock once the engine is loaded.
        Script.Factory f = factory;
        if (f != null) return f.start(page, target, lock, scale, logger, name, host);
        final Waiting w = new Waiting(page);
        whenReady(ready -> {
            if (w.stopped) return;
            Script real = ready.start(page, target, lock, scale, logger, name, host);
            w.real = real;
            // Re-check after publishing real. Waiting.stop sets stopped before it reads real, so
            // with both fields volatile a stop racing this start is seen by at least one side and
            // the script is always stopped.
            if (w.stopped && real != null) {
                real.stop();
            } else {
                host.redraw(); // the script is running now: present again
            }
        });
        return w;
    }

    /** Stop every script the engine started and close its classloader. */
    public static synchronized void shutdown() {
        Script.Factory f = factory;
        // Clear factory first so later starts queue up and fetch again instead of using the closed
        // factory.
        factory = null;
        waiting.clear();
        if (f != null) f.shutdown();
        if (loader != null) {
            try { loader.close(); } catch (IOException ignored) {}
            loader = null;
        }
    }

    private static void whenReady(Consumer<Script.Factory> then) {
        Script.Factory ready;
        synchronized (ScriptEngine.class) {
            ready = factory;
            if (ready == null) {
                waiting.add(then);
                // Only one fetch thread at a time. The first fetch starts at once; after a
                // failure, the next starts only when a start comes more than RETRY_NANOS (600 s,
                // ten minutes) later.
                if (!fetching && (failedAt == 0 || System.nanoTime() - failedAt > RETRY_NANOS)) {
                    fetching = true;
                    Thread t = new Thread(ScriptEngine::fetch, "MCGUI script engine");
                    // A daemon thread does not keep the JVM alive.
                    t.setDaemon(true);
                    t.start();
                }
                return;
            }
        }
        // Run outside the monitor, like the callbacks in fetch.
        then.accept(ready);
    }

    private static void fetch() {
        Script.Factory made = null;
        try {
            made = load();
        } catch (Exception | LinkageError e) {
            synchronized (ScriptEngine.class) {
                failedAt = System.nanoTime();
                // Only the first failure is logged. IOExceptions are logged without a stack trace.
                if (!failedOnce || log == null) {
                    failedOnce = true;
                    if (log != null) {
                        log.log(Level.WARNING,
                                "Pages with scripts show without them: " + e.getMessage(),
                                e instanceof IOException ? null : e);
                    }
                }
            }
        }
        final List<Consumer<Script.Factory>> ready;
        synchronized (ScriptEngine.class) {
            fetching = false;
            // Published even when null. On failure the queued callbacks stay in waiting, and only
            // a later start after the retry window fetches again and serves them.
            factory = made;
            // Copy the queue, then run callbacks outside the lock, because factory.start and
            // host.redraw may take time.
            ready = new ArrayList<>(waiting);
            if (made != null) waiting.clear();
        }
        if (made == null) return;
        for (Consumer<Script.Factory> w : ready) {
            try {
                // Each callback is isolated so one failing start does not keep the rest from
                // running.
                w.accept(made);
            } catch (RuntimeException e) {
                if (log != null) log.log(Level.WARNING, "A script could not start", e);
            }
        }
    }

    /**
     * The engine is tried on the classpath first, then as a cached jar whose hash matches, and
     * only then downloaded.
     */
    private static Script.Factory load() throws Exception {
        // The engine may already be on the plugin's own classpath.
        try {
            return make(Class.forName(FACTORY, true, ScriptEngine.class.getClassLoader()));
        } catch (ClassNotFoundException expected) {
            // Otherwise fetch it.
        }
        Properties info = new Properties();
        try (InputStream in = ScriptEngine.class.getResourceAsStream("/script-engine.properties")) {
            if (in == null) throw new IOException("this build of MC GUI names no script engine");
            info.load(in);
        }
        String version = info.getProperty("version"), sha = info.getProperty("sha256");
        if (version == null || sha == null || libs == null) {
            throw new IOException("this build of MC GUI names no script engine");
        }
        String file = "MCGUI-scripts-" + version + ".jar";
        Path jar = libs.resolve(file);
        // A cached jar is reused only when its SHA-256 matches the pinned one; otherwise it is
        // fetched again.
        if (!Files.isRegularFile(jar) || !sha.equalsIgnoreCase(sha256(jar))) {
            Files.createDirectories(libs);
            if (log != null) log.info("Fetching the script engine for pages with scripts (" + file + ", once)");
            var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                    .followRedirects(HttpClient.Redirect.NORMAL).build();
            // The whole body is held in memory and checked before anything is written to disk.
            var res = http.send(HttpRequest.newBuilder(URI.create(CDN + file))
                    .timeout(Duration.ofSeconds(120)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
            if (res.statusCode() != 200) {
                throw new IOException("could not fetch " + CDN + file + " (HTTP " + res.statusCode()
                        + "). Download it into " + libs + " by hand");
            }
            byte[] body = res.body();
            String got = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            if (!sha.equalsIgnoreCase(got)) {
                throw new IOException(CDN + file
                        + " is not the file this build of MC GUI was made with (its SHA-256 differs)");
            }
            // Write under a temporary name and move atomically, so the final name never holds a
            // partial jar.
            Path part = libs.resolve(file + ".part");
            Files.write(part, body);
            Files.move(part, jar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        // Drop older engine jars once the pinned one is on hand.
        try (Stream<Path> old = Files.list(libs)) {
            // The prefix match also removes leftover .part files, including this version's.
            old.filter(p -> p.getFileName().toString().startsWith("MCGUI-scripts-")
                    && !p.getFileName().toString().equals(file))
                    .forEach(p -> {
                        try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                    });
        }
        // The plugin's loader is the parent, so the engine sees the same Script interface and the
        // cast in make holds.
        URLClassLoader l = new URLClassLoader("MCGUI scripts", new URL[]{jar.toUri().toURL()},
                ScriptEngine.class.getClassLoader());
        Script.Factory f = make(Class.forName(FACTORY, true, l));
        synchronized (ScriptEngine.class) {
            loader = l;
        }
        if (log != null) log.info("Script engine " + version + " ready");
        return f;
    }

    private static Script.Factory make(Class<?> type) throws ReflectiveOperationException {
        // Needs an accessible no-argument constructor. A class that is not a Factory fails here
        // with ClassCastException, which fetch catches.
        return (Script.Factory) type.getDeclaredConstructor().newInstance();
    }

    private static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }

    /** Stands in for a script until the factory is loaded; calls before then are dropped. */
    private static final class Waiting implements Script {
        private final Page page;
        volatile Script real;
        volatile boolean stopped;

        Waiting(Page page) {
            this.page = page;
        }

        @Override
        public Page page() {
            return page;
        }

        @Override
        public void stop() {
            // Set before reading real; this order pairs with the re-check in ScriptEngine.start.
            stopped = true;
            Script r = real;
            if (r != null) r.stop();
        }

        @Override
        public void pointer(double x, double y) {
            Script r = real;
            if (r != null) r.pointer(x, y);
        }

        @Override
        public void click(double x, double y, boolean right) {
            Script r = real;
            if (r != null) r.click(x, y, right);
        }

        @Override
        public void key(String key, String code, boolean down) {
            Script r = real;
            if (r != null) r.key(key, code, down);
        }

        @Override
        public void placed(HtmlRenderer.Frame frame) {
            Script r = real;
            if (r != null) r.placed(frame);
        }

        @Override
        public BufferedImage over(BufferedImage surface, int x, int y) {
            Script r = real;
            return r == null ? surface : r.over(surface, x, y);
        }
    }
}
