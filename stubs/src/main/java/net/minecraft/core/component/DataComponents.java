// Stand-in for Minecraft's server class net.minecraft.core.component.DataComponents; for running MC GUI off-server.
package net.minecraft.core.component;

import net.minecraft.world.level.saveddata.maps.MapId;

/** The item data kinds used here. */
public final class DataComponents {

    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");

    private DataComponents() {}
}
