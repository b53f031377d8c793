// Stand-in for CraftBukkit (org.bukkit.craftbukkit): the in-memory server MC GUI runs on off-server.
package org.bukkit.craftbukkit;

import net.minecraft.world.entity.player.Input;

/** The movement keys a client sent, as the API gives them. */
public record CraftInput(Input handle) implements org.bukkit.Input {

    @Override
    public boolean isForward() {
        return handle.forward();
    }

    @Override
    public boolean isBackward() {
        return handle.backward();
    }

    @Override
    public boolean isLeft() {
        return handle.left();
    }

    @Override
    public boolean isRight() {
        return handle.right();
    }

    @Override
    public boolean isJump() {
        return handle.jump();
    }

    @Override
    public boolean isSprint() {
        return handle.sprint();
    }
}
