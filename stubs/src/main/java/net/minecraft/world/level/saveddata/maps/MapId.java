// Stand-in for Minecraft's server class net.minecraft.world.level.saveddata.maps.MapId; for running MC GUI off-server.
package net.minecraft.world.level.saveddata.maps;

/** The number of a map. */
public record MapId(int id) {
}
