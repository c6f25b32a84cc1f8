package examples;

/**
 * An application that waits for a line on its input (while the agent is attached), then runs the
 * Jaeger example.
 */
public class AttachTarget {
    public static void main(String[] args) throws Exception {
        System.out.println("ready");
        System.in.read();
        examples.jaeger.JaegerExample.main(args);
    }
}
