// Stand-in for Minecraft's server class net.minecraft.world.entity.player.Input; for running MC GUI off-server.
package net.minecraft.world.entity.player;

/** The movement keys a player's client holds down. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sprint) {
}
