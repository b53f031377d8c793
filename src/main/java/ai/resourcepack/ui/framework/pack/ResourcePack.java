package ai.resourcepack.ui.framework.pack;

import ai.resourcepack.ui.StartupNotes;
import ai.resourcepack.ui.framework.Settings;
import ai.resourcepack.ui.framework.api.Pointer;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.render.Palette;
import ai.resourcepack.ui.libs.common.host.PackUploader;
import ai.resourcepack.ui.libs.kyori.adventure.key.Key;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bukkit.entity.Player;

/**
 * The plugin's resource pack: the core and post shaders, the pointer font, custom cursors and sounds, with
 * another plugin's text shader merged in where that can be done. It gets the pack to players by serving it
 * from this machine, uploading it to a pack host, or leaving it to another plugin.
 */
public final class ResourcePack implements AutoCloseable {

    /** A fixed id, so re-sending the pack replaces it on the client instead of stacking a copy beside it. */
    public static final UUID PACK_ID = UUID.nameUUIDFromBytes("uiengine:pack".getBytes(StandardCharsets.UTF_8));

    /** The font that holds the pointer glyphs. */
    public static final Key POINTER_FONT = Key.key("uiengine", "pointer");

    /** The pack spans every format from the oldest dialect's to 26.3's. */
    static final int FORMAT_OLDEST = Shaders.Dialect.V1_21_11.minFormat;
    static final int FORMAT_26_3 = Shaders.Dialect.V26_3.maxFormat;

    private final Settings settings;
    private final Logger logger;

    /**
     * These are replaced by remerge while running and read without a lock by the server and by
     * send.
     */
    public volatile byte[] bytes;
    public volatile String sha1;

    /** What we built, before another plugin's text shader was merged into it. */
    private final byte[] own;
    /** Where `pack.zip` is written, so a rebuild can write it again. */
    private final Path dataFolder;
    /** Set once uploading starts; a rebuild uploads through it. */
    private volatile PackUploader uploader;
    /** The keys of the foreign packs the pack is built from now. */
    private volatile List<String> mergedFrom;
    /** The keys the last look found, so a change must be seen twice in a row before the pack is rebuilt. */
    private List<String> lastLook;

    /** Who loaded our pack, and who refused it (true when they declined it). */
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    /**
     * The value is true when the player declined, and false when the pack failed for another
     * reason.
     */
    private final Map<UUID, Boolean> refused = new ConcurrentHashMap<>();

    /** Packs that replace the text shader on top of ours, and the resends that raise ours again. */
    private final OnTop onTop = new OnTop();

    /** How often the upload is repeated. */
    private static final long TOUCH_HOURS = 6L;

    /** The link the pack host gave, or null while the upload has not gone through. */
    private volatile String hosted;
    private ScheduledExecutorService uploads;

    private volatile HttpServer http;
    private ExecutorService executor;

    /** The foreign pack whose text shader is merged into ours, or null. */
    public volatile ForeignShaders.Found mergedWith;

    public static final String FOLDER = "pack";

    public ResourcePack(Settings settings, Palette palette, Path dataFolder, Logger logger) throws IOException {
        this(settings, palette, dataFolder, logger, List.of());
    }

    public ResourcePack(Settings settings, Palette palette, Path dataFolder, Logger logger, List<ForeignShaders.Found> foreign) throws IOException {
        this.settings = settings;
        this.logger = logger;
        // Cursors load before the build, since the pack maps each one to a glyph.
        Path sounds = dataFolder.resolve("sounds");
        Files.createDirectories(sounds);
        Path cursors = dataFolder.resolve("cursors");
        Files.createDirectories(cursors);
        loadCursors(cursors, logger);
        this.own = build(palette, sounds, logger);
        this.dataFolder = dataFolder;
        var merged = mergeIn(foreign);
        mergedWith = merged.with();
        mergedFrom = keys(foreign);
        // This counts the startup set as the first look, so a different set must then be seen
        // twice before a rebuild.
        lastLook = mergedFrom;
        bytes = merged.zip();
        sha1 = sha1(bytes);

        // Written in every mode.
        Files.createDirectories(dataFolder);
        // This overwrites any pack.zip from an earlier run.
        Files.write(dataFolder.resolve("pack.zip"), bytes);
        // In external mode the files are unpacked too, for merging into another plugin's pack.
        if (settings.packMode == Settings.PackMode.EXTERNAL) {
            unpack(bytes, dataFolder.resolve(FOLDER), logger);
        }
        // Packs under 1024 bytes are still shown as 1 KB.
        StartupNotes.say(logger, "Pack", "Built, " + Math.max(1, bytes.length / 1024) + " KB (pack.zip)", "Resource pack built: " + bytes.length + " bytes, sha1 " + sha1 + " (also written to pack.zip)");
    }

