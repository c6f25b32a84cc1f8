// Stand-in for the config library's Config (stubs/): an immutable tree of nested maps that
// answers typed reads by path, with the library's units for durations and byte sizes.
package com.typesafe.config;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Config {
    private static final Pattern NUMBER_AND_UNIT = Pattern.compile("\\s*([0-9]+(?:\\.[0-9]+)?)\\s*([A-Za-z]*)\\s*");

    private final Map<String, Object> root;

    /**
     * The given map is kept as is rather than copied, so later changes to it show through this
     * Config, unlike the library, whose Config is immutable.
     */
    Config(Map<String, Object> root) {
        this.root = root;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        return (Map<String, Object>) value;
    }

    private Object find(String path) {
        Object current = root;
        for (String segment : ConfigUtil.splitPath(path)) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    private Object get(String path) {
        Object value = find(path);
        if (value == null) {
            throw new ConfigException.Missing(path);
        }
        return value;
    }

    public boolean hasPath(String path) {
        return find(path) != null;
    }

    public Config getConfig(String path) {
        Object value = get(path);
        if (!(value instanceof Map)) {
            throw new ConfigException.WrongType(path, "OBJECT", value);
        }
        return new Config(asObject(value));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof Map || value instanceof List) {
            throw new ConfigException.WrongType(path, "STRING", value);
        }
        return value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        switch (String.valueOf(value)) {
            case "true": case "yes": case "on": return true;
            case "false": case "no": case "off": return false;
            default: throw new ConfigException.WrongType(path, "BOOLEAN", value);
        }
    }

    private Number getNumber(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new ConfigException.WrongType(path, "NUMBER", value);
        }
    }

    public int getInt(String path) {
        // intValue narrows silently, so a value outside the int range wraps here, while the
        // library throws WrongType for it.
        return getNumber(path).intValue();
    }

    public long getLong(String path) {
        return getNumber(path).longValue();
    }

    public double getDouble(String path) {
        return getNumber(path).doubleValue();
    }

    public List<String> getStringList(String path) {
        Object value = get(path);
        if (!(value instanceof List)) {
            throw new ConfigException.WrongType(path, "LIST", value);
        }
        List<String> result = new ArrayList<>();
        for (Object item : (List<?>) value) {
            if (item instanceof Map || item instanceof List) {
                throw new ConfigException.WrongType(path, "LIST of STRING", item);
            }
            // A null element becomes the text null in this stub, where the library rejects it as a
            // wrong type.
            result.add(String.valueOf(item));
        }
        return result;
    }

    /** A plain number is milliseconds; otherwise a number with a unit such as "10s" or "5 ms". */
    public long getDuration(String path, TimeUnit unit) {
        Object value = get(path);
        if (value instanceof Number) {
            return unit.convert(((Number) value).longValue(), TimeUnit.MILLISECONDS);
        }
        Matcher m = matchNumberAndUnit(path, value);
        double nanosPerUnit;
        switch (m.group(2)) {
            case "ns": case "nano": case "nanos": case "nanosecond": case "nanoseconds": nanosPerUnit = 1; break;
            case "us": case "micro": case "micros": case "microsecond": case "microseconds": nanosPerUnit = 1e3; break;
            case "": case "ms": case "milli": case "millis": case "millisecond": case "milliseconds": nanosPerUnit = 1e6; break;
            case "s": case "second": case "seconds": nanosPerUnit = 1e9; break;
            case "m": case "minute": case "minutes": nanosPerUnit = 60e9; break;
            case "h": case "hour": case "hours": nanosPerUnit = 3600e9; break;
            case "d": case "day": case "days": nanosPerUnit = 86400e9; break;
            default: throw new ConfigException.BadValue(path, "unknown time unit '" + m.group(2) + "'");
        }
        return unit.convert((long) (Double.parseDouble(m.group(1)) * nanosPerUnit), TimeUnit.NANOSECONDS);
    }

    /** A plain number is bytes; otherwise a number with a unit such as "10k", "5 MiB" or "2MB". */
    public Long getBytes(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Matcher m = matchNumberAndUnit(path, value);
        String unit = m.group(2);
        double factor;
        if (unit.isEmpty() || unit.equals("B") || unit.equals("b") || unit.equals("byte") || unit.equals("bytes")) {
            factor = 1;
        } else {
            // Only a one-letter prefix with an optional i, iB or B is read here, so long names
            // such as kilobytes or mebibyte, which the library accepts, throw BadValue.
            int power = "KMGTPE".indexOf(Character.toUpperCase(unit.charAt(0))) + 1;
            String suffix = unit.substring(1);
            if (power == 0) {
                throw new ConfigException.BadValue(path, "unknown size unit '" + unit + "'");
            } else if (suffix.isEmpty() || suffix.equals("i") || suffix.equals("iB")) {
                factor = Math.pow(1024, power);
            } else if (suffix.equals("B")) {
                factor = Math.pow(1000, power);
            } else {
                throw new ConfigException.BadValue(path, "unknown size unit '" + unit + "'");
            }
        }
        return (long) (Double.parseDouble(m.group(1)) * factor);
    }

    private static Matcher matchNumberAndUnit(String path, Object value) {
        if (value instanceof Map || value instanceof List || value instanceof Boolean) {
            throw new ConfigException.WrongType(path, "STRING", value);
        }
        Matcher m = NUMBER_AND_UNIT.matcher(value.toString());
        if (!m.matches()) {
            throw new ConfigException.BadValue(path, "not a number with a unit: '" + value + "'");
        }
        return m;
    }

    /** Every leaf value under this config, keyed by its full path. */
    public Set<Map.Entry<String, ConfigValue>> entrySet() {
        Set<Map.Entry<String, ConfigValue>> entries = new LinkedHashSet<>();
        addLeaves(Collections.emptyList(), root, entries);
        return entries;
    }

    private static void addLeaves(List<String> prefix, Map<String, Object> node, Set<Map.Entry<String, ConfigValue>> entries) {
        for (Map.Entry<String, Object> e : node.entrySet()) {
            List<String> path = new ArrayList<>(prefix);
            path.add(e.getKey());
            if (e.getValue() instanceof Map) {
                addLeaves(path, asObject(e.getValue()), entries);
            } else if (e.getValue() != null) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(ConfigUtil.joinPath(path), new ConfigValue(e.getValue())));
            }
        }
    }

    /**
     * Gives a plain ConfigValue here, where the library's root() returns a ConfigObject that also
     * reads as a map.
     */
    public ConfigValue root() {
        return new ConfigValue(root);
    }
}
