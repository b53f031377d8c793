// Stand-in for Minecraft's server class net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A resource pack the client is asked to load. */
public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required,
        Optional<Component> prompt) implements Packet {
}
