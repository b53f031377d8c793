/*
 * Starts the plugin's parts in dependency order, hands them to the rest of the package through
 * accessors, and stops them again on disable. onEnable reads settings, enables the framework,
 * wires the command, then builds the renderers, screens, heads and page store and starts three
 * timers: page-change checks, a global tick and per-player ticks. If the framework fails to
 * enable, the plugin disables itself and the rest is skipped. onDisable undoes this in
 * near-reverse order, null-checking each part so it also works after a failed or partial enable.
 * reload re-reads the config and reopens every page.
 */
package ai.resourcepack.ui;

import ai.resourcepack.ui.chat.Chat;
import ai.resourcepack.ui.framework.Framework;
import ai.resourcepack.ui.framework.FrameworkCommand;
import ai.resourcepack.ui.framework.platform.Platform;
import ai.resourcepack.ui.framework.platform.Threads;
import ai.resourcepack.ui.html.Page;
import ai.resourcepack.ui.html.SharedRepaints;
import ai.resourcepack.ui.html.text.Fonts;
import ai.resourcepack.ui.libs.common.banner.StartupBanner;
import ai.resourcepack.ui.libs.common.scheduler.Tasks;
import ai.resourcepack.ui.libs.common.update.UpdateCheck;
import ai.resourcepack.ui.script.ScriptEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: starts the framework and the page toolkit on it, hands out its parts,
 * and takes them down again in the reverse order.
 */
public final class MCGUIPlugin extends JavaPlugin {

    /** The SpigotMC resource the update check asks about; none is known yet, so it stays off. */
    private static final int SPIGOT_RESOURCE = 0;

    /**
     * Null until the framework enables, and again after disable; serverThread() dereferences it.
     */
    private Framework framework;
    private Renders renderers;
    private Screens screens;
    private PageStore pages;
    private FirstPictures firstPictures;
    private SharedRepaints repaints;
    /**
     * Built with the object rather than in onEnable, so it is never null.
     */
    private final AnimFrames animFrames = new AnimFrames();
    private UpdateCheck updates;
    private final List<Tasks.Handle> tasks = new ArrayList<>();
    private Threads.PlayerTicks playerTicks;
    /**
     * Set in the finally block, so it is recorded even when enabling throws.
     */
    private double enableMillis;
    private double warmMillis;

    private String importUrl;
    private boolean telemetry;
    private boolean debug;
    private boolean wallFullscreen;
    private boolean wallScroll;
    private double wallHeightPerRow;
    private int[] viewSize;
    private double viewHeight;

