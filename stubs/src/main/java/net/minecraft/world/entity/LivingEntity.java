// Stand-in for Minecraft's server class net.minecraft.world.entity.LivingEntity; for running MC GUI off-server.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeMap;

/** An entity that lives, with its attributes. */
public abstract class LivingEntity extends Entity {

    private final AttributeMap attributes;

    protected LivingEntity(AttributeMap attributes) {
        this.attributes = attributes;
    }

    public AttributeMap getAttributes() {
        return attributes;
    }
}
