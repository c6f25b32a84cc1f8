package cinnamon.instrument.akka.stream;

/**
 * Named by the Akka Streams module; what it does is not part of this source.
 */
public class NoAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {
}
