// Stand-in for Akka Streams' context propagation (stubs/): without telemetry there is no current
// context, so it holds the one it suspended (none) until it resumes it.
package akka.stream.impl

trait ContextPropagation {
  def suspendContext(): Unit
  def resumeContext(): Unit
  def currentContext(): AnyRef
  def resumeContext(context: AnyRef): Unit
}

object ContextPropagation {
  def apply(): ContextPropagation = new ContextPropagationImpl
}

final class ContextPropagationImpl extends ContextPropagation {
  private var suspended: AnyRef = _

  def suspendContext(): Unit = suspended = currentContext()
  def resumeContext(): Unit = {
    resumeContext(suspended)
    suspended = null
  }
  def currentContext(): AnyRef = null
  def resumeContext(context: AnyRef): Unit = ()
}
