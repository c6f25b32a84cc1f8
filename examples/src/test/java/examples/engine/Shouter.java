package examples.engine;

/**
 * An interface whose static method is rewritten.
 */
public interface Shouter {
    static String loud(String text) {
        return text.toUpperCase();
    }
}
