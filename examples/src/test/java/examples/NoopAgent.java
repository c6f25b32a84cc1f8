package examples;

/**
 * Another Java agent, which does nothing.
 */
public class NoopAgent {
    public static void premain(String args) { }
}
