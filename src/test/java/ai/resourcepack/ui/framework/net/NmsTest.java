/*
 * Initialises Names for 1.21.11 against a new CraftServer, whose classes carry untranslated names,
 * so translated() is false. Nms and a Palette built from its mapColor must then construct without
 * throwing, and the server is shut down in finally.
 */
package ai.resourcepack.ui.framework.net;

import static org.junit.jupiter.api.Assertions.assertFalse;

import ai.resourcepack.ui.framework.render.Palette;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;

class NmsTest {

    @Test
    void bindsEveryMemberUnderMojangNamesAndBuildsAPaletteFromTheMapColours() throws Exception {
        CraftServer server = new CraftServer();
        try {
            Names.init("1.21.11");
            assertFalse(Names.translated());
            Nms nms = new Nms(server);
            new Palette(nms::mapColor);
        } finally {
            server.shutdown();
        }
    }
}
