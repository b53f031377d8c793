// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** One slot of the player's own inventory. */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet {
}
