/*
 * Loads Pointer in its own class loader whose parent is the platform loader, so that loader
 * defines a new Pointer class with an empty static registry. load and glyph are reached by
 * reflection, because the test's own Pointer type is a different class.
 */
package ai.resourcepack.ui.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

/** Custom cursors, in a Pointer loaded apart so its registry starts empty and others' stays untouched. */
class PointerTest {

    @Test
    void loadsCursorsTallEnoughUpToTheLimit() throws Exception {
        // Pointer's own code source goes on the path, so the new loader finds the class itself
        // instead of asking the application loader.
        URL[] path = {Pointer.class.getProtectionDomain().getCodeSource().getLocation()};
        try (var loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> pointer = loader.loadClass(Pointer.class.getName());
            Method load = pointer.getMethod("load", String.class, BufferedImage.class);
            Field glyph = pointer.getField("glyph");
            BufferedImage picture = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);

            // A picture 7 pixels tall gives null, while the 16 by 8 picture below is accepted.
            assertNull(load.invoke(null, "flat", new BufferedImage(16, 7, BufferedImage.TYPE_INT_ARGB)));
            Object first = null;
            // MOST_CUSTOM loads under distinct names all succeed, and one more after that must
            // return null.
            for (int i = 0; i < Pointer.MOST_CUSTOM; i++) {
                Object loaded = load.invoke(null, "c" + i, picture);
                assertNotNull(loaded);
                if (first == null) first = loaded;
            }
            assertNull(load.invoke(null, "one-more", picture));
            // Loaded again under its name, a cursor keeps its glyph.
            assertEquals(glyph.get(first), glyph.get(load.invoke(null, "c0", picture)));
        }
    }
}
