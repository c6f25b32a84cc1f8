package examples.engine;

/**
 * A template class that is added beside Greeter.
 */
public class Extra {
    public static String hello() {
        return "extra";
    }
}