    private record Merged(byte[] zip, ForeignShaders.Found with) {}

    /**
     * Merges a single foreign text shader into our pack, and logs what was merged and what was refused.
     * With several foreign ones, nothing is merged.
     */
    private Merged mergeIn(List<ForeignShaders.Found> foreign) throws IOException {
        // A merge is tried only with exactly one foreign pack. With none, the pack is our own.
        if (settings.mergeShaders && foreign.size() == 1) {
            var theirs = foreign.get(0);
            var r = ForeignShaders.merge(own, theirs, FORMAT_OLDEST);
            ForeignShaders.Found with = null;
            var zip = own;
            // If nothing merged, our own zip is kept and with stays null, but refusals are still
            // logged.
            if (!r.merged().isEmpty()) {
                zip = r.zip();
                with = theirs;
                StartupNotes.say(logger, "Shaders", "Merged with " + theirs.plugin() + "'s, so both draw", "Merged " + theirs.label() + "'s text shader into MC GUI's pack, so both draw, for " + java.lang.String.join(", ", r.merged()) + ".");
            }
            for (var why : r.refused()) {
                logger.warning("Could not merge " + theirs.label() + "'s text shader with MC GUI's for " + why + " There, a player sees whichever of the two packs is on top: MC GUI's pages or " + theirs.plugin() + "'s text shader, not both.");
            }
            return new Merged(zip, with);
        }
        if (settings.mergeShaders && foreign.size() > 1) {
            var who = new ArrayList<String>();
            for (var f : foreign) who.add(f.label());
            StartupNotes.warn(logger, "Shaders", "Several plugins replace the text shader: nothing merged", "More than one other plugin's pack replaces Minecraft's text shader (" + java.lang.String.join(", ", who) + "), and MC GUI can merge its own with one of them, not several. A player sees whichever pack is on top.");
        }
        return new Merged(own, null);
    }

    private static List<String> keys(List<ForeignShaders.Found> foreign) {
        // The keys are sorted so the order the packs were found in does not affect the comparison
        // in remerge.
        return foreign.stream().map(ForeignShaders.Found::key).sorted().toList();
    }

    /** Whether the pack is rebuilt while running: only when merging is on and this plugin serves or
     *  uploads the pack itself. */
    public boolean remergesLive() {
        return settings.mergeShaders && (settings.packMode == Settings.PackMode.SERVE || settings.packMode == Settings.PackMode.UPLOAD);
    }

    /**
     * Rebuilds the pack from what other plugins' packs hold now, once the same set of them has been seen
     * twice in a row. Returns whether the pack changed, so players online can be sent it again.
     */
    public synchronized boolean remerge(List<ForeignShaders.Found> foreign) throws IOException, InterruptedException {
        if (!remergesLive()) return false;
        var now = keys(foreign);
        var before = lastLook;
        lastLook = now;
        // Nothing is done when the set of packs is the one the pack is built from, or when it
        // differs from the previous look. With looks A, B, B, the second B is the first to
        // rebuild, so a set that shows up only once never does.
        if (now.equals(mergedFrom) || !now.equals(before)) return false;
        var m = mergeIn(foreign);
        var newSha = sha1(m.zip());
        // The merge is not stored, but mergedFrom moves on to this set, so later looks of the same
        // set stop at the first check.
        if (newSha.equals(sha1)) {
            mergedFrom = now;
            return false; // the merge came out the same as the pack players have
        }
        // When uploading, the new pack goes to the host before it replaces the current one.
        if (settings.packMode == Settings.PackMode.UPLOAD && (hosted != null || http == null)) {
            var up = uploader;
            // The uploader is only set by start in upload mode.
            if (up == null) throw new IOException("the pack host has not been reached yet");
            hosted = up.ensure(newSha, m.zip(), "the MC GUI pack");
        }
        bytes = m.zip();
        sha1 = newSha;
        mergedWith = m.with();
        mergedFrom = now;
        Files.write(dataFolder.resolve("pack.zip"), bytes);
        logger.info("Resource pack rebuilt with what other plugins' packs hold now: " + bytes.length + " bytes, sha1 " + sha1 + ". Players online are sent it again.");
        return true;
    }

