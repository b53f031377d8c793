// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/** Values of an entity's data. */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems)
        implements Packet {
}
