// Stand-in for Minecraft's server class net.minecraft.network.syncher.EntityDataAccessor; for running MC GUI off-server.
package net.minecraft.network.syncher;

/** A key of an entity's synced data, by its index. */
public record EntityDataAccessor<T>(int id) {
}
