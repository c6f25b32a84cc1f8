package cinnamon.instrument.scala.future;

/**
 * Named by the Scala future module; what it does is not part of this source.
 */
public class EmptyScalaFutureInstrumentation {
}
