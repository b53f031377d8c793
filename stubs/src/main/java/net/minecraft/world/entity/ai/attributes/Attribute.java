// Stand-in for Minecraft's server class net.minecraft.world.entity.ai.attributes.Attribute; for running MC GUI off-server.
package net.minecraft.world.entity.ai.attributes;

/** A kind of attribute, with its default value. */
public record Attribute(String descriptionId, double defaultValue) {
}
