// Stand-in for Minecraft's server class net.minecraft.world.item.Item; for running MC GUI off-server.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

/** A kind of item, by its id. */
public record Item(String id) implements ItemLike {
}
