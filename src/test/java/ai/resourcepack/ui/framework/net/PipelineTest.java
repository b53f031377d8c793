/*
 * Joins Alex on a new CraftServer and installs each of Pipeline's handlers on his Netty channel.
 * It then checks that they sit, in the order they were installed, before packet_handler, and that
 * close takes them all out again.
 */
package ai.resourcepack.ui.framework.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PipelineTest {

    @Test
    void installsItsHandlersBeforeThePacketHandlerAndTakesThemOutAgain() throws Exception {
        CraftServer server = new CraftServer();
        try {
            Names.init("1.21.11");
            Nms nms = new Nms(server);
            // The join runs on the server thread, because supplyAsync is given the server as its
            // executor.
            Player player = CompletableFuture.supplyAsync(() -> server.join("Alex", false), server.getServer()).join();
            Channel channel = nms.channel(player);
            Pipeline pipeline = new Pipeline(nms, server.getLogger());
            pipeline.conceal(player, true);
            pipeline.frames(player);
            pipeline.useEntities(player, id -> { });
            pipeline.packPushes(player, push -> { });
            pipeline.trackHud(player);
            CountDownLatch caughtUp = new CountDownLatch(1);
            // The callback counts the latch down once the client's pong arrives, and the test
            // waits up to 5 seconds for it.
            pipeline.afterClientCaughtUp(player, caughtUp::countDown);
            assertTrue(caughtUp.await(5, SECONDS), "the client's pong was heard");
            assertEquals(List.of("uiengine_conceal", "uiengine_frames", "uiengine_uses", "uiengine_pack_pushes",
                    "uiengine_hud", "uiengine_pong", "packet_handler"), names(channel));

            // Closing for the list of players must take out every handler it added and leave
            // packet_handler alone.
            pipeline.close(List.of(player));
            assertEquals(List.of("packet_handler"), names(channel));
        } finally {
            server.shutdown();
        }
    }

    /** The pipeline's handler names, read on the channel's loop after what was queued there. */
    private static List<String> names(Channel channel) throws Exception {
        // List.copyOf takes a snapshot of the names in pipeline order while running on the loop.
        return channel.eventLoop().submit(() -> List.copyOf(channel.pipeline().toMap().keySet())).get();
    }
}
