// Stand-in for the Bukkit API (org.bukkit), for running MC GUI off-server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemorySection;

/** A configuration read from and written to a file. */
public abstract class FileConfiguration extends MemorySection {

    /** The configuration the one-argument getters fall back on. */
    public void setDefaults(ConfigurationSection defaults) {
        // Null is kept here; Bukkit's rejects null defaults with IllegalArgumentException.
        this.defaults = defaults;
    }

    /** Writes the configuration to the file, making its folder where missing. */
    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) Files.createDirectories(folder.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    /** Replaces the contents with those the text describes. */
    public abstract void loadFromString(String contents);
}
