// Stand-in for Akka's actor system (stubs/): a named system with its settings' config, and no
// actors; the agent instruments ExtendedActorSystem.
package akka.actor

import com.typesafe.config.Config

abstract class ActorRef {
  def path: String
}

abstract class ActorSystem {
  def name: String
  def settings: ActorSystem.Settings
  def terminate(): Unit
}

object ActorSystem {
  final class Settings(val config: Config, val name: String)

  def apply(name: String, config: Config): ActorSystem = new ActorSystemImpl(name, config)
}

abstract class ExtendedActorSystem extends ActorSystem

private[akka] final class ActorSystemImpl(val name: String, config: Config) extends ExtendedActorSystem {
  val settings: ActorSystem.Settings = new ActorSystem.Settings(config, name)
  @volatile private var terminated = false
  def terminate(): Unit = terminated = true
  override def toString: String = s"akka://$name"
}
