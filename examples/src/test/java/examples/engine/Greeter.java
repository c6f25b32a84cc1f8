/*
 * Greeter is the class the engine tests rewrite: its constructor, greet, count and shout bodies
 * are what the rewritten results are compared against.
 */
package examples.engine;

/**
 * A class to rewrite.
 */
public class Greeter {
    private String name;

    public Greeter(String name) {
        this.name = name;
    }

    public String greet(String who) {
        return helper(who) + "!";
    }

    String helper(String who) {
        return "Hello " + who + " from " + name;
    }

    public long count(int base) {
        return base;
    }

    public String shout(String text) {
        return text.toUpperCase();
    }
}
