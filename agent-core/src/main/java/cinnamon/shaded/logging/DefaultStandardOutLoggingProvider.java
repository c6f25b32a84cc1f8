package cinnamon.shaded.logging;

/**
 * Loggers that write to standard out at or above the given level.
 */
public class DefaultStandardOutLoggingProvider implements LoggingProvider {
    private final LogLevel level;

    public DefaultStandardOutLoggingProvider(LogLevel level) {
        this.level = level;
    }

    @Override
    public Logger get(String name) {
        return new Logger(name, level, System.out);
    }
}
