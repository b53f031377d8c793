// Stand-in for Minecraft's server class net.minecraft.world.entity.Entity; for running MC GUI off-server.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

/** Something in the world. */
public class Entity {

    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = new EntityDataAccessor<>(0);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = new EntityDataAccessor<>(4);
}
