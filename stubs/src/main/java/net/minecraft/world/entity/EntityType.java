// Stand-in for Minecraft's server class net.minecraft.world.entity.EntityType; for running MC GUI off-server.
package net.minecraft.world.entity;

/** A kind of entity, by its id. */
public record EntityType(String id) {

    public static final EntityType GLOW_ITEM_FRAME = new EntityType("glow_item_frame");
}
