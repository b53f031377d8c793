// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Abilities;

/** The player's abilities as the client is told them. */
public class ClientboundPlayerAbilitiesPacket implements Packet {

    private final boolean invulnerable;
    private final boolean instabuild;
    private final float walkingSpeed;

    public ClientboundPlayerAbilitiesPacket(Abilities abilities) {
        this.invulnerable = abilities.invulnerable;
        this.instabuild = abilities.instabuild;
        this.walkingSpeed = abilities.getWalkingSpeed();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public boolean canInstabuild() {
        return instabuild;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }
}
