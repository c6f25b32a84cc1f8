// Stand-in for Akka's actor system (stubs/): a system with its settings' config, and no actors;
// the agent instruments ExtendedActorSystem.
package akka.actor

import com.typesafe.config.Config

abstract class ActorRef

abstract class ActorSystem {
  def settings: ActorSystem.Settings
}

object ActorSystem {
  final class Settings(val config: Config)

  def apply(name: String, config: Config): ActorSystem = new ActorSystemImpl(config)
}

abstract class ExtendedActorSystem extends ActorSystem

private[akka] final class ActorSystemImpl(config: Config) extends ExtendedActorSystem {
  val settings: ActorSystem.Settings = new ActorSystem.Settings(config)
}
