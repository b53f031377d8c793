// Stand-in for Minecraft's server class net.minecraft.network.protocol.BundlerInfo; for running MC GUI off-server.
package net.minecraft.network.protocol;

import java.util.function.Consumer;

/** How a protocol splits a bundle into its delimiters and members. */
public interface BundlerInfo {

    void unbundlePacket(Packet packet, Consumer<Packet> consumer);
}
