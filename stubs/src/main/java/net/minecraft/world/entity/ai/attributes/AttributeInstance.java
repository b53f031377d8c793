// Stand-in for Minecraft's server class net.minecraft.world.entity.ai.attributes.AttributeInstance; for running MC GUI off-server.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** One attribute of an entity, with its base value. */
public record AttributeInstance(Holder<Attribute> attribute, double baseValue) {
}
