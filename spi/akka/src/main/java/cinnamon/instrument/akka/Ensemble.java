package cinnamon.instrument.akka;

/**
 * Named by the Akka module; what it does is not part of this source.
 */
public class Ensemble {
    public static class MultiActorMetadata { }
    public static class MultiDispatcherMetadata { }
}
