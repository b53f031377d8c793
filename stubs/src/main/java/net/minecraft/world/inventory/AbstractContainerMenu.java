// Stand-in for Minecraft's server class net.minecraft.world.inventory.AbstractContainerMenu; for running MC GUI off-server.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A container open on a player's screen, with its slots. */
public class AbstractContainerMenu {

    public final int containerId;
    /** The item in each slot. */
    public final List<ItemStack> slots;

    public AbstractContainerMenu(int containerId, int slotCount) {
        this.containerId = containerId;
        // Holds items directly, unlike Minecraft, whose slots are Slot objects over containers.
        this.slots = new ArrayList<>(Collections.nCopies(slotCount, ItemStack.EMPTY));
    }
}
