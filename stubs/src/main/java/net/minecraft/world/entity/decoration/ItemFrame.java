// Stand-in for Minecraft's server class net.minecraft.world.entity.decoration.ItemFrame; for running MC GUI off-server.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.item.ItemStack;

/** An item frame; only its data key is used here. */
public final class ItemFrame {

    protected static final EntityDataAccessor<ItemStack> DATA_ITEM = new EntityDataAccessor<>(8);

    private ItemFrame() {}
}
