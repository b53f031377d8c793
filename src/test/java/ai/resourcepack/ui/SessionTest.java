/*
 * Tests Session directly. Each test writes small pages into the plugin's pages folder, builds a
 * new Session on a canvas two maps wide, opens a page on the server thread and polls until it
 * shows. Clicks at canvas coordinates are then checked against the page that follows, the
 * PageClickEvents fired or the console output captured by Host.printed. Each session is disposed
 * in finally, so its canvas does not outlive the test.
 */
package ai.resourcepack.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.event.PageClickEvent;
import ai.resourcepack.ui.framework.api.UIFramework;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** Sessions on a two-map canvas of the enabled plugin, laid out at one CSS pixel a canvas pixel. */
class SessionTest {

    @Test
    void drawsAPageFollowsALinkAndGoesBack() throws Exception {
        // With margin 0 the block link starts at the top-left corner and is 128 pixels tall, so a
        // click at (10, 10) lands on it.
        Files.writeString(Host.pages().resolve("session-red.html"), "<body style='margin:0;background:#ff0000'>"
                + "<a href='session-blue.html' style='display:block;height:128px'>Blue</a></body>");
        Files.writeString(Host.pages().resolve("session-blue.html"), "<body style='background:#0000ff'></body>");
        Session s = session();
        try {
            assertTrue(Host.sync(() -> s.open("session-red", null, false)));
            // Opening only starts the drawing, so the test waits until the session shows the page
            // and its canvas is mostly red.
            await(() -> s.showing() && red(s));
            Host.sync(() -> {
                // The click is made with no player; following a link only needs the position.
                s.click(10, 10, null);
                return null;
            });
            // The name changes before the new picture appears, so both the name and the colour are
            // polled.
            await(() -> "session-blue".equals(s.pageName()) && !red(s));
            // goBack reports true and switches the page name at once, while the red picture is
            // redrawn later; with nothing left to go back to, a second goBack returns false.
            assertTrue(Host.sync(s::goBack));
            assertEquals("session-red", s.pageName());
            await(() -> red(s));
            assertFalse(Host.sync(s::goBack));
        } finally {
            s.dispose();
        }
    }

    @Test
    void aClickFiresItsEventWithTheFormValuesAndACancelledOneRunsNothing() throws Exception {
        // One form whose hidden field names the wall hall, with its button covering x from 0 to
        // 80.
        Files.writeString(Host.pages().resolve("session-event.html"), page("hall"));
        CraftPlayer sam = Host.join("Sam", false);
        List<PageClickEvent> heard = new ArrayList<>();
        // Held in an array so the listener, which is fixed once registered, can be switched to
        // cancelling between clicks.
        boolean[] cancel = {false};
        Listener listener = new Listener() {
            @EventHandler
            public void on(PageClickEvent e) {
                heard.add(e);
                e.setCancelled(cancel[0]);
            }
        };
        Session s = session();
        try {
            Host.sync(() -> {
                // The listener is registered under the plugin and taken out again in finally
                // through HandlerList, so it hears nothing in later tests.
                Host.server().registerEvents(listener, Host.plugin());
                return s.open("session-event", null, false);
            });
            await(s::showing);
            // No wall is called hall, so this reply proves that mcgui remove ran with {form.wall}
            // filled in.
            assertTrue(clicked(s, 10, sam).contains("No screen called hall"));
            // The event name comes from the button's data-event, and the values come from the
            // form's fields.
            assertEquals("go", heard.get(0).getEvent());
            assertEquals(Map.of("wall", "hall"), heard.get(0).getValues());
            cancel[0] = true;
            // The cancelled click is still heard, which makes the count 2, but its command prints
            // nothing.
            assertFalse(clicked(s, 10, sam).contains("No screen called"));
            assertEquals(2, heard.size());
        } finally {
            HandlerList.unregisterAll(listener);
            s.dispose();
            Host.sync(() -> {
                Host.server().quit(sam);
                return null;
            });
        }
    }

    @Test
    void aConsoleFormRunsWithItsValuesAndRefusesOnesThatCouldSplitTheCommand() throws Exception {
        // Three forms, with buttons at x 0, 90 and 180; the clicks at 10, 100 and 190 each land in
        // one of them.
        Files.writeString(Host.pages().resolve("session-console.html"), page("hall", "a b", "x;y"));
        Session s = session();
        try {
            Host.sync(() -> s.open("session-console", null, false));
            await(s::showing);
            // Only hall runs: the values with a space and with a semicolon must produce no reply
            // from the command.
            assertTrue(clicked(s, 10, null).contains("No screen called hall"));
            assertFalse(clicked(s, 100, null).contains("No screen called"));
            assertFalse(clicked(s, 190, null).contains("No screen called"));
        } finally {
            s.dispose();
        }
    }

    /** A form for each wall, removing the wall its hidden field names, with its button 90 pixels right of the last. */
    private static String page(String... walls) {
        StringBuilder out = new StringBuilder("<body style='margin:0'>");
        // Button i spans x from 90i to 90i + 80; for i = 2 that is 180 to 260, which holds the
        // click at 190.
        for (int i = 0; i < walls.length; i++) {
            out.append("<form data-console='mcgui remove {form.wall}'><input type='hidden' name='wall' value='")
                    .append(walls[i]).append("'><button data-event='go' style='position:absolute;top:0;left:")
                    .append(90 * i).append("px;width:80px;height:60px'>Go</button></form>");
        }
        return out.append("</body>").toString();
    }

    private static Session session() throws Exception {
        MCGUIPlugin plugin = Host.plugin();
        // Every test builds a new session on a new canvas, two maps wide and one high.
        return new Session(plugin, plugin.renderers(), UIFramework.get().canvas(2, 1), null, 128);
    }

    /** Clicks at this x, 10 down, on the server thread, and returns what was printed meanwhile. */
    private static String clicked(Session s, int x, Player player) {
        return Host.printed(() -> {
            // y is fixed at 10, inside the 60 pixel tall buttons and inside the 128 pixel link.
            s.click(x, 10, player);
            return null;
        });
    }

    /** Whether the canvas shows mostly red. */
    private static boolean red(Session s) {
        // A one-pixel thumbnail gives a single colour for the whole canvas.
        int rgb = s.canvas.thumbnail(1, 1)[0];
        // The test needs red above 150 and blue below 100: #ff0000 gives 255 and 0 and passes,
        // while #0000ff gives 0 and 255 and fails.
        return (rgb >> 16 & 0xFF) > 150 && (rgb & 0xFF) < 100;
    }

    /**
     * This is the same polling loop as in the plugin test, but it checks every 20 ms.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < until, "timed out");
            Thread.sleep(20);
        }
    }
}
