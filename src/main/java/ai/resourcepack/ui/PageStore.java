package ai.resourcepack.ui;

import ai.resourcepack.ui.html.Page;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * The {@code .html} pages found under the plugin's pages folder, their sub-folders included, parsed into
 * {@link Page}s.
 *
 * <p>A page is named by its path relative to that folder, without the extension: {@code shop.html} is the
 * {@code shop} page, and {@code castle/gate.html} the {@code castle/gate} one.
 */
public final class PageStore {

    private final Path root;
    private final Page.Loader loader;
    private final Logger logger;

    // Two daemon threads that load pages and die when idle.
    private final ExecutorService loaders;

    // The cache, keyed by name. A load that fails completes to null and its entry is removed, so the next load
    // retries. Keeping the future lets a request arriving mid-load wait for it rather than read the file again.
    private final Map<String, CompletableFuture<Loaded>> pages = new ConcurrentHashMap<>();

    // True while checkForChanges runs, so that only one check runs at a time.
    private final AtomicBoolean checking = new AtomicBoolean();

    /** What to do when a changed page has been reloaded, given its name. */
    public volatile Consumer<String> onReload = name -> {};
    // Files that could not be decoded as text, with their modification time then. If the file fails the same way
    // again unchanged, it is loaded forcibly.
    private final Map<Path, Long> undecodable = new ConcurrentHashMap<>();
    // How long to wait before reading an undecodable page a second time.
    private static final long REREAD_MS = 1000L;

    /** A cached page, the modification times of the files it read, and whether it should be re-read. */
    private record Loaded(Page page, Map<Path, Long> stamps, boolean retry) {}

    public PageStore(Path root, Page.Loader loader, Logger logger) {
        this.root = root;
        this.loader = loader;
        this.logger = logger;
        // Two workers; allowCoreThreadTimeOut so an idle server holds no threads.
        AtomicInteger n = new AtomicInteger();
        // With core equal to max and an unbounded queue, loads beyond two wait in line and are
        // never rejected while the pool is open.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> { Thread t = new Thread(r, "MCGUI-load-" + n.incrementAndGet()); t.setDaemon(true); return t; });
        pool.allowCoreThreadTimeOut(true);
        this.loaders = pool;
    }

    /** The pages folder. */
    public Path root() {
        return root;
    }

    /**
     * The name a page answers to, or {@code null} if {@code name} cannot be one because it is not a valid path or
     * climbs out of the pages folder. Backslashes become slashes, leading slashes and a {@code .html} or
     * {@code .htm} extension are dropped.
     */
    public String normalise(String name) {
        String n = name.trim().replace('\\', '/');
        while (n.startsWith("/")) n = n.substring(1);
        // The extension is matched in any case, but the rest keeps its case: "/Shop.HTML" becomes
        // "Shop", which is a different cache key from "shop".
        if (n.toLowerCase(Locale.ROOT).endsWith(".html")) n = n.substring(0, n.length() - 5);
        else if (n.toLowerCase(Locale.ROOT).endsWith(".htm")) n = n.substring(0, n.length() - 4);
        Path p;
        // A name can still be impossible as a path on this platform: that is a page that does not exist.
        try { p = root.resolve(n + ".html").normalize(); }
        catch (InvalidPathException e) { return null; }
        // A child is fine, sub-folder and all; one that climbs out of the pages folder is not.
        if (!p.startsWith(root)) return null;
        return n;
    }

    /** Whether a page bearing this name exists on disk. */
    public boolean exists(String name) {
        String n = normalise(name);
        return n != null && Files.isRegularFile(root.resolve(n + ".html"));
    }

    /** A page that has been loaded, or {@code null} if it has not (loading it can mean reading disk). */
    public Page loaded(String name) {
        String n = normalise(name);
        CompletableFuture<Loaded> f = n == null ? null : pages.get(n);
        // getNow never blocks: a load still in flight reads as not loaded.
        Loaded l = f == null ? null : f.getNow(null);
        return l == null ? null : l.page;
    }

    /** The page, loading it first if need be. Completes with {@code null} if the name is unusable or loading fails. */
    public CompletableFuture<Page> load(String name) {
        String n = normalise(name);
        if (n == null) return CompletableFuture.completedFuture(null); // nothing could be named by it
        CompletableFuture<Loaded> f = pages.get(n);
        if (f == null) {
            CompletableFuture<Loaded> mine = new CompletableFuture<>();
            // Only the caller whose future went into the map starts a read; callers racing with it
            // share that future.
            f = pages.putIfAbsent(n, mine);
            if (f == null) {
                f = mine;
                // A failed load drops the entry so the next load retries.
                mine.thenAccept(l -> { if (l == null) pages.remove(n, mine); });
                try {
                    loaders.execute(() -> {
                        try {
                            Loaded l = read(n);
                            // It failed only because the file could not be decoded: wait a moment and read it
                            // again, which loads it forcibly if it has not changed.
                            if (l == null && undecodable.containsKey(root.resolve(n + ".html"))) {
                                // The wait holds one of the two loader threads for the whole
                                // second.
                                Thread.sleep(REREAD_MS);
                                l = read(n);
                            }
                            mine.complete(l);
                        } catch (InterruptedException e) {
                            // An interrupted wait restores the flag, and finally completes the
                            // load as failed.
                            Thread.currentThread().interrupt();
                        } finally {
                            // If it did not complete normally, it completes as a failed load.
                            if (!mine.isDone()) mine.complete(null);
                        }
                    });
                } catch (RejectedExecutionException e) {
                    // Pool is shutting down: treat as a load failure so the entry is removed and the caller retries.
                    mine.complete(null);
                }
            }
        }
        return f.thenApply(l -> l == null ? null : l.page);
    }

