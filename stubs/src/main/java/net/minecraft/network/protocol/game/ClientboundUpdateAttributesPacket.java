// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Attribute values of an entity. */
public class ClientboundUpdateAttributesPacket implements Packet {

    private final int entityId;
    private final List<AttributeSnapshot> attributes;

    public ClientboundUpdateAttributesPacket(int entityId, List<AttributeSnapshot> attributes) {
        this.entityId = entityId;
        this.attributes = attributes;
    }

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> attributes) {
        // Every snapshot gets an empty modifier list here; Minecraft's packet copies each
        // instance's modifiers.
        this(entityId, attributes.stream()
                .map(a -> new AttributeSnapshot(a.attribute(), a.baseValue(), List.of())).toList());
    }

    public int getEntityId() {
        return entityId;
    }

    public List<AttributeSnapshot> getValues() {
        return attributes;
    }

    /** One attribute's value and modifiers. */
    public record AttributeSnapshot(Holder<Attribute> attribute, double base, Collection<?> modifiers) {
    }
}
