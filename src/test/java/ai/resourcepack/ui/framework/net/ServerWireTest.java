/*
 * Checks that map pixels drawn on a Canvas reach a joined player's client through MapSender,
 * ServerWire and Pipeline. The player joins on the server's own executor and is assigned a
 * one-by-one map wall. The test then draws a full 128 by 128 tile and, after a pass, a smaller
 * rectangle. After each pass it polls the player's client-side colours for map 5000 until they
 * equal the canvas's plain-encoded tile.
 */
package ai.resourcepack.ui.framework.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import ai.resourcepack.ui.framework.api.Canvas;
import ai.resourcepack.ui.framework.render.Palette;
import ai.resourcepack.ui.framework.world.MapWall;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

class ServerWireTest {

    @Test
    void mapPatchesSentThroughTheWireReachThePlayersClient() throws Exception {
        CraftServer server = new CraftServer();
        try {
            Names.init("1.21.11");
            Nms nms = new Nms(server);
            // join() blocks until the server's executor has created the player, so the player
            // exists before any map is assigned to it.
            CraftPlayer player = CompletableFuture.supplyAsync(() -> server.join("Alex", false), server.getServer())
                    .join();
            Canvas canvas = new Canvas(new Palette(nms::mapColor), 1, 1);
            MapWall wall = new MapWall(null, 0, 64, 0, BlockFace.SOUTH, 1, 1, 5000);
            MapSender sender = new MapSender(new ServerWire(nms, new Pipeline(nms, server.getLogger()), null),
                    1 << 20, server.getLogger());
            sender.update(List.of(new MapSender.Assignment(player, wall, canvas, Canvas.Encoding.PLAIN)));

            int[] rgb = new int[128 * 128];
            Arrays.fill(rgb, 0xFF2050C0);
            canvas.draw(rgb, 128, 128, 0, 0);
            sender.pass();                                  // the whole tile
            awaitClientHolds(player, canvas);
            Arrays.fill(rgb, 0xFFE0C020);
            // The 20 by 10 rectangle at 30, 40 overwrites part of the first fill, so the client
            // matches again only if that patch lands at the right offset inside the tile.
            canvas.draw(rgb, 20, 10, 30, 40);
            sender.pass();                                  // only the changed rectangle
            awaitClientHolds(player, canvas);
        } finally {
            server.shutdown();
        }
    }

    /**
     * Polls up to 500 times, 10 ms apart, which is about five seconds, because the client's copy
     * may lag the pass; the last assert then reports the difference.
     */
    private static void awaitClientHolds(CraftPlayer player, Canvas canvas) throws InterruptedException {
        byte[] sent = canvas.snapshot().tile(0, Canvas.Encoding.PLAIN);
        for (int i = 0; i < 500 && !Arrays.equals(sent, player.getHandle().mapColors(5000)); i++) Thread.sleep(10);
        assertArrayEquals(sent, player.getHandle().mapColors(5000));
    }
}
