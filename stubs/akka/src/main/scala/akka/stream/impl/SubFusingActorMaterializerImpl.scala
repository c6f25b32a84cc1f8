// Stand-in for Akka Streams' sub-fusing materializer (stubs/): it hands on its delegate's system.
package akka.stream.impl

import akka.actor.ActorSystem
import akka.stream.Materializer

class SubFusingActorMaterializerImpl(val delegate: Materializer) extends Materializer {
  def system: ActorSystem = delegate.system
}
