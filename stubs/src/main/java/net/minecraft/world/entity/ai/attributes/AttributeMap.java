// Stand-in for Minecraft's server class net.minecraft.world.entity.ai.attributes.AttributeMap; for running MC GUI off-server.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes an entity has. */
public class AttributeMap {

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    /**
     * Filled from the given instances, unlike Minecraft's AttributeMap, which builds them from an
     * AttributeSupplier.
     */
    public AttributeMap(AttributeInstance... instances) {
        for (AttributeInstance a : instances) attributes.put(a.attribute(), a);
    }

    /** The entity's instance of the attribute, or null when it has none. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }
}
