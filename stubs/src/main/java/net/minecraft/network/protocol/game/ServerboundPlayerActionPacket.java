// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ServerboundPlayerActionPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's player acting on what they hold: dropping it, or swapping their hands. */
public class ServerboundPlayerActionPacket implements Packet {

    /** What the player does. */
    public enum Action {
        /**
         * Minecraft's enum also has block-breaking and release-use actions.
         */
        DROP_ALL_ITEMS,
        DROP_ITEM,
        SWAP_ITEM_WITH_OFFHAND
    }

    private final Action action;

    public ServerboundPlayerActionPacket(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
