// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** Every slot of a container, and the item on the cursor. */
public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items,
        ItemStack carriedItem) implements Packet {
}
