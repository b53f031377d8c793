/*
 * Opens views through the framework with a Probe content and checks what each player's client
 * receives: packets caught on the connection's pipeline, the map pictures it holds and its action
 * bar, plus the clicks and close the Probe records. Every test gets the framework from the enabled
 * plugin, joins its own players, waits for their pack where needed and quits them at the end, so
 * the tests do not depend on each other's players. Server calls go through Host.sync, and
 * asynchronous results are polled with await.
 */
package ai.resourcepack.ui.framework.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.resourcepack.ui.Host;
import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.api.Click;
import ai.resourcepack.ui.framework.api.CloseReason;
import ai.resourcepack.ui.framework.api.UIFramework;
import ai.resourcepack.ui.framework.api.View;
import ai.resourcepack.ui.framework.api.ViewContent;
import ai.resourcepack.ui.framework.api.ViewOptions;
import ai.resourcepack.ui.framework.net.Nms;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.BundlePacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.junit.jupiter.api.Test;

/** Views opened through the whole framework, on the stand-in server. */
class ViewsTest {

    /** The first view map id, with the default map-id-base. */
    private static final int FIRST_MAP = 2_000_000_000;

    @Test
    void aViewSendsItsFramesCameraAndPicturesToItsPlayerOnly() throws Exception {
        UIFramework framework = framework();
        // Both players have the pack, so Bea is a control who could show a view but must receive
        // none of Ada's.
        CraftPlayer ada = withPack("Ada"), bea = withPack("Bea");
        try {
            // Capture starts before the view opens, so none of its packets are missed.
            List<Object> toAda = sent(ada), toBea = sent(bea);
            View view = open(framework, ada, new Probe(framework));
            await(view::shown);
            assertTrue(toAda.stream().anyMatch(ClientboundAddEntityPacket.class::isInstance), "frames");
            assertTrue(toAda.stream().anyMatch(ClientboundSetCameraPacket.class::isInstance), "camera");
            // The view's only map takes the first id, so Ada's client must hold a picture for it
            // and Bea's must not.
            assertNotNull(ada.getHandle().mapColors(FIRST_MAP));
            assertFalse(toBea.stream().anyMatch(p -> p instanceof ClientboundAddEntityPacket
                    || p instanceof ClientboundSetCameraPacket));
            assertNull(bea.getHandle().mapColors(FIRST_MAP));
            // the shaders notice is the framework's own bar, so the view's hidden HUD lets it by
            await(() -> ada.getHandle().actionBar().startsWith("This menu can't be shown while shaders are on"));
        } finally {
            quit(ada);
            quit(bea);
        }
    }

    @Test
    void aTurnMovesThePointerASwingClicksThereAndQuittingCloses() throws Exception {
        UIFramework framework = framework();
        CraftPlayer cal = withPack("Cal");
        Probe probe = new Probe(framework);
        View view = open(framework, cal, probe);
        await(view::shown);
        // The pointer position before turning, compared after the rotation below.
        int x = view.pointerX(), y = view.pointerY();
        // The view faces the player north (yaw -180): ten degrees to the right, level.
        cal.getHandle().clientSends("rotate", -170f, 0f);
        await(() -> view.pointerX() > x);
        assertEquals(y, view.pointerY());

        Host.sync(() -> {
            // The swing is raised as a server event, not sent by the client, and must land as a
            // left click at the current pointer.
            Host.server().callEvent(new PlayerAnimationEvent(cal, PlayerAnimationType.ARM_SWING));
            return null;
        });
        // Probe ignores pointer moves, so its record holds exactly this one click.
        assertEquals(List.of("LEFT " + view.pointerX() + "," + y), probe.heard);

        quit(cal);
        // Quitting closes the view with CLOSED, which the Probe records as its last entry.
        assertEquals("closed CLOSED", probe.heard.getLast());
        assertFalse(view.open());
    }

    @Test
    void aPlayerWhosePackIsStillLoadingIsRefused() throws Exception {
        UIFramework framework = framework();
        CraftPlayer dan = withPack("Dan");
        try {
            // Another pack taken over MC GUI's buries it, so the next open sends MC GUI's again.
            Host.sync(() -> {
                Host.server().callEvent(new PlayerResourcePackStatusEvent(dan, UUID.randomUUID(),
                        PlayerResourcePackStatusEvent.Status.ACCEPTED));
                return null;
            });
            // openView throws IllegalStateException on refusal; the message is caught inside the
            // sync call and returned so it can be compared.
            String refusal = Host.sync(() -> {
                try {
                    framework.openView(dan, new Probe(framework), ViewOptions.DEFAULT);
                    return null;
                } catch (IllegalStateException e) {
                    return e.getMessage();
                }
            });
            assertEquals(Views.STILL_LOADING, refusal);
            // A refused open must also leave no view recorded for the player.
            assertNull(Host.sync(() -> framework.viewOf(dan)));
        } finally {
            quit(dan);
        }
    }

    /** A content of one blank map that keeps the clicks and the close it hears. */
    private static final class Probe implements ViewContent {
        final List<String> heard = new CopyOnWriteArrayList<>();
        private final Canvas canvas;

        Probe(UIFramework framework) { canvas = framework.canvas(1, 1); }

        @Override public Canvas canvas() { return canvas; }
        /**
         * Pointer moves are not recorded, so heard holds only clicks and closes.
         */
        @Override public void pointer(View view, int x, int y) { }
        @Override public void click(View view, int x, int y, Click click) { heard.add(click + " " + x + "," + y); }
        @Override public void closed(View view, CloseReason reason) { heard.add("closed " + reason); }
    }

    private static UIFramework framework() throws Exception {
        Host.plugin();
        return UIFramework.get();
    }

    /**
     * Joins a player who accepts the pack and waits until the framework counts it as loaded.
     */
    private static CraftPlayer withPack(String name) throws Exception {
        CraftPlayer player = Host.join(name, false);
        await(() -> Host.sync(() -> UIFramework.get().hasPack(player)));
        return player;
    }

    private static View open(UIFramework framework, CraftPlayer player, ViewContent content) {
        return Host.sync(() -> framework.openView(player, content, ViewOptions.DEFAULT));
    }

    private static void quit(CraftPlayer player) {
        Host.sync(() -> {
            Host.server().quit(player);
            return null;
        });
    }

    /** Every packet written to the player's client from now on, bundles opened. */
    private static List<Object> sent(CraftPlayer player) throws Exception {
        List<Object> sent = new CopyOnWriteArrayList<>();
        // Added first, the handler sees each outbound write after every other outbound handler,
        // just before it reaches the channel.
        new Nms(Host.server()).channel(player).pipeline().addFirst("test_sent", new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // A bundle is recorded as its sub-packets, so instance checks find packets sent
                // inside bundles.
                if (msg instanceof BundlePacket bundle) bundle.subPackets().forEach(sent::add);
                else sent.add(msg);
                // Passes the write on, so the client still receives everything that was recorded.
                ctx.write(msg, promise);
            }
        });
        return sent;
    }

    /**
     * Polls every 20 ms for up to 20 seconds, then fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < until, "timed out");
            Thread.sleep(20);
        }
    }
}
