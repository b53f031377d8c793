// Stand-in for Minecraft's server class net.minecraft.network.protocol.common.ServerboundResourcePackPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.common;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** The client telling how a resource pack it was offered fared. */
public record ServerboundResourcePackPacket(UUID id, Action action) implements Packet {

    /** The answers the stand-in's client gives; the server reports each as the Bukkit status of the same name. */
    public enum Action {
        /**
         * Minecraft's enum also has failure and discard answers.
         */
        SUCCESSFULLY_LOADED,
        DECLINED,
        ACCEPTED,
        DOWNLOADED
    }
}
