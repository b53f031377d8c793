// Stand-in for Minecraft's server class net.minecraft.network.codec.StreamEncoder; for running MC GUI off-server.
package net.minecraft.network.codec;

/** Writes a value into a buffer. */
public interface StreamEncoder<O, T> {

    void encode(O buffer, T value);
}
