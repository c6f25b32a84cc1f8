// Stand-in for the config library's value (stubs/): a wrapped plain value.
package com.typesafe.config;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ConfigValue {
    private final Object value;

    ConfigValue(Object value) {
        this.value = value;
    }

    /** The value as config text. */
    public String render() {
        // Renders compact one-line text with =, unlike the library, whose default render is
        // formatted JSON with comments.
        return render(value);
    }

    private static String render(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> ConfigUtil.joinPath(java.util.Collections.singletonList(e.getKey().toString())) + "=" + render(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        } else if (value instanceof List) {
            return ((List<?>) value).stream().map(ConfigValue::render).collect(Collectors.joining(",", "[", "]"));
        } else if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
