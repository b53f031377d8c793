// Stand-in for Minecraft's server class net.minecraft.world.entity.ai.attributes.Attributes; for running MC GUI off-server.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The attributes used here. */
public final class Attributes {

    /**
     * Unregistered and unranged here, unlike Minecraft's, which is registered and limited to 0 to
     * 1024.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED =
            new Holder.Direct<>(new Attribute("attribute.name.movement_speed", 0.7));

    private Attributes() {}
}
