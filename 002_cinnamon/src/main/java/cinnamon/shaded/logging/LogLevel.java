package cinnamon.shaded.logging;

/**
 * Levels in increasing severity; a logger prints messages at its level and above. OFF prints
 * nothing.
 */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR, OFF;

    /**
     * Case-insensitive; "warning" is read as WARN, and an unknown name falls back to INFO.
     */
    public static LogLevel fromString(String level) {
        String name = level == null ? "" : level.trim().toUpperCase();
        if (name.equals("WARNING")) {
            return WARN;
        }
        for (LogLevel value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return INFO;
    }
}