    /** Puts the pack where players will get it. */
    public void start(String agent, Runnable onHosted) throws IOException {
        switch (settings.packMode) {
            case SERVE -> {
                serve();
                if (settings.packPublicUrl.isBlank()) StartupNotes.warn(logger, "Pack link", "public-url is blank, so only a player on this machine can download the pack: set it, or set mode to upload", "resource-pack.public-url is blank, so players are sent http://127.0.0.1:" + settings.packPort + "/pack.zip, which only works for a player on this machine. Set public-url, or set mode to upload.");
            }
            case UPLOAD -> {
                // Uploaded now and again every TOUCH_HOURS, on a thread of its own.
                var uploader = new PackUploader("https://cdn.hostingsite.example", agent);
                this.uploader = uploader;
                uploads = Executors.newSingleThreadScheduledExecutor(r -> {
                    var t = new Thread(r, "MCGUI-upload");
                    // These are daemon threads, so the upload thread never keeps the JVM running.
                    t.setDaemon(true);
                    return t;
                });
                // The first upload runs at once, and each later one runs 6 hours after the
                // previous one ends.
                uploads.scheduleWithFixedDelay(() -> host(uploader, onHosted), 0, TOUCH_HOURS, java.util.concurrent.TimeUnit.HOURS);
                StartupNotes.say(logger, "Hosting", "On cdn.hostingsite.example", "Hosting the resource pack on cdn.hostingsite.example");
            }
            case EXTERNAL -> StartupNotes.say(logger, "Pack", settings.packPublicUrl.isBlank() ? "External: merge plugins/MCGUI/pack into your pack plugin's" : "External: players are sent public-url", settings.packPublicUrl.isBlank() ? "resource-pack.mode is external with no public-url: merge plugins/MCGUI/pack (or pack.zip) into another plugin's pack, which players must load for pages to open" : "resource-pack.mode is external: players are sent " + settings.packPublicUrl);
            case OFF -> {}
        }
    }

    /**
     * Uploads the pack. When that fails before the pack was ever hosted or served, serves it from this
     * machine meanwhile.
     */
    private void host(PackUploader uploader, Runnable onHosted) {
        try {
            String link;
            boolean first;
            // This holds the same lock as remerge, so the sha1 and bytes uploaded here always
            // belong to the same build.
            synchronized (this) {
                link = uploader.ensure(sha1, bytes, "the MC GUI pack");
                first = hosted == null;
                hosted = link;
            }
            // onHosted can run twice: once after the local fallback below, and again when an
            // upload first goes through, because hosted is still null until then.
            if (first) {
                if (http != null) logger.info("The resource pack is on cdn.hostingsite.example now: players are sent it from there.");
                onHosted.run();
            }
        } catch (InterruptedException e) {
            // The plugin is shutting down.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // Once a link exists or the local server runs, a failed upload only waits for the next
            // attempt.
            if (hosted != null || http != null) return; // the earlier link or the local server still works
            try {
                serve();
                logger.warning("Could not put the resource pack on cdn.hostingsite.example (" + e.getMessage() + "), so this server is serving it on port " + settings.packPort + " meanwhile" + (settings.packPublicUrl.isBlank() ? ". With public-url blank, only a player on this machine can download it from there." : ".") + " The upload is tried again every " + TOUCH_HOURS + " hours.");
                onHosted.run();
            } catch (IOException bind) {
                logger.warning("Could not put the resource pack on cdn.hostingsite.example (" + e.getMessage() + "), nor serve it on port " + settings.packPort + " (" + bind.getMessage() + "), so players are not sent it. The upload is tried again every " + TOUCH_HOURS + " hours.");
            }
        }
    }

