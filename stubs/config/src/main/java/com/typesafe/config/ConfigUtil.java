// Stand-in for the config library's path helpers (stubs/): splits and joins dotted paths, with
// double-quoted segments for names that hold dots or other special characters.
package com.typesafe.config;

import java.util.ArrayList;
import java.util.List;

public final class ConfigUtil {
    private ConfigUtil() { }

    public static List<String> splitPath(String path) {
        List<String> segments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean hadQuotes = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (quoted) {
                if (c == '\\' && i + 1 < path.length()) {
                    current.append(path.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                hadQuotes = true;
            } else if (c == '.') {
                addSegment(path, segments, current, hadQuotes);
                current.setLength(0);
                hadQuotes = false;
            } else {
                current.append(c);
            }
        }
        if (quoted) {
            // Malformed paths throw BadValue in this stub, while the library throws its BadPath
            // exception.
            throw new ConfigException.BadValue(path, "unclosed quote");
        }
        addSegment(path, segments, current, hadQuotes);
        return segments;
    }

    private static void addSegment(String path, List<String> segments, StringBuilder current, boolean hadQuotes) {
        String segment = hadQuotes ? current.toString() : current.toString().trim();
        if (segment.isEmpty() && !hadQuotes) {
            throw new ConfigException.BadValue(path, "empty path segment");
        }
        segments.add(segment);
    }

    public static String joinPath(List<String> segments) {
        if (segments.isEmpty()) {
            throw new ConfigException.BadValue("", "empty path");
        }
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (path.length() > 0) {
                path.append('.');
            }
            // Only backslash and quote are escaped here, while the library renders quoted segments
            // as JSON strings, escaping control characters too.
            path.append(segment.matches("[A-Za-z0-9_-]+")
                    ? segment
                    : "\"" + segment.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
        return path.toString();
    }
}
