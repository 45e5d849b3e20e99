// Stand-in for Bukkit's YAML configuration, not the real server.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private final Map<?, ?> values;

    private YamlConfiguration(Map<?, ?> values) {
        this.values = values == null ? Map.of() : values;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = new FileReader(file)) {
            return new YamlConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            return new YamlConfiguration(null);
        }
    }

    public Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    public String getString(String path) {
        return Objects.toString(get(path), null);
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        for (Object item : get(path) instanceof List<?> items ? items : List.of()) {
            list.add(item.toString());
        }
        return list;
    }

    public YamlConfiguration getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new YamlConfiguration(section) : null;
    }

    /**
     * deep is ignored and only this section's own keys return, where Bukkit with true also lists
     * nested paths.
     */
    public Set<String> getKeys(boolean deep) {
        return (Set<String>) values.keySet();
    }
}
