// Stand-in for Minecraft's server class net.minecraft.world.entity.player.Player; for running MC GUI off-server.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A player, with the menu on their screen and their abilities. */
public abstract class Player extends LivingEntity {

    /**
     * The menu open on the player's screen: while none other is, their own inventory (crafting,
     * armour, 36 slots, off hand).
     */
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu(0, 46);
    private final Abilities abilities = new Abilities();

    protected Player() {
        super(new AttributeMap(new AttributeInstance(Attributes.MOVEMENT_SPEED, 0.1)));
    }

    public Abilities getAbilities() {
        return abilities;
    }
}
