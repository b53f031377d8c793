package ai.resourcepack.ui.framework.net;

import ai.resourcepack.ui.framework.world.MapWall;

import io.netty.channel.Channel;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * The server side of the wire. Builds map packets through {@link Nms}, optionally
 * through the per-player {@link SharedCompression}, and writes them; frames come from
 * the {@link Pipeline}.
 */
public final class ServerWire implements Wire, AutoCloseable {

    private final Nms nms;
    private final Pipeline pipeline;
    /** Null when shared compression is off in the config. */
    private final SharedCompression shared;

    public ServerWire(Nms nms, Pipeline pipeline, SharedCompression shared) {
        this.nms = nms;
        this.pipeline = pipeline;
        this.shared = shared;
    }

    /** The packet factory {@link SharedCompression} builds its packets with. */
    public static SharedCompression.Packets packets(Nms nms) {
        return new SharedCompression.Packets() {
            @Override
            public Object patch(int mapId, int x, int y, int w, int h, byte[] colors) {
                return nms.mapPatch(mapId, x, y, w, h, colors);
            }

            @Override
            public Object bundle(List<?> members) {
                return nms.bundle(members);
            }
        };
    }

    /** A plain map patch packet. */
    @Override
    public Object patch(int mapId, int x, int y, int w, int h, byte[] colors) {
        return nms.mapPatch(mapId, x, y, w, h, colors);
    }

    /**
     * Uses the shared compression when it can produce a packet for this player's
     * connection, otherwise the default patch.
     */
    @Override
    public Object patch(Player player, int mapId, int x, int y, int w, int h, byte[] tile,
                        boolean compress) {
        if (shared != null) {
            Channel c = nms.channel(player);
            // A player with no channel gets the default patch, not a null packet.
            Object packed = c == null ? null
                    : shared.patch(c, mapId, x, y, w, h, tile, compress);
            // A null result from the shared compression means it could not pack this patch.
            if (packed != null) return packed;
        }
        return Wire.super.patch(player, mapId, x, y, w, h, tile, compress);
    }

    /**
     * Packs the patches through the shared compression when it is on and the player is
     * connected; any patch it leaves empty gets the default form.
     */
    @Override
    public List<Object> patches(Player player, List<MapPatch> patches) {
        if (shared == null) return Wire.super.patches(player, patches);
        Channel c = nms.channel(player);
        // Without a connection, every patch takes the default form.
        if (c == null) return Wire.super.patches(player, patches);
        List<Object> out = shared.patches(c, patches);
        // Entries are matched to patches by index, so the shared result must be the same length
        // and in the same order as the input.
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) != null) continue;
            // the shared compression could not pack this one
            MapPatch p = patches.get(i);
            // The patch's own shared flag is passed as the compress argument.
            out.set(i, Wire.super.patch(player, p.mapId(), p.x(), p.y(), p.w(), p.h(),
                    p.tile(), p.shared()));
        }
        return out;
    }

    @Override
    public long wireBytes(Object packet) {
        // Only pre-compressed streams know their frame size; -1 marks every other packet as
        // unknown.
        return packet instanceof SharedCompression.Compressed stream ? stream.frame.length : -1;
    }

    /** Describes the compression on the player's connection, one line. */
    public String compression(Player player) {
        Channel c = nms.channel(player);
        if (c == null) return "unknown (no connection)";
        if (shared != null) return shared.describe(c);
        // Checks for the handler named "compress" in the Netty pipeline.
        return (c.pipeline().get("compress") == null ? "not compressed" : "compressed")
                + ", shared compression off in config.yml";
    }

    @Override public Object repoint(MapWall wall, int tile, int mapId) {
        int entity = wall.entityId(tile);
        // A negative entity id means the tile has no frame, and null means no packet is sent.
        return entity < 0 ? null : nms.frameShows(entity, mapId);
    }

    @Override public Frames frames(Player player) {
        return pipeline.frames(player);
    }

    /** Writes the packets to the player, bundled into one when asked. */
    @Override
    public boolean write(Player player, List<Object> packets, boolean bundle,
                         Consumer<Boolean> done) {
        // Pre-compressed packets go through the shared writer.
        if (shared != null && SharedCompression.any(packets)) {
            // If any packet is pre-compressed, the whole batch goes through the shared writer,
            // which is handed the bundle flag.
            return nms.writeNow(player, c -> shared.write(c, packets, bundle), done);
        }
        // Bundling wraps every packet into a single bundle packet.
        return nms.writeNow(player, bundle ? List.of(nms.bundle(packets)) : packets, done);
    }

    @Override public void close() { if (shared != null) shared.close(); }
}
