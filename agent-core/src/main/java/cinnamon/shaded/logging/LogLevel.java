package cinnamon.shaded.logging;

/**
 * Levels in increasing severity; a logger prints messages at its level and above.
 */
public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR;

    /**
     * Case-insensitive; an unknown name falls back to INFO.
     */
    public static LogLevel fromString(String level) {
        String name = level.toUpperCase();
        for (LogLevel value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return INFO;
    }
}
