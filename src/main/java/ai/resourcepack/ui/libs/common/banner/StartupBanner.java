package ai.resourcepack.ui.libs.common.banner;

import ai.resourcepack.ui.libs.common.update.UpdateCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Console startup block: name, version, links, status lines and a warning count.
 *
 * <p>The update check is started early and only shown at print time if it has already
 * finished; printing never waits for it.
 */
public final class StartupBanner {

    public static final String DISCORD = "https://vendor.example/discord";
    public static final String STUDIO = "https://studio.vendor.example";

    /** Box-drawing characters only when stdout is UTF or its encoding is not advertised. */
    private static final boolean UNICODE = unicode();

    private static final String BAR = UNICODE ? "§9§l▌ §r" : "§9§l| §r";
    private static final String UPDATE_BAR = UNICODE ? "§6§l▌ §r" : "§6§l| §r";
    private static final String RULE = UNICODE ? "§8│ §r" : "§8| §r";
    private static final String TICK = UNICODE ? "§a✓ " : "§a+ ";
    private static final String DOT = UNICODE ? " · " : " - ";

    private final Plugin plugin;
    private final long started = System.nanoTime();
    private final Counter counter = new Counter();
    private final List<String[]> links = new ArrayList<>();
    private final List<Line> report = new ArrayList<>();

    private String name;
    private String tagline;
    private String addonOf;
    private String docs;
    private UpdateCheck updates;
    private CompletableFuture<Optional<UpdateCheck.Update>> update;
    private boolean printed;

    /**
     * The warning handler is attached here, so it counts from begin() until print() removes it; if
     * print() is never called it stays attached.
     */
    private StartupBanner(Plugin plugin) {
        this.plugin = plugin;
        this.name = plugin.getName();
        // Counts warnings logged during startup, shown in the final line.
        plugin.getLogger().addHandler(counter);
    }

    /** Starts the clock and counts warnings in the log until {@link #print} removes the handler. */
    public static StartupBanner begin(Plugin plugin) {
        return new StartupBanner(plugin);
    }

    /** For plugins whose user-facing name isn't the artifact name. */
    public StartupBanner name(String name) { this.name = name; return this; }
    public StartupBanner tagline(String tagline) { this.tagline = tagline; return this; }

    /** Names the plugin this one is an add-on for, shown in the title line. */
    public StartupBanner addonOf(String parent) { this.addonOf = parent; return this; }
    public StartupBanner docs(String url) { this.docs = url; return this; }
    public StartupBanner link(String label, String url) { links.add(new String[]{label, url}); return this; }

    /** Starts checking now; the result is shown only if it is ready when the banner prints. */
    public StartupBanner updates(UpdateCheck check) {
        this.updates = check;
        this.update = check.prefetch();
        return this;
    }

    /** A status line with a tick. */
    public StartupBanner ok(String key, String text) {
        report.add(new Line(false, key, text));
        return this;
    }

    /** A warning line, highlighted and added to the warning count. */
    public StartupBanner warn(String key, String text) {
        report.add(new Line(true, key, text));
        return this;
    }

    public void print() {
        // Printing happens once; later calls neither print nor touch the log handler again.
        if (printed) return;
        printed = true;
        plugin.getLogger().removeHandler(counter);

        // Whole milliseconds, truncated: 1_999_999 ns gives 1.
        long ms = (System.nanoTime() - started) / 1_000_000;

        // Only a check that has already completed normally is shown.
        UpdateCheck.Update found = null;
        // A future that is done and not exceptional, cancelled ones included, has a value, so
        // join() here neither blocks nor throws.
        if (update != null && update.isDone() && !update.isCompletedExceptionally()) {
            found = update.join().orElse(null);
            // The check is told about an update only when it is actually printed.
            if (found != null) updates.shown(found);
        }

        for (String line : lines(ms, found))
            send(plugin.getServer().getConsoleSender(), line);
    }

