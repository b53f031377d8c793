// Stand-in for Minecraft's server class net.minecraft.world.item.Items; for running MC GUI off-server.
package net.minecraft.world.item;

/** The items used here. */
public final class Items {

    public static final Item FILLED_MAP = new Item("filled_map");

    private Items() {}
}
