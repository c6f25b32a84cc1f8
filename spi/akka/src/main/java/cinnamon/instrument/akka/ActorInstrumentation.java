package cinnamon.instrument.akka;

/**
 * Named by the Akka module; what it does is not part of this source.
 */
public class ActorInstrumentation {
    public static class DataRegistry { }
    public static class DisabledException extends RuntimeException { }
}
