/*
 * Drives the plugin end to end as an admin would, mostly through console commands whose printed
 * replies are checked, with Host.sync wrapping every direct call on the server, plugin or player.
 * The tests share one plugin, one pages folder and one config, so @Order fixes their sequence:
 * pages written early stay for later tests, and the disabling test runs last. Work that finishes
 * asynchronously is polled with await instead of asserted at once. Every test that joins players,
 * places walls or changes the config undoes it in a finally block so the next test starts from the
 * same state.
 */
package ai.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.event.PageCloseEvent;
import ai.resourcepack.ui.event.PageOpenEvent;
import ai.resourcepack.ui.framework.api.CloseReason;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** MC GUI enabled on the stand-in server, driven by its console as an admin would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MCGUIPluginTest {

    /**
     * The menu page reused by several tests; its link points at shop.html, the page the first test
     * adds.
     */
    private static final String PAGE = "<html><body style='background:#2040a0'><h1>Menu</h1>"
            + "<a href='shop.html'>Shop</a></body></html>";

    @Test
    @Order(1)
    void listsThePagesInItsFolderAndPicksUpNewOnesOnReload() throws Exception {
        // The list is only checked by substring, so a file named menu.html shows up as "menu" in
        // the reply.
        Files.writeString(Host.pages().resolve("menu.html"), PAGE);
        assertTrue(Host.console("mcgui list").contains("menu"));

        // shop.html is written after the first listing; the reload that follows is what the next
        // listing relies on to include it.
        Files.writeString(Host.pages().resolve("shop.html"), "<p>Shop</p>");
        assertTrue(Host.console("mcgui reload").contains("Reloaded the config and every page."));
        assertTrue(Host.console("mcgui list").contains("shop"));
    }

    @Test
    @Order(2)
    void aPlacedWallSendsItsPicturesToAPlayerWithoutThePack(@TempDir Path maps) throws Exception {
        Files.writeString(Host.pages().resolve("menu.html"), PAGE);
        // The true flag joins Steve as a player without the pack, as the third test shows by
        // refusing him a page.
        CraftPlayer steve = Host.join("Steve", true);
        try {
            assertTrue(Host.console("mcgui place menu 2 2 lobby 0 65 0 south").contains("Placed"));
            await(() -> {
                // writeMaps writes one png per map picture the client holds, so the poll ends once
                // at least four pictures have arrived.
                steve.getHandle().writeMaps(maps);
                return maps.toFile().list().length >= 4;
            });
        } finally {
            // Runs even on a timeout, so the wall and Steve never leak into the later tests.
            Host.console("mcgui remove lobby");
            Host.sync(() -> { Host.server().quit(steve); return null; });
        }
    }

    @Test
    @Order(3)
    void opensAPageFullscreenForAPlayerWithThePackOnlyAndClosesItAtShutdown(@TempDir Path data) throws Exception {
        Files.writeString(Host.pages().resolve("menu.html"), PAGE);
        MCGUIPlugin plugin = Host.plugin();
        // A second plugin built from the Listening class, its description given inline and its
        // data folder a temporary directory.
        Listening other = JavaPluginLoader.loadPlugin(Host.server(), Listening.class, new PluginDescriptionFile(
                new StringReader("{name: Listening, version: 1, main: " + Listening.class.getName() + "}")),
                data.toFile());
        Host.sync(() -> {
            Host.server().enablePlugin(other);
            Host.server().registerEvents(other, other);
            return null;
        });
        CraftPlayer alex = Host.join("Alex", false);
        CraftPlayer steve = Host.join("Steve", true);
        try {
            // Alex joined without the flag, so the test waits until his pack counts as loaded;
            // opening earlier would be refused.
            await(() -> Host.sync(() -> plugin.framework().hasPack(alex)));
            Host.console("mcgui open menu Alex");
            // The console open takes effect later, so the page is polled until it reads "menu",
            // and after closing until it is null.
            await(() -> "menu".equals(Host.sync(() -> MCGUI.page(alex))));
            Host.console("mcgui close Alex");
            await(() -> Host.sync(() -> MCGUI.page(alex)) == null);

            // the page is loaded now: a player without the pack is told on the action bar, and nothing opens
            other.heard.clear();
            assertFalse(Host.sync(() -> MCGUI.open(steve, "menu")));
            await(() -> steve.getHandle().actionBar().startsWith("You have not loaded the resource pack"));
            // A refused open must fire no page event, so the listener stays empty after being
            // cleared.
            assertTrue(other.heard.isEmpty(), other.heard::toString);

            assertTrue(Host.sync(() -> MCGUI.open(alex, "menu")));
            Host.sync(() -> { Host.server().disablePlugin(plugin); return null; });
            // Disabling the plugin with Alex's page open must make its last event a close with
            // SHUTDOWN; if the last event were an open, the cast would fail.
            assertEquals(CloseReason.SHUTDOWN,
                    ((PageCloseEvent) other.heard.get(other.heard.size() - 1)).getReason());
        } finally {
            Host.sync(() -> { Host.server().quit(alex); Host.server().quit(steve); return null; });
        }
    }

    /** Another plugin, listening to the page events. */
    public static final class Listening extends JavaPlugin implements Listener {

        /**
         * Handlers add events while the test thread reads the list, hence a concurrent list.
         */
        final List<Event> heard = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(PageOpenEvent e) { heard.add(e); }

        @EventHandler
        public void on(PageCloseEvent e) { heard.add(e); }
    }

    @Test
    @Order(4)
    void importsPagesFromTheImportSiteAndRefusesAMalformedCode() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress for the
        // config.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/i/", exchange -> {
            byte[] body = "{\"entry\":\"imported.html\",\"files\":[{\"name\":\"imported.html\",\"content\":\"<p>Imported</p>\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            // Only a path ending in /abcdefgh answers 200; any other code gets 404 with the same
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/abcdefgh") ? 200 : 404,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        File config = new File(Host.plugin().getDataFolder(), "config.yml");
        String before = Files.readString(config.toPath());
        try {
            // The import URL is appended to the saved config and picked up by the reload; the
            // finally block restores the original text and reloads again.
            Files.writeString(config.toPath(), before + "\nimport-url: http://127.0.0.1:"
                    + site.getAddress().getPort() + "/i/\n");
            Host.console("mcgui reload");
            assertTrue(Host.console("mcgui import nope!").contains("pages.example code"));
            Host.console("mcgui import abcdefgh");
            // The import finishes asynchronously, so the test waits for the file before reading
            // it.
            await(() -> Files.exists(Host.pages().resolve("imported.html")));
            assertEquals("<p>Imported</p>", Files.readString(Host.pages().resolve("imported.html")));
        } finally {
            Files.writeString(config.toPath(), before);
            Host.console("mcgui reload");
            site.stop(0);
        }
    }

    @Test
    @Order(5)
    void printsItsStatsAsOneJsonObject() throws Exception {
        Host.plugin();
        String printed = Host.console("mcgui stats json");
        // Only lines starting with "{" count, so any other console output is ignored and exactly
        // one JSON line must remain.
        List<String> objects = printed.lines().filter(l -> l.startsWith("{")).toList();
        assertEquals(1, objects.size(), printed);
        assertTrue(JsonParser.parseString(objects.get(0)).isJsonObject(), printed);
    }

    @Test
    @Order(6)
    void disablesCleanly() throws Exception {
        MCGUIPlugin plugin = Host.plugin();
        // The list output is captured while the plugin is still enabled and later checked for
        // SEVERE lines.
        String printed = Host.console("mcgui list");
        Host.sync(() -> { Host.server().disablePlugin(plugin); return null; });
        assertFalse(plugin.isEnabled());
        // Disabling must also clear the plugin's static instance.
        assertNull(MCGUI.instance);
        assertFalse(printed.contains("SEVERE"));
    }

    /**
     * Polls every 50 ms for up to 20 seconds and fails the test with "timed out" once that passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < until, "timed out");
            Thread.sleep(50);
        }
    }
}
