// Stand-in for Minecraft's server class net.minecraft.world.level.saveddata.maps.MapItemSavedData; for running MC GUI off-server.
package net.minecraft.world.level.saveddata.maps;

/** A map's saved picture; only its patch type is used here. */
public final class MapItemSavedData {

    private MapItemSavedData() {}

    /** A {@code width}-by-{@code height} rectangle of colour ids, row by row, placed at a point of the map. */
    public record MapPatch(int startX, int startY, int width, int height, byte[] mapColors) {
    }
}