    /** Reads and parses a page, logging its problems; {@code null} if it is missing or cannot be loaded. */
    private Loaded read(String n) {
        Path file = root.resolve(n + ".html");
        // A missing file fails quietly, with nothing logged.
        if (!Files.isRegularFile(file)) return null;
        try {
            Page page = parse(file);
            for (String problem : page.problems) logger.warning("[" + n + "] " + problem);
            return new Loaded(page, stamps(page), false);
        } catch (IOException | RuntimeException | OutOfMemoryError | StackOverflowError e) {
            logger.warning("Could not load page '" + n + "': " + e);
            return null;
        }
    }

    /** Parses the page, forcing the read if it failed to decode twice without changing in between. */
    private Page parse(Path file) throws IOException {
        try {
            Page page = Page.load(file, loader);
            undecodable.remove(file);
            return page;
        } catch (CharacterCodingException e) {
            long stamp = modified(file);
            Long seen = undecodable.put(file, stamp);
            // If the modification time cannot be read, both attempts record -1, which counts as
            // unchanged and leads to a forced load.
            if (seen == null || seen != stamp) throw e; // the first time this has been the file's answer
            // The file has not changed since it failed before: load it forcibly.
            undecodable.remove(file);
            return Page.load(file, loader, true);
        }
    }

    /** Every file a page read, and when it last changed. */
    private static Map<Path, Long> stamps(Page page) {
        Map<Path, Long> stamps = new ConcurrentHashMap<>();
        // A dependency that cannot be stamped is stored as -1, so if it appears later, that counts
        // as a change.
        for (Path dep : page.dependencies) stamps.put(dep, modified(dep));
        return stamps;
    }

    /** Re-reads every cached page whose files have changed since it was read, telling {@link #onReload}. */
    public void checkForChanges() {
        // A call made while a check is running returns at once, without waiting for it.
        if (!checking.compareAndSet(false, true)) return;
        try {
            for (Map.Entry<String, CompletableFuture<Loaded>> e : pages.entrySet()) {
                CompletableFuture<Loaded> f = e.getValue();
                // Loads still in flight are skipped.
                Loaded old = f.getNow(null);
                if (old == null || !(old.retry || changed(old))) continue;
                String n = e.getKey();
                Loaded fresh = read(n);
                if (fresh == null) {
                    // Unreadable: keep the old page with fresh stamps, retrying on every other check.
                    pages.replace(n, f, CompletableFuture.completedFuture(new Loaded(old.page, stamps(old.page), !old.retry)));
                    continue;
                }
                // Only if this future is still the entry for that name, so a cleared page is not put back.
                if (pages.replace(n, f, CompletableFuture.completedFuture(fresh))) {
                    logger.info("Reloaded page '" + n + "'");
                    // onReload runs on whichever thread called checkForChanges.
                    onReload.accept(n);
                }
            }
        } finally {
            checking.set(false);
        }
    }

    /** Whether any file this page read has changed since. */
    private static boolean changed(Loaded l) {
        for (Map.Entry<Path, Long> s : l.stamps.entrySet())
            if (modified(s.getKey()) != s.getValue()) return true;
        return false;
    }

    /** Forgets every cached page. */
    public void clear() {
        // Loads in flight still complete for their callers, but their results are no longer
        // cached.
        pages.clear();
    }

    /** Shuts down the load pool. */
    public void close() {
        // Loads already queued still run. Later loads are rejected and complete with null.
        loaders.shutdown();
    }

    /**
     * The name of every {@code .html} file under the pages folder, sorted, descending at most six levels.
     */
    public List<String> names() {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(root)) return out;
        // Depth is counted from root, so the deepest page listed is five folders down, as in
        // a/b/c/d/e/f.html.
        try (Stream<Path> s = Files.walk(root, 6)) {
            s.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".html"))
                .sorted()
                .forEach(p -> {
                    // relativize uses the platform separator; names always use slashes.
                    String rel = root.relativize(p).toString().replace('\\', '/');
                    out.add(rel.substring(0, rel.length() - 5));
                });
        } catch (IOException ignored) {
            // A folder that cannot be walked lists no pages.
        }
        return out;
    }

    /**
     * Resolve a link on page {@code from} to a page name, or {@code null} if it points outside the pages folder.
     * The fragment and query are dropped; a link starting with a slash is read from the pages folder, any other
     * relative to the folder of {@code from}. A link that is only a fragment or query stays on {@code from}.
     */
    public String resolveLink(String from, String href) {
        String target = href;
        // The fragment goes first, then the query: "shop.html?x=1#top" becomes "shop.html".
        int hash = target.indexOf('#');
        if (hash >= 0) target = target.substring(0, hash);
        int query = target.indexOf('?');
        if (query >= 0) target = target.substring(0, query);
        // A link such as "#top" or "?x=1" stays on the current page.
        if (target.isBlank()) return from;

        if (target.startsWith("/")) return normalise(target);
        // For example, from "castle/gate", "../shop.html" resolves to "shop", and "tower" to
        // "castle/tower".
        String dir = from.contains("/") ? from.substring(0, from.lastIndexOf('/') + 1) : "";
        Path p;
        try { p = root.resolve(dir + target).normalize(); }
        catch (InvalidPathException e) { return null; }
        if (!p.startsWith(root)) return null;
        String rel = root.relativize(p).toString().replace('\\', '/');
        // normalise drops the extension, so links with and without ".html" name the same page.
        return normalise(rel);
    }

    // Last-modified time, or -1 if it cannot be read.
    private static long modified(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return -1;
        }
    }
}
