// Stand-in for Minecraft's server class net.minecraft.world.InteractionHand; for running MC GUI off-server.
package net.minecraft.world;

/** The hand a player uses. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
