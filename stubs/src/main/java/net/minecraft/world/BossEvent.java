// Stand-in for Minecraft's server class net.minecraft.world.BossEvent; for running MC GUI off-server.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A boss bar, by its id, with its title. */
public class BossEvent {

    private final UUID id;
    private final Component name;

    /**
     * Takes only an id and a title, unlike Minecraft's BossEvent, which also holds progress,
     * colour and overlay.
     */
    public BossEvent(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }
}
