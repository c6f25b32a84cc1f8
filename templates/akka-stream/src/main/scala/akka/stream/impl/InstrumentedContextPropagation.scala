/*
 * Holds one instrumentation context at a time: suspendContext stores the current context in a
 * field and the no-argument resumeContext restores it.
 */
package akka.stream.impl

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation

class InstrumentedContextPropagation(cnmInstrumentation: AkkaStreamInstrumentation) extends ContextPropagation {

  private var suspendedContext: AnyRef = _

  def suspendContext(): Unit =
    suspendedContext = currentContext()

  def resumeContext(): Unit = {
    resumeContext(suspendedContext)
    // Clearing it means a second resume without a new suspend passes null.
    suspendedContext = null
  }

  def currentContext(): AnyRef =
    cnmInstrumentation.suspendContext()

  def resumeContext(context: AnyRef): Unit =
    cnmInstrumentation.resumeContext(context)
}
