// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundMapItemDataPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Changes to one map: its decorations, and a rectangle of its picture. */
public record ClientboundMapItemDataPacket(MapId mapId, byte scale, boolean locked, Optional<?> decorations,
        Optional<MapItemSavedData.MapPatch> colorPatch) implements Packet {
}
