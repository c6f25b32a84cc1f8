// Stand-in for Akka's actor system (stubs/): a named system with its settings' config, and no
// actors; the agent instruments ExtendedActorSystem.
package akka.actor

import com.typesafe.config.Config

abstract class ActorRef

abstract class ActorSystem {
  def settings: ActorSystem.Settings
  def terminate(): Unit
}

object ActorSystem {
  final class Settings(val config: Config)

  def apply(name: String, config: Config): ActorSystem = new ActorSystemImpl(name, config)
}

abstract class ExtendedActorSystem extends ActorSystem

private[akka] final class ActorSystemImpl(name: String, config: Config) extends ExtendedActorSystem {
  val settings: ActorSystem.Settings = new ActorSystem.Settings(config)
  def terminate(): Unit = ()
  override def toString: String = s"akka://$name"
}
