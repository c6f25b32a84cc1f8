package cinnamon.instrument.akka;

/**
 * Named by the Akka module; what it does is not part of this source.
 */
public class UniqueAddress {
}
