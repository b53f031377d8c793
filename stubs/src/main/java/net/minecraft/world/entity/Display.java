// Stand-in for Minecraft's server class net.minecraft.world.entity.Display; for running MC GUI off-server.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

/** Display entities; only a data key of the text display is used here. */
public final class Display {

    private Display() {}

    public static final class TextDisplay {

        private static final EntityDataAccessor<Byte> DATA_TEXT_OPACITY_ID = new EntityDataAccessor<>(26);

        private TextDisplay() {}
    }
}
