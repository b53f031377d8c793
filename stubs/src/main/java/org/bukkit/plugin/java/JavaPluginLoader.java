// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads, enables and disables plugins from jars. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    /**
     * Loads the jar in a class loader of its own, under {@code parent}, and makes its main class.
     *
     * @throws ClassNotFoundException when the jar does not hold the main class
     */
    public static JavaPlugin loadPlugin(Server server, File jar, PluginDescriptionFile description, File dataFolder,
                                        ClassLoader parent, File... libraries) throws ReflectiveOperationException {
        PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(parent, server, description, dataFolder, jar, libraries);
        } catch (java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new ClassCastException("main class " + description.getMain() + " does not extend JavaPlugin");
        }
        return (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    /** The loader of a plugin being made from a class already on the class path, for its constructor. */
    static final ThreadLocal<PluginClassLoader> MAKING = new ThreadLocal<>();

    /**
     * Makes a plugin whose classes are already on the class path (a test's), under a loader that only
     * describes it.
     */
    public static <T extends JavaPlugin> T loadPlugin(Server server, Class<T> main, PluginDescriptionFile description,
                                                     File dataFolder) throws ReflectiveOperationException {
        try {
            File classes = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI());
            MAKING.set(new PluginClassLoader(main.getClassLoader(), server, description, dataFolder, classes));
            return main.getDeclaredConstructor().newInstance();
        } catch (java.net.URISyntaxException | java.net.MalformedURLException e) {
            throw new IllegalArgumentException(e);
        } finally {
            MAKING.remove();
        }
    }

    /** Marks the plugin enabled and calls its {@link JavaPlugin#onEnable()}. */
    public static void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /** Marks the plugin disabled and calls its {@link JavaPlugin#onDisable()}. */
    public static void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }
}
