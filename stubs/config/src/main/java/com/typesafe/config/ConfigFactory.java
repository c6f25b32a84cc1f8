// Stand-in for the config library's factory (stubs/): builds a Config from plain Java values.
package com.typesafe.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConfigFactory {
    private ConfigFactory() { }

    /**
     * Keys are paths ("a.b.c"); values are Strings, Numbers, Booleans, Lists or nested Maps, which
     * are read as objects.
     */
    public static Config parseMap(Map<String, ?> values) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            List<String> path = ConfigUtil.splitPath(entry.getKey());
            Map<String, Object> parent = root;
            for (String segment : path.subList(0, path.size() - 1)) {
                Object child = parent.get(segment);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    parent.put(segment, child);
                }
                parent = Config.asObject(child);
            }
            parent.put(path.get(path.size() - 1), entry.getValue());
        }
        return new Config(root);
    }
}
