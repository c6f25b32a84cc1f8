package cinnamon.instrument.akka.scheduler;

/**
 * Named by the Akka module; what it does is not part of this source.
 */
public class AkkaSchedulerInstrumentation {
    public static class DisabledException extends RuntimeException { }
}
