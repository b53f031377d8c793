// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.entity.Entity;

/** An entity of the server, over the game's own object for it. */
public abstract class CraftEntity implements Entity {

    private final int entityId;
    private final UUID uniqueId;

    protected CraftEntity(int entityId, UUID uniqueId) {
        this.entityId = entityId;
        this.uniqueId = uniqueId;
    }

    /** The game's own object for this entity. */
    public abstract Object getHandle();

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isVisibleByDefault() {
        // Always true here; in CraftBukkit it follows setVisibleByDefault.
        return true;
    }
}
