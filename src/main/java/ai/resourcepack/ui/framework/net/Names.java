package ai.resourcepack.ui.framework.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Translates Mojang's names of server classes and members into the names a
 * Spigot server uses at runtime.
 *
 * <p>The table is read once, from a resource named after the server version,
 * so later lookups read no files.
 *
 * <p>On a Mojang-mapped server every name is already Mojang's, so
 * {@link #init(String)} leaves the table empty and the helpers below are
 * pass-throughs.
 */
public final class Names {

    /** The class and member names read from one table file. */
    private record Table(Map<String, String> runtime, Map<String, String> mojang,
            Map<String, String> members) {}

    /** {@code null} on a Mojang-mapped server, otherwise the names read for that server. */
    private static volatile Table table;

    private Names() {}

    /**
     * Loads the table for the server version we found ourselves on.
     *
     * @param version the server version, which names the table file
     * @throws ReflectiveOperationException if there is no table for that version, or it cannot be read
     */
    public static void init(String version) throws ReflectiveOperationException {
        // ServerPlayer exists only under Mojang's names, so finding it means no table is needed
        // and every helper passes names through.
        try {
            Class.forName("net.minecraft.server.level.ServerPlayer");
            table = null;
            return;  // Mojang's names already
        } catch (ClassNotFoundException notMojang) {
            // a server with other names, which the table translates
        }
        // For version "1.21.11" this reads "/spigot-names/1.21.11.txt" from the plugin's own jar.
        String resource = "/spigot-names/" + version + ".txt";
        try (InputStream in = Names.class.getResourceAsStream(resource)) {
            if (in == null)
                throw new ClassNotFoundException("MC GUI has no names for Spigot " + version
                        + " (it knows 1.21.11, and 26.1 on)");
            Map<String, String> runtime = new HashMap<>();
            Map<String, String> mojang = new HashMap<>();
            Map<String, String> members = new HashMap<>();
            var r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                // The -1 limit keeps trailing empty fields, so a method with no parameters still
                // has an empty p[3] and gets the key "Owner name()".
                String[] p = line.split("\t", -1);
                switch (p[0]) {
                    // Class rows fill both directions, runtime by Mojang name and Mojang by
                    // runtime name. A later row for the same name overwrites an earlier one.
                    case "C" -> { runtime.put(p[1], p[2]); mojang.put(p[2], p[1]); }
                    case "F" -> members.put(p[1] + " " + p[2], p[3]);
                    // These keys must match the ones built by field() and method(): "MojangClass
                    // name" and "MojangClass name(p1,p2)".
                    case "M" -> members.put(p[1] + " " + p[2] + "(" + p[3] + ")", p[4]);
                    // Rows of any other kind are skipped.
                    default -> { }
                }
            }
            // Published only once the whole file is read, so readers see a full table or none.
            table = new Table(runtime, mojang, members);
        } catch (IOException e) {
            // Wrapped so that callers handle a single ReflectiveOperationException.
            throw new ClassNotFoundException("Cannot read " + resource, e);
        }
    }

    public static boolean translated() { return table != null; }

    /** The class a Mojang name has on the server in hand. */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        // Read once, so one lookup never mixes two tables.
        Table t = table;
        return Class.forName(t == null ? name : t.runtime.getOrDefault(name, name));
    }

    /** The Mojang name of {@code c}, or its own name if the table has none for it. */
    static String mojang(Class<?> c) {
        Table t = table;
        // Arrays get their component's name plus "[]", so String[][] becomes
        // "java.lang.String[][]" and int[] becomes "int[]".
        if (c.isArray()) return mojang(c.getComponentType()) + "[]";
        String name = c.getName();
        return t == null ? name : t.mojang.getOrDefault(name, name);
    }

    /** The runtime name of the field Mojang calls {@code name} in {@code declaring}. */
    static String field(Class<?> declaring, String name) {
        Table t = table;
        return t == null ? name : t.members.getOrDefault(mojang(declaring) + " " + name, name);
    }

    /** The runtime name of the method Mojang calls {@code name} in {@code declaring}. */
    static String method(Class<?> declaring, String name, Class<?>... parameters) {
        Table t = table;
        if (t == null) return name;
        // Method "m" of a class named "a.B", taking int and String, gives the key "a.B
        // m(int,java.lang.String)".
        StringBuilder key = new StringBuilder(mojang(declaring)).append(' ')
                .append(name).append('(');
        for (int i = 0; i < parameters.length; i++)
            key.append(i > 0 ? "," : "").append(mojang(parameters[i]));
        // A method with no row keeps its Mojang name.
        return t.members.getOrDefault(key.append(')').toString(), name);
    }
}
