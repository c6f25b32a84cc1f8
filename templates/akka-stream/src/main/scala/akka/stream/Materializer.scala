package akka.stream

import akka.actor.{ActorSystem, ExtendedActorSystem}
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation

/**
 * Template for Materializer: the Akka Streams module's check method, and the creation of the
 * instrumentation that its actor system's config names at `akka.stream.instrumentations`, which
 * then is the live one.
 */
abstract class Materializer {
  def system: ActorSystem

  def cnmHasInstrumentation(): Boolean = true

  def cnmCreateInstrumentation(): Unit = {
    val config = system.settings.config
    if (config.hasPath("akka.stream.instrumentations")) {
      AkkaStreamInstrumentation.setCurrent(AkkaStreamInstrumentation.create(
        config.getStringList("akka.stream.instrumentations"), system.asInstanceOf[ExtendedActorSystem]))
    }
  }
}
