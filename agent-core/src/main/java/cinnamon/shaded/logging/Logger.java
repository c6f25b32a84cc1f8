/*
 * Writes leveled lines to a PrintStream. Each public method passes its level and a message
 * supplier to log, which checks the level against this logger's threshold before building any
 * text. As a result, a supplier's cost is paid only for messages that are printed.
 */
package cinnamon.shaded.logging;

import java.io.PrintStream;
import java.util.function.Supplier;

/**
 * A named logger; suppliers are only called when their level is enabled.
 */
public class Logger {
    private final String name;
    private final LogLevel level;
    private final PrintStream out;

    public Logger(String name, LogLevel level, PrintStream out) {
        this.name = name;
        this.level = level;
        this.out = out;
    }

    private boolean isEnabled(LogLevel messageLevel) {
        // Enum order is the severity order. With level INFO, DEBUG compares below it and is
        // dropped, while WARN and ERROR pass.
        return messageLevel.compareTo(level) >= 0;
    }

    private void log(LogLevel messageLevel, Supplier<String> message, Throwable error) {
        if (isEnabled(messageLevel)) {
            // Locking the shared stream keeps a message and its stack trace together when several
            // threads log to System.out.
            synchronized (out) {
                // Produces lines such as "[warn] [Name] text"; the supplier runs only here, after
                // the level check.
                out.println("[" + messageLevel.name().toLowerCase() + "] [" + name + "] " + message.get());
                if (error != null) {
                    error.printStackTrace(out);
                }
            }
        }
    }

    public void trace(Supplier<String> message) { log(LogLevel.TRACE, message, null); }
    /**
     * The string overloads wrap their text in a supplier, so every call goes through the same
     * level check.
     */
    public void debug(String message) { log(LogLevel.DEBUG, () -> message, null); }
    public void debug(Supplier<String> message) { log(LogLevel.DEBUG, message, null); }
    public void debug(String message, Throwable error) { log(LogLevel.DEBUG, () -> message, error); }
    public void info(String message) { log(LogLevel.INFO, () -> message, null); }
    public void info(Supplier<String> message) { log(LogLevel.INFO, message, null); }
    public void warn(String message) { log(LogLevel.WARN, () -> message, null); }
    public void warn(Supplier<String> message) { log(LogLevel.WARN, message, null); }
    public void warn(String message, Throwable error) { log(LogLevel.WARN, () -> message, error); }
    public void warn(Supplier<String> message, Throwable error) { log(LogLevel.WARN, message, error); }
    public void error(String message) { log(LogLevel.ERROR, () -> message, null); }
}
