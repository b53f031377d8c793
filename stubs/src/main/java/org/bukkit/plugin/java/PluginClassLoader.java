// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plugin's jar, and hands the plugin what it is built with. */
final class PluginClassLoader extends URLClassLoader {

    final Server server;
    final PluginDescriptionFile description;
    final File dataFolder;
    final File file;

    PluginClassLoader(ClassLoader parent, Server server, PluginDescriptionFile description, File dataFolder,
                      File file, File... libraries) throws MalformedURLException {
        super(new URL[]{file.toURI().toURL()}, parent);
        // Library jars share the plugin's loader, as a server's plugin libraries do.
        for (File library : libraries) addURL(library.toURI().toURL());
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }
}
