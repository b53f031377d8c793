// Stand-in for Minecraft's server class net.minecraft.network.ProtocolInfo; for running MC GUI off-server.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.BundlerInfo;
import net.minecraft.network.protocol.Packet;

/** A protocol phase and how its packets are written. */
public interface ProtocolInfo {

    ConnectionProtocol id();

    StreamCodec<ByteBuf, Packet> codec();

    BundlerInfo bundlerInfo();
}
