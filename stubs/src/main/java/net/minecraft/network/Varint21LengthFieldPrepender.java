// Stand-in for Minecraft's server class net.minecraft.network.Varint21LengthFieldPrepender; for running MC GUI off-server.
package net.minecraft.network;

/**
 * The handler that frames packet bytes with their length. The stand-in's connections carry
 * packets as objects, so none is ever put in a pipeline.
 */
public class Varint21LengthFieldPrepender {
}
