// Stand-in for Minecraft's server class net.minecraft.network.codec.StreamCodec; for running MC GUI off-server.
package net.minecraft.network.codec;

/** Both ways of a value through a buffer. */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
}
