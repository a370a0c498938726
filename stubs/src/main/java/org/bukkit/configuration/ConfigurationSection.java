// Stand-in for the Paper server: not the real API, only what BriskAdminClock calls, doing the real work.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A tree of values addressed by dotted paths such as "admin.permission".
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    // Only the keys directly below this section; deep listings are not needed here.
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /**
     * An empty path finds nothing here, whereas Bukkit's MemorySection returns the section itself.
     */
    public Object get(String path) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int index = 0; index < keys.length - 1; index++) {
            if (!(section.values.get(keys[index]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(keys[keys.length - 1]);
    }

    // Null removes the value; a map becomes a section.
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int index = 0; index < keys.length - 1; index++) {
            Object child = section.values.get(keys[index]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection();
                section.values.put(keys[index], child);
            }
            section = (ConfigurationSection) child;
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.values.remove(last);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((key, childValue) -> child.set(String.valueOf(key), childValue));
            section.values.put(last, child);
        } else {
            section.values.put(last, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value != null) {
                    strings.add(value.toString());
                }
            }
        }
        return strings;
    }
}
