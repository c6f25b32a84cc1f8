package cinnamon.shaded.logging;

/**
 * Hands out named loggers that share one configuration.
 */
public interface LoggingProvider {
    Logger get(String name);
}
