package cinnamon.instrument.akka.stream;

/**
 * An instrumentation that does nothing.
 */
public class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {
}
