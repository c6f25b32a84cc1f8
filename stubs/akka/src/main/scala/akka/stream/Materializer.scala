// Stand-in for Akka Streams' materializers (stubs/): they only know their actor system; the
// agent's Akka Streams module adds its check method to Materializer.
package akka.stream

import akka.actor.ActorSystem

abstract class Materializer {
  def system: ActorSystem
}

abstract class ActorMaterializer extends Materializer

object ActorMaterializer {
  def create(system: ActorSystem): ActorMaterializer = new ActorMaterializerImpl(system)
}

private[akka] final class ActorMaterializerImpl(val system: ActorSystem) extends ActorMaterializer