    /**
     * Both start and the upload thread's fallback can call this. The lock and the null check mean
     * only one server is bound.
     */
    private synchronized void serve() throws IOException {
        if (http != null) return;
        // The 16 is the connection backlog.
        var h = HttpServer.create(new java.net.InetSocketAddress(settings.packBind, settings.packPort), 16);
        h.createContext("/", e -> { try (e) {
            if (!"GET".equals(e.getRequestMethod()) || !"/pack.zip".equals(e.getRequestURI().getPath())) {
                // A length of -1 sends no body. The try on e closes the exchange on this path as
                // well.
                e.sendResponseHeaders(404, -1);
                return;
            }
            e.getResponseHeaders().add("Content-Type", "application/zip");
            e.getResponseHeaders().add("Cache-Control", "no-store");
            // This is read once, so the length header and the body come from the same build even
            // if a rebuild swaps bytes mid-request.
            var zip = bytes; // whatever is current, even after a rebuild
            // The length is known up front, so the response has a fixed length rather than being
            // chunked.
            e.sendResponseHeaders(200, zip.length);
            try (var out = e.getResponseBody()) { out.write(zip); }
        }});
        // There are at most 8 download threads, and requests beyond that wait in an unbounded
        // queue.
        var pool = new ThreadPoolExecutor(8, 8, 30, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>(), r -> {
            var t = new Thread(r, "MCGUI-pack");
            t.setDaemon(true);
            return t;
        });
        // Even the 8 core threads end after 30 idle seconds, so an idle server keeps no threads.
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        h.setExecutor(pool);
        h.start();
        http = h;
        StartupNotes.say(logger, "Serving", "The resource pack on " + settings.packBind + ":" + settings.packPort, "Serving the resource pack on " + settings.packBind + ":" + settings.packPort);
    }

    /** Where players are told to fetch the pack, or null when there is nowhere. */
    private String url() {
        return switch (settings.packMode) {
            case OFF -> null;
            case SERVE -> served();
            // The host's link once the upload went through, else this machine while it serves the pack.
            case UPLOAD -> hosted != null ? hosted : http != null ? served() : null;
            case EXTERNAL -> settings.packPublicUrl.isBlank() ? null : settings.packPublicUrl;
        };
    }

    private String served() {
        // A blank public-url falls back to loopback, which only reaches a client on this machine.
        return settings.packPublicUrl.isBlank() ? "http://127.0.0.1:" + settings.packPort + "/pack.zip" : settings.packPublicUrl;
    }

    /** Sends the pack, its link stamped with the sha1 so a cache never hands out a stale copy. */
    public void send(Player player) {
        var url = url();
        if (url == null) return;
        // This keeps a public-url that already has a query string valid. For example, ".../p?id=1"
        // becomes ".../p?id=1&v=<sha1>".
        var sep = url.contains("?") ? "&" : "?";
        // The client is given the SHA-1 as 20 raw bytes to check the download against. The v=
        // value changes the link on every build.
        player.addResourcePack(PACK_ID, url + sep + "v=" + sha1, HexFormat.of().parseHex(sha1), settings.packPrompt, settings.packRequired);
    }

    /** Whether there is a pack for us to send: not when it is off, nor when it is merged into another
     *  plugin's pack. */
    public boolean offers() {
        return settings.packMode != Settings.PackMode.OFF && !mergedElsewhere();
    }

    /** True when the pack is external with no public link: its files are merged into another plugin's
     *  pack, so a client that has that pack has ours. */
    public boolean mergedElsewhere() {
        return settings.packMode == Settings.PackMode.EXTERNAL && settings.packPublicUrl.isBlank();
    }

    public boolean has(UUID player) {
        // When the pack is merged elsewhere, a player counts as having it until a refusal is
        // recorded for them.
        return loaded.contains(player) || (mergedElsewhere() && !refused.containsKey(player));
    }

    public boolean declined(UUID player) {
        return Boolean.TRUE.equals(refused.get(player));
    }

    /** A loaded pack clears any earlier refusal. */
    public void markLoaded(UUID player) {
        loaded.add(player);
        refused.remove(player);
    }

    public void markAccepted(UUID player) {
        onTop.accepted(player);
    }

