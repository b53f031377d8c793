// Stand-in for Minecraft's server class net.minecraft.network.PacketEncoder; for running MC GUI off-server.
package net.minecraft.network;

/**
 * The handler that turns packets into bytes. The stand-in's connections carry packets as objects,
 * so none is ever put in a pipeline.
 */
public class PacketEncoder {

    private final ProtocolInfo protocolInfo;

    public PacketEncoder(ProtocolInfo protocolInfo) {
        this.protocolInfo = protocolInfo;
    }
}
