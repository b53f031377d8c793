// Stand-in for Minecraft's server class net.minecraft.world.item.ItemStack; for running MC GUI off-server.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.ItemLike;

/** An item with its data. */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(null);

    private final ItemLike item;
    private final Map<DataComponentType<?>, Object> components = new ConcurrentHashMap<>();

    public ItemStack(ItemLike item) {
        this.item = item;
    }

    /** Sets a piece of data, giving back what it replaced. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }
}
