// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's player holding another hotbar slot. */
public class ServerboundSetCarriedItemPacket implements Packet {

    private final int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }
}
