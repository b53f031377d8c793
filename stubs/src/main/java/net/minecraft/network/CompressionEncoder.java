// Stand-in for Minecraft's server class net.minecraft.network.CompressionEncoder; for running MC GUI off-server.
package net.minecraft.network;

/**
 * The handler that compresses packets from a threshold on. The stand-in's connections carry
 * packets as objects, so none is ever put in a pipeline.
 */
public class CompressionEncoder {

    private final int threshold;

    public CompressionEncoder(int threshold) {
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }
}
