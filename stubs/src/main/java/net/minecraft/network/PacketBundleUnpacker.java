// Stand-in for Minecraft's server class net.minecraft.network.PacketBundleUnpacker; for running MC GUI off-server.
package net.minecraft.network;

/**
 * The handler that writes a bundle as its delimiters and members. The stand-in's connections carry
 * bundles as objects, so none is ever put in a pipeline.
 */
public class PacketBundleUnpacker {
}
