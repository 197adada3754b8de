// Stand-in for the Paper server API: a configuration read from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A configuration that is loaded from text; subclasses say how the text is read. */
public abstract class FileConfiguration extends MemorySection {

    /** Replaces the contents with the values read from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /** Replaces the contents with the values read from the file (UTF-8). */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
