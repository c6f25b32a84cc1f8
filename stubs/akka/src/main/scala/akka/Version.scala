// Stand-in for Akka (stubs/): the version that the agent reads from akka.Version$.
package akka

object Version {
  val current: String = "2.6.20"
}
