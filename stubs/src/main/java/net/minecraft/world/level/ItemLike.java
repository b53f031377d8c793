// Stand-in for Minecraft's server class net.minecraft.world.level.ItemLike; for running MC GUI off-server.
package net.minecraft.world.level;

/** Anything an item stack can be made of. */
public interface ItemLike {
}
