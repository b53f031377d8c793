// Stand-in for Minecraft's server class net.minecraft.core.component.DataComponentType; for running MC GUI off-server.
package net.minecraft.core.component;

/** A kind of data an item stack can carry, by its id. */
public record DataComponentType<T>(String id) {
}
