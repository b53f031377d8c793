// Stand-in for Minecraft's server class net.minecraft.network.protocol.game.ClientboundBossEventPacket; for running MC GUI off-server.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** A boss bar added, removed or changed. */
public class ClientboundBossEventPacket implements Packet {

    private static final Operation REMOVE_OPERATION = () -> OperationType.REMOVE;

    private final UUID id;
    private final Operation operation;

    private ClientboundBossEventPacket(UUID id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), new AddOperation(event.getName()));
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, REMOVE_OPERATION);
    }

    /** What happens to the bar. */
    public interface Operation {
        OperationType getType();
    }

    public enum OperationType {
        ADD,
        REMOVE,
        UPDATE_PROGRESS,
        UPDATE_NAME,
        UPDATE_STYLE,
        UPDATE_PROPERTIES
    }

    /** A bar appearing, with its title. */
    record AddOperation(Component name) implements Operation {
        @Override
        public OperationType getType() {
            return OperationType.ADD;
        }
    }
}