    /** The banner's lines, with a blank line first and last. */
    List<String> lines(long ms, UpdateCheck.Update found) {
        List<String> out = new ArrayList<>();
        String version = plugin.getDescription().getVersion();

        StringBuilder head = new StringBuilder(BAR).append("§f§l").append(name).append("§r §9").append(version);
        if (addonOf != null) head.append("§8").append(DOT).append("add-on for ").append(addonOf);
        if (tagline != null) head.append("§8").append(DOT).append(tagline);

        out.add("");
        out.add(head.toString());

        // Ordered: Discord, docs if set, Studio, then the extra links.
        List<String[]> all = new ArrayList<>();
        all.add(new String[]{"Discord", DISCORD});
        if (docs != null) all.add(new String[]{"Docs", docs});
        all.add(new String[]{"Studio", STUDIO});
        all.addAll(links);

        // Labels pad to the widest one, counting "Update" when an update is shown.
        int width = found == null ? 0 : "Update".length();
        for (String[] link : all) width = Math.max(width, link[0].length());
        width += 2; // two spaces of gutter

        for (String[] link : all)
            out.add(BAR + "§7" + pad(link[0], width) + "§b" + link[1]);

        // A found update gets its own panel after the links.
        if (found != null) {
            out.add(RULE);
            out.add(updateLine(found, width));
        }

        out.add(RULE);

        // All status keys pad to the longest key, plus two spaces.
        int key = 0;
        for (Line line : report) key = Math.max(key, line.key.length());
        // The total is warnings logged during startup plus lines added with warn(); those lines
        // never pass through the logger.
        int warnings = counter.count;
        for (Line line : report) {
            // Warnings get a yellow `!` instead of the tick.
            String mark = line.warn ? "§e! " : TICK;
            String text = line.warn ? "§e" + line.text : "§f" + line.text;
            out.add(RULE + mark + "§7" + pad(line.key, key + 2) + text);
            if (line.warn) warnings++;
        }

        StringBuilder ready = new StringBuilder(RULE).append("§8Ready in ")
                .append(String.format(Locale.ROOT, "%,d", ms)).append(" ms");
        if (warnings > 0)
            ready.append(", §e").append(warnings).append(warnings == 1 ? " warning" : " warnings");
        out.add(ready.toString());
        out.add("");
        return out;
    }

    /** In-panel, with the "Update" label padded to the link column. */
    static String updateLine(UpdateCheck.Update u, int width) {
        return UPDATE_BAR + "§6" + pad("Update", width) + u.latest() + " is out, you run " + u.running() + ": §b" + u.url();
    }

    /** Standalone form, naming the plugin instead of aligning to a column. */
    public static String updateLine(String name, UpdateCheck.Update u) {
        return UPDATE_BAR + "§6" + name + " " + u.latest() + " is out, you run " + u.running() + ": §b" + u.url();
    }

    private static boolean unicode() {
        String enc = System.getProperty("stdout.encoding");
        // An unset stdout.encoding counts as Unicode; any name starting with "UTF", in any case,
        // does too.
        return enc == null || enc.toUpperCase(Locale.ROOT).startsWith("UTF");
    }

    /** Empty lines are sent as a single space. */
    private static void send(CommandSender console, String line) {
        console.sendMessage(line.isEmpty() ? " " : line);
    }

    private static String pad(String s, int width) {
        StringBuilder out = new StringBuilder(s);
        while (out.length() < width) out.append(' ');
        return out.toString();
    }

    private record Line(boolean warn, String key, String text) {}

    /** Counts log records at WARNING or above without handling them otherwise. */
    private static final class Counter extends Handler {
        volatile int count;
        @Override public void publish(LogRecord record) {
            // Compares numeric levels, so SEVERE counts as well as WARNING.
            if (record.getLevel().intValue() >= Level.WARNING.intValue()) count++;
        }
        @Override public void flush() {}
        @Override public void close() {}
    }
}
