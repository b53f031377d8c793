package ai.resourcepack.ui.libs.common.datapack;

import java.nio.file.Path;

import org.bukkit.World;

/**
 * Where a named data pack lives in a world: its folder under the world's {@code datapacks} directory.
 */
public final class DataPackFolder {

    private DataPackFolder() {
    }

    /** The folder of the data pack {@code pack} in {@code world}. */
    public static Path of(World world, String pack) {
        return world.getWorldFolder().toPath().resolve("datapacks").resolve(pack);
    }
}