    @Override
    public void onEnable() {
        long started = System.nanoTime();
        saveDefaultConfig();
        StartupBanner banner = StartupBanner.begin(this).name("MC GUI");
        StartupNotes.collect(banner);
        try {
            // Runs before any screen exists, because each Session reads plugin.repaints() in its
            // constructor.
            readSettings();
            framework = new Framework(this);
            if (!framework.enable()) {
                // Cleared so that onDisable, reached through disablePlugin, skips
                // framework.disable(); the finally block still prints the banner, and the warm-up
                // is skipped because renderers is still null.
                framework = null;
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            FrameworkCommand frameworkCommand = new FrameworkCommand(framework);
            UiCommand command = new UiCommand(this, frameworkCommand);
            PluginCommand mcgui = getCommand("mcgui");
            mcgui.setExecutor(command);
            mcgui.setTabCompleter(command);

            Fonts.spillTo(getDataFolder().toPath().resolve("cache"));
            ScriptEngine.configure(getDataFolder().toPath(), getLogger());
            renderers = new Renders();
            screens = new Screens(this, renderers);
            Heads heads = new Heads(this, screens::redrawSchemed);
            pages = new PageStore(getDataFolder().toPath().resolve(getConfig().getString("pages-folder", "pages")),
                    heads::image, getLogger());
            // Hooked before screens.load(), so pages loaded from then on already report their
            // reloads.
            pages.onReload = screens::reloaded;
            getServer().getPluginManager().registerEvents(screens, this);
            screens.load();

            // Delay and period are in server ticks: 20 of them is one second at the normal 20
            // ticks a second.
            tasks.add(Threads.asyncTimer(this, pages::checkForChanges, 20L, 20L));
            tasks.add(Threads.globalTimer(this, () -> screens.tick(Platform.tick()), 1L, 1L));
            playerTicks = Threads.PlayerTicks.start(this, player -> screens.tick(player, Platform.tick()));

            // The condition is checked lazily; while SPIGOT_RESOURCE is 0 it is false, so no check
            // runs.
            updates = UpdateCheck.spigot(this, SPIGOT_RESOURCE).name("MC GUI")
                    .enabledWhen(() -> SPIGOT_RESOURCE > 0 && getConfig().getBoolean("update-check", true))
                    .start();
            banner.updates(updates);
            // Published last, only once every part above has been built.
            MCGUI.instance = this;
        } finally {
            // Nanoseconds to milliseconds, e.g. 12,500,000 ns gives 12.5.
            enableMillis = (System.nanoTime() - started) / 1e6;
            banner.print();
        }
        // How long until the first job on the render threads runs: the warm-up after the start.
        long enabled = System.nanoTime();
        // Null when enable stopped or threw before the renderers were built.
        if (renderers != null) renderers.execute(Renders.Kind.WARM, () -> {
            Fonts.bundled();
            warmMillis = (System.nanoTime() - enabled) / 1e6;
        });
    }

    @Override
    public void onDisable() {
        // Cleared first, so nothing reaches the plugin through it while parts are being stopped.
        MCGUI.instance = null;
        tasks.forEach(Tasks.Handle::cancel);
        tasks.clear();
        if (playerTicks != null) playerTicks.stop();
        playerTicks = null;
        if (renderers != null) {
            try {
                // Waits up to five seconds; on interruption the thread's interrupt flag is set
                // again.
                renderers.close(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // the framework closes the open views as shutting down, before the screens let go of the rest
        if (framework != null) framework.disable();
        framework = null;
        if (screens != null) {
            screens.shutdown();
            HandlerList.unregisterAll(screens);
        }
        if (pages != null) pages.close();
        ScriptEngine.shutdown();
        if (updates != null) updates.stop();
    }

    /** Reads the config and every page again. */
    void reload() {
        // Must come before readSettings, or the old values would be read again.
        reloadConfig();
        readSettings();
        Placeholders.reset();
        pages.clear();
        for (String name : pages.names()) screens.reloaded(name);
    }

    /** The settings of this plugin's own; the framework reads its own at enable. */
    private void readSettings() {
        FileConfiguration c = getConfig();
        Chat.configure(c.getConfigurationSection("chat"));
        importUrl = c.getString("import-url", "");
        telemetry = c.getBoolean("telemetry", false);
        debug = c.getBoolean("debug", false);
        wallFullscreen = c.getBoolean("walls.fullscreen-on-right-click", true);
        wallScroll = c.getBoolean("walls.scroll", true);
        wallHeightPerRow = c.getDouble("walls.height-per-row", 128);
        // Each dimension is kept at least 1, e.g. a configured 0 columns becomes 1.
        viewSize = new int[] { Math.max(1, c.getInt("views.columns", 8)), Math.max(1, c.getInt("views.rows", 5)) };
        viewHeight = c.getDouble("views.height", 640);
        // Long, so the products below are computed in long arithmetic: 64 MB is 67,108,864 bytes.
        long mb = 1024L * 1024;
        int entries = c.getInt("caches.first-pictures", 64);
        long firstBytes = c.getInt("caches.first-pictures-megabytes", 64) * mb;
        long repaintBytes = c.getInt("caches.repaints-megabytes", 64) * mb;
        // Created only on the first call: a reload cannot change the first-picture limits, while
        // the repaint cache takes its new byte limit.
        if (firstPictures == null) firstPictures = new FirstPictures(entries, firstBytes);
        if (repaints == null) repaints = new SharedRepaints(repaintBytes);
        else repaints.limit(repaintBytes);
    }

    Framework framework() { return framework; }
    Screens screens() { return screens; }
    PageStore pages() { return pages; }
    Renders renderers() { return renderers; }
    FirstPictures firstPictures() { return firstPictures; }
    SharedRepaints repaints() { return repaints; }
    AnimFrames animFrames() { return animFrames; }
    double enableMillis() { return enableMillis; }
    double warmMillis() { return warmMillis; }
    boolean debug() { return debug; }
    String importUrl() { return importUrl; }
    boolean telemetry() { return telemetry; }
    Executor serverThread() { return framework.serverThread(); }
    /**
     * The page is not consulted; every caller gets the same array instance.
     */
    int[] viewSize(Page page) { return viewSize; }
    double viewHeight() { return viewHeight; }
    /**
     * Height scales linearly with rows, e.g. 3 rows at the default 128 gives 384.
     */
    double wallHeight(int rows) { return rows * wallHeightPerRow; }
    boolean wallFullscreen() { return wallFullscreen; }
    boolean wallScroll() { return wallScroll; }
}