    public void markRefused(UUID player, boolean declined) {
        if (mergedElsewhere()) {
            // A player who already loaded the merged pack keeps it.
            if (!loaded.contains(player)) refused.put(player, declined);
        } else {
            // Outside merged-elsewhere mode, a refusal always overrides an earlier load.
            loaded.remove(player);
            refused.put(player, declined);
        }
    }

    /**
     * Only the load and refusal state is cleared; the resend state in onTop is kept. left clears
     * both.
     */
    public void forget(UUID player) {
        loaded.remove(player);
        refused.remove(player);
    }

    /** A player left: forget everything about them. */
    public void left(UUID player) {
        forget(player);
        onTop.left(player);
    }

    /** A pack plugin replaces the text shader on top of ours for this player. */
    public void markBuried(UUID player, String by) {
        // Only when we offer a pack of our own.
        if (offers()) onTop.buried(player, by);
    }

    public void harmless(String by) {
        onTop.harmless(by);
    }

    public boolean buriedBy(UUID player, String by) { return onTop.buriedBy(player, by); }

    /** Sends the pack again so it lands on top of the other packs, when a resend is due for this player. */
    public void raise(Player player) {
        // Nothing is resent when there is no link to send.
        if (url() != null && onTop.raise(player.getUniqueId(), Platform.tick())) send(player);
    }

    /** Whether a resend to this player is in progress. */
    public boolean raising(UUID player) {
        return onTop.raising(player, Platform.tick());
    }

    public void raised(UUID player) {
        onTop.raised(player);
    }

