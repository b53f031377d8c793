// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundSetObjectivePacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;

/** An objective added (0), removed (1) or changed (2). */
public class ClientboundSetObjectivePacket implements Packet {

    private final String objectiveName;
    private final int method;

    public ClientboundSetObjectivePacket(Objective objective, int method) {
        this.objectiveName = objective.getName();
        this.method = method;
    }

    public String getObjectiveName() {
        return objectiveName;
    }

    public int getMethod() {
        return method;
    }
}
