/*
 * Runs Names in its own class loader, whose path holds Names' code source and a temporary folder
 * with a name table, so init finds a table for 1.21.11 but none for 1.20.4. The table maps JDK
 * names: StringBuilder to String, its count field to value and append to concat. That lets
 * translation be checked without any server classes.
 */
package ai.resourcepack.ui.framework.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Names on a server without Mojang's names: loaded apart from the stand-in server, whose classes have them. */
class NamesTest {

    @Test
    void translatesThroughTheTableOfItsVersion(@TempDir Path dir) throws Exception {
        // The table lies under spigot-names and is named after its version; its rows are tab
        // separated and start with C, F or M for class, field or method.
        Files.createDirectories(dir.resolve("spigot-names"));
        Files.writeString(dir.resolve("spigot-names/1.21.11.txt"), String.join("\n",
                "# kind\tmojang\t...\truntime",
                "C\tjava.lang.StringBuilder\tjava.lang.String",
                "F\tjava.lang.StringBuilder\tcount\tvalue",
                "M\tjava.lang.StringBuilder\tappend\tjava.lang.StringBuilder\tconcat", ""));
        // Adding the folder to the path is what makes the table visible to the new loader.
        URL[] path = {Names.class.getProtectionDomain().getCodeSource().getLocation(), dir.toUri().toURL()};
        try (var loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            Class<?> names = loader.loadClass(Names.class.getName());
            Method init = names.getMethod("init", String.class);

            // For 1.20.4 there is no table, so init fails; reflection wraps the
            // ClassNotFoundException in an InvocationTargetException.
            var missing = assertThrows(InvocationTargetException.class, () -> init.invoke(null, "1.20.4"));
            assertTrue(missing.getCause() instanceof ClassNotFoundException);

            init.invoke(null, "1.21.11");
            // With the table read, translated reports true.
            assertEquals(true, names.getMethod("translated").invoke(null));
            assertEquals(String.class, names.getMethod("cls", String.class).invoke(null, "java.lang.StringBuilder"));
            // A class that has no row in the table, such as Integer, is returned under its own
            // name.
            assertEquals(Integer.class, names.getMethod("cls", String.class).invoke(null, "java.lang.Integer"));
            // Fields are looked up by runtime owner and table name: String together with count
            // gives value.
            assertEquals("value", call(names, "field", new Class<?>[] {Class.class, String.class}, String.class, "count"));
            // The M row's fourth column names StringBuilder, and the lookup passes String, its
            // runtime name, which gives concat.
            assertEquals("concat", call(names, "method", new Class<?>[] {Class.class, String.class, Class[].class},
                    String.class, "append", new Class<?>[] {String.class}));
            // A method that has no row, like length, keeps its name.
            assertEquals("length", call(names, "method", new Class<?>[] {Class.class, String.class, Class[].class},
                    String.class, "length", new Class<?>[0]));
        }
    }

    /**
     * getDeclaredMethod together with setAccessible lets the test call helpers that getMethod
     * would not find if they are not public.
     */
    private static Object call(Class<?> names, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = names.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