    /** Writes the pack's files into dir, replacing an earlier unpacked copy but never a folder MC GUI did
     *  not write. */
    private static void unpack(byte[] zip, Path dir, Logger logger) throws IOException {
        var mcmeta = dir.resolve("pack.mcmeta");
        if (Files.exists(dir)) {
            // Only emptied when its pack.mcmeta shows it is ours.
            if (!Files.isRegularFile(mcmeta) || !Files.readString(mcmeta).contains("\"MC GUI\"")) {
                // The marker checked above is the description that mcmeta() writes.
                logger.warning("plugins/MCGUI/pack is not the pack MC GUI unpacks, so it was left as it is");
                return;
            }
            try (var walk = Files.walk(dir)) {
                // Deepest paths come first, so each folder is empty when it is deleted. The folder
                // itself goes last.
                for (var f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        // The root is made absolute and normalized so that startsWith compares it with the
        // normalized entry paths below.
        var root = dir.toAbsolutePath().normalize();
        try (var in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry such as "../x" normalizes to a path outside root and is skipped.
                // Directory entries are skipped because createDirectories makes each file's
                // parent.
                var out = root.resolve(entry.getName()).normalize();
                // No entry is written outside the folder.
                if (!out.startsWith(root) || entry.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                // This reads only the current entry's data.
                Files.write(out, in.readAllBytes());
            }
        }
    }

    @Override
    public void close() {
        // Uploads stop first, because a failed upload can start the local server.
        if (uploads != null) uploads.shutdownNow();
        uploads = null;
        if (http != null) http.stop(0);
        http = null;
        if (executor != null) executor.shutdownNow();
        executor = null;
    }

    // ---------------------------------------------------------------- the pack

    /** The overlay folder a dialect's files live in. */
    static String overlayOf(Shaders.Dialect d) {
        // The dialect with no overlay of its own uses this folder name.
        return d.overlay() != null ? d.overlay() : "uiengine_26_3";
    }

    static String mcmeta() {
        var overlays = new ArrayList<String>();
        // An overlay for format 64 that no files are written to.
        overlays.add("{\"directory\": \"uiengine_none\", \"min_format\": 64, \"max_format\": 64, \"formats\": [64, 64]}");
        for (var d : Shaders.Dialect.values()) {
            // Each overlay gives its range both as min and max and as a two-element formats list.
            overlays.add("{\"directory\": \"%s\", \"min_format\": %d, \"max_format\": %d, \"formats\": [%d, %d]}".formatted(overlayOf(d), d.minFormat, d.maxFormat, d.minFormat, d.maxFormat));
        }
        return """
            {
              "pack": {"description": "MC GUI", "min_format": %d, "max_format": %d},
              "overlays": {"entries": [%s]}
            }
            """.formatted(FORMAT_OLDEST, FORMAT_26_3, java.lang.String.join(", ", overlays));
    }

    static byte[] build(Palette palette, Path sounds, Logger logger) throws IOException {
        var buf = new ByteArrayOutputStream();
        try (var zip = new ZipOutputStream(buf)) {
            var e = new Entries(zip);
            e.put("pack.mcmeta", mcmeta());

            for (var d : Shaders.Dialect.values()) {
                // A dialect without an overlay of its own is written at the pack's root and in its folder.
                for (var base : d.overlay() == null ? List.<String>of("", overlayOf(d) + "/") : List.of(overlayOf(d) + "/")) {
                    var assets = base + "assets/";
                    var root = assets + "minecraft/shaders/core/";
                    e.put(root + d.textShader() + ".vsh", Shaders.textVsh(d, palette));
                    e.put(root + d.textShader() + ".fsh", Shaders.textFsh(d, palette));
                    e.put(root + "position_tex_color.vsh", Shaders.positionTexColorVsh(d));
                    e.put(root + "position_tex_color.fsh", Shaders.positionTexColorFsh(d));

                    // The post shaders for overlays.
                    var post = assets + "uiengine/shaders/post/";
                    e.put(post + "overlay_take.fsh", Shaders.overlayTakeFsh(d));
                    e.put(post + "overlay_blur.fsh", Shaders.overlayBlurFsh(d));
                    e.put(post + "overlay_mask.fsh", Shaders.overlayMaskFsh(d));
                    e.put(post + "overlay_compose.fsh", Shaders.overlayComposeFsh(d));
                    e.put(post + "overlay_outline.fsh", Shaders.overlayOutlineFsh(d));
                    // The relay pair, for every dialect but 26.3.
                    if (d != Shaders.Dialect.V26_3) {
                        e.put(post + "overlay_relay.fsh", Shaders.overlayRelayFsh(d));
                        e.put(post + "overlay_relay.vsh", Shaders.overlayRelayVsh(d));
                    }

                    e.put(post + "overlay_take.vsh", Shaders.overlayTakeVsh(d));
                    e.put(post + "overlay_blur.vsh", Shaders.overlayBlurVsh(d));

                    e.put(post + "overlay_signed_main.vsh", Shaders.overlaySignedVsh(d, "MainSampler"));
                    e.put(post + "overlay_signed_in.vsh", Shaders.overlaySignedVsh(d, "InSampler"));

                    // The pointer's post shaders.
                    e.put(post + "pointer_find.fsh", Shaders.pointerFindFsh(d));
                    e.put(post + "pointer_grow.fsh", Shaders.pointerGrowFsh(d));
                    e.put(post + "pointer_fill.fsh", Shaders.pointerFillFsh(d));

                    // The flag is true only for the 1.21.11 dialect.
                    e.put(assets + "minecraft/post_effect/entity_outline.json", Shaders.overlayChain(d == Shaders.Dialect.V1_21_11));
                    e.put(assets + "minecraft/post_effect/blur.json", Shaders.menuBlurChain());
                }
            }

            // Clouds, world border and the transparency chain for the dialects before 26.3.
            for (var d : List.of(Shaders.Dialect.V1_21_11, Shaders.Dialect.V26_1, Shaders.Dialect.V26_2)) {
                // The path is built from overlay() directly, so each of these dialects needs an
                // overlay folder of its own.
                e.put(d.overlay() + "/assets/minecraft/shaders/core/rendertype_clouds.vsh", Shaders.cloudsVsh());
                e.put(d.overlay() + "/assets/minecraft/shaders/core/rendertype_world_border.vsh",
                      Shaders.worldBorderVsh());
                e.put(d.overlay() + "/assets/minecraft/post_effect/transparency.json", Shaders.transparencyChain());
            }
            // See-through text for 1.21.11 and 26.1.
            for (var d : List.of(Shaders.Dialect.V1_21_11, Shaders.Dialect.V26_1)) {
                var core = d.overlay() + "/assets/minecraft/shaders/core/";
                e.put(core + "rendertype_text_see_through.vsh", Shaders.seeThroughVsh(true));
                e.put(core + "rendertype_text_intensity_see_through.vsh", Shaders.seeThroughVsh(true));
                e.put(core + "rendertype_text_background_see_through.vsh", Shaders.seeThroughVsh(false));
            }
            e.put(Shaders.Dialect.V26_2.overlay() + "/assets/minecraft/shaders/core/text_background.vsh",
                  Shaders.textBackgroundVsh());
            e.put(Shaders.Dialect.V1_21_11.overlay() + "/assets/minecraft/shaders/core/particle.vsh", Shaders.particleVsh());

            // The pointer font: one bitmap provider for the built-in pointers, one for each custom cursor.
            var chars = new StringBuilder();
            for (var p : Pointer.values()) chars.append("\\u").append(java.lang.String.format("%04x", p.glyph));
            var providers = new ArrayList<String>();
            // Each glyph is a 16-pixel-tall bitmap with ascent 7.
            providers.add("""
                {"type": "bitmap", "file": "uiengine:font/pointer.png", "ascent": %d, "height": 16, "chars": ["%s"]}"""
                .formatted(7, chars));
            for (var p : Pointer.customs()) {
                // A custom cursor keeps its own height, with the same ascent 7.
                providers.add("""
                    {"type": "bitmap", "file": "uiengine:font/cursor/%s.png", "ascent": %d, "height": %d, "chars": ["\\u%04x"]}"""
                    .formatted(p.name, 7, p.height(), p.glyph));
                e.put("assets/uiengine/textures/font/cursor/" + p.name + ".png", png(faint(p.image())));
            }
            e.put("assets/uiengine/font/pointer.json", "{\"providers\": [\n  " + java.lang.String.join(",\n  ", providers) + "\n]}\n");
            // The sheet is packed faint: nearly transparent, but no drawn pixel fully so.
            e.put("assets/uiengine/textures/font/pointer.png", png(faint(pointerSheet())));

            soundFiles(e, sounds, logger);
        }
        // The bytes are read only after the zip stream has closed, since closing it writes the
        // zip's central directory.
        return buf.toByteArray();
    }

    /** A cursor's name: lower case letters, digits, _ and -. */
    private static final java.util.regex.Pattern CURSOR_NAME = java.util.regex.Pattern.compile("[a-z0-9_-]+");
    /** The largest side a cursor picture may have, in pixels. */
    private static final int CURSOR_MAX_SIDE = 128;

    /** Loads the PNG cursors in dir into {@link Pointer}, one glyph each, named after their files. */
    private static void loadCursors(Path dir, Logger logger) throws IOException {
        List<Path> files;
        try (var list = Files.list(dir)) {
            // Files are taken in name order, so every run loads them in the same order.
            files = list.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".png")).sorted().toList();
        }
        var loaded = new ArrayList<String>();
        for (var f : files) {
            var file = f.getFileName().toString();
            // The name is lower-cased, so "Arrow.PNG" loads as "arrow".
            var name = file.substring(0, file.length() - ".png".length()).toLowerCase(java.util.Locale.ROOT);
            if (!CURSOR_NAME.matcher(name).matches()) {
                logger.warning("Cursor " + file + " left out: a cursor's name may only have letters, digits, _ and -");
                continue;
            }
            java.awt.image.BufferedImage image;
            try {
                // An unreadable file is treated like an unsupported format, which read reports as
                // null.
                image = javax.imageio.ImageIO.read(f.toFile());
            } catch (IOException ex) {
                image = null;
            }
            if (image == null) {
                logger.warning("Cursor " + file + " left out: it is not a picture this server can read");
                continue;
            }
            // A cursor is at most 128 pixels on each side.
            if (image.getWidth() > CURSOR_MAX_SIDE || image.getHeight() > CURSOR_MAX_SIDE) {
                logger.warning("Cursor " + file + " left out: it is " + image.getWidth() + "x" + image.getHeight() + ", more than " + CURSOR_MAX_SIDE + " a side");
                continue;
            }
            // Copied to ARGB, whatever the file's colour model.
            var argb = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
            // Drawing onto an ARGB image keeps the source's transparency.
            argb.getGraphics().drawImage(image, 0, 0, null);
            if (Pointer.load(name, argb) == null) {
                // The reason given depends only on the height: 7 or fewer rows means too short,
                // otherwise the limit is assumed.
                logger.warning("Cursor " + file + " left out: " + (image.getHeight() <= 7 ? "a cursor must be at least 8 pixels tall" : "the pack holds 64 cursors at most"));
                continue;
            }
            loaded.add(name);
        }
        if (!loaded.isEmpty()) logger.info("Cursors in the pack: " + java.lang.String.join(", ", loaded) + " (a page asks for one with cursor: url(<name>.png))");
    }

    private static final java.util.regex.Pattern SOUND_NAME = java.util.regex.Pattern.compile("[a-z0-9_./-]+");

    /** Adds the .ogg files under dir to the pack as uiengine sounds, each named by its path. */
    private static void soundFiles(Entries e, Path dir, Logger logger) throws IOException {
        List<Path> files;
        try (var walk = Files.walk(dir)) {
            files = walk.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".ogg")).sorted().toList();
        }
        // With no .ogg files, the pack gets no sounds.json.
        if (files.isEmpty()) return;
        var events = new ArrayList<String>();
        for (var f : files) {
            // The path is relative to the sounds folder with / separators. For example,
            // sounds/ui/click.ogg becomes "ui/click", played as uiengine:ui/click.
            var name = dir.relativize(f).toString().replace(java.io.File.separatorChar, '/');
            name = name.substring(0, name.length() - ".ogg".length());
            // Upper-case letters are rejected here, not lower-cased as cursor names are.
            if (!SOUND_NAME.matcher(name).matches()) {
                logger.warning("Sound " + name + ".ogg left out: a sound's name may only have lower case letters, digits and _ - . /");
                continue;
            }
            e.put("assets/uiengine/sounds/" + name + ".ogg", java.nio.file.Files.readAllBytes(f));
            events.add("  \"" + name + "\": {\"sounds\": [\"uiengine:" + name + "\"]}");
        }
        // If every sound was rejected, no sounds.json is written either.
        if (events.isEmpty()) return;
        e.put("assets/uiengine/sounds.json", "{\n" + java.lang.String.join(",\n", events) + "\n}\n");
        logger.info("Sounds in the pack: " + events.size() + " (uiengine:<name>)");
    }

    /**
     * The pointer sheet: one 16x16 tile per {@link Pointer}, in enum order. In the art, X is black and o is
     * white.
     */
    static BufferedImage pointerSheet() {
        var all = Pointer.values();
        // Each tile is 16 pixels wide, so 5 pointers give an 80x16 sheet. Characters other than X
        // and o stay transparent.
        var sheet = new BufferedImage(16 * all.length, 16, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < all.length; i++) {
            var art = all[i].art;
            for (int y = 0; y < art.length; y++) {
                for (int x = 0; x < art[y].length(); x++) {
                    char c = art[y].charAt(x);
                    if (c == 'X') sheet.setRGB(i * 16 + x, y, 0xFF000000);
                    else if (c == 'o') sheet.setRGB(i * 16 + x, y, 0xFFFFFFFF);
                }
            }
        }
        return sheet;
    }

    /**
     * Scales every pixel's alpha down to at most 24/255, rounding up so that no drawn pixel becomes fully
     * transparent.
     */
    static BufferedImage faint(BufferedImage image) {
        var out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int a = argb >>> 24;
                // Alpha becomes ceil(a * 24 / 255) and the colour bits are kept. For example, 255
                // gives 24, 128 gives 13, 1 gives 1 and 0 stays 0, so only pixels that were
                // already fully transparent end up at 0.
                out.setRGB(x, y, ((a * 24 + 254) / 255) << 24 | (argb & 0x00FFFFFF));
            }
        }
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var ios = new javax.imageio.stream.MemoryCacheImageOutputStream(out)) {
            // ImageIO.write returns false, rather than throwing, when no writer handles the
            // format.
            if (!javax.imageio.ImageIO.write(image, "png", ios)) throw new IOException("This Java has no PNG writer");
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] bytes) {
        try {
            // This gives 40 lower-case hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    private record Entries(ZipOutputStream zip) {
        void put(String name, byte[] data) throws IOException {
            var entry = new ZipEntry(name);
            entry.setTime(0); // reproducible: the same build is the same bytes and the same sha1
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }

        void put(String name, String text) throws IOException {
            put(name, text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
