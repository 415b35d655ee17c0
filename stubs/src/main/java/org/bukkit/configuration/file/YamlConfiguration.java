// Stand-in for the Paper server (see stubs/ in the README): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    /**
     * A missing or unreadable file gives an empty configuration, and the reason is logged.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> map) {
                config.values.putAll((Map<String, Object>) map);
            }
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Server").warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
