// Stand-in for Minecraft's server class net.minecraft.network.codec.StreamDecoder; for running MC GUI off-server.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
public interface StreamDecoder<I, T> {

    T decode(I buffer);
}
