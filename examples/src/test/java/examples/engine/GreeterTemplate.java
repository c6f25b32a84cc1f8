package examples.engine;

import cinnamon.agent.api.OriginalMethod;

/**
 * The template for Greeter: its references to its own name become Greeter's.
 */
public class GreeterTemplate {
    private String name;
    public int calls;

    public String aroundGreet(String who) {
        calls++;
        return "[" + OriginalMethod.<String>callTyped() + "]";
    }

    public long count(int base) {
        return base * 10L + calls;
    }

    public void afterInit(String name) {
        this.name = name + "?";
    }

    public int calls() {
        return calls;
    }

    /** The template for Shouter's static method. */
    public static String aroundLoud(String text) {
        return "<" + OriginalMethod.<String>callTyped() + ">";
    }
}
