// Stand-in for Minecraft's server class net.minecraft.network.syncher.SynchedEntityData; for running MC GUI off-server.
package net.minecraft.network.syncher;

/** An entity's synced data; only its value type is used here. */
public final class SynchedEntityData {

    private SynchedEntityData() {}

    /** One value of an entity's data, under its key's index. */
    public record DataValue<T>(int id, T value) {

        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), value);
        }
    }
}
