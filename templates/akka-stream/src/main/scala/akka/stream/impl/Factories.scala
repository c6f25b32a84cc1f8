package akka.stream.impl

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation

/**
 * Templates for the buffer and context propagation factories: each builds the original through
 * `originalApply` (the host's apply, kept under that name) and returns the instrumented class
 * around it while an instrumentation is live. The types beside them have the host's shape, for
 * the templates to compile against; only the factories' methods are copied.
 */
trait Buffer[T] {
  def capacity: Int
  def used: Int
  def isFull: Boolean
  def isEmpty: Boolean
  def nonEmpty: Boolean
  def enqueue(elem: T): Unit
  def dequeue(): T
  def peek(): T
  def clear(): Unit
  def dropHead(): Unit
  def dropTail(): Unit
}

object Buffer {
  def apply[T](size: Int, effectiveMaxBufferSize: Int): Buffer[T] = {
    val instrumentation = AkkaStreamInstrumentation.current()
    if (instrumentation == null) originalApply[T](size, effectiveMaxBufferSize)
    else new InstrumentedBuffer[T](originalApply[InstrumentedBufferElement[T]](size, effectiveMaxBufferSize), instrumentation)
  }

  def originalApply[T](size: Int, effectiveMaxBufferSize: Int): Buffer[T] =
    throw new IllegalStateException("only the host's original apply is called")
}

object FixedSizeBuffer {
  abstract class FixedSizeBuffer[T](val capacity: Int) extends Buffer[T]

  def apply[T](size: Int): FixedSizeBuffer[T] = {
    val instrumentation = AkkaStreamInstrumentation.current()
    if (instrumentation == null) originalApply[T](size)
    else new InstrumentedFixedSizeBuffer[T](originalApply[InstrumentedBufferElement[T]](size), instrumentation)
  }

  def originalApply[T](size: Int): FixedSizeBuffer[T] =
    throw new IllegalStateException("only the host's original apply is called")
}

trait ContextPropagation {
  def suspendContext(): Unit
  def resumeContext(): Unit
  def currentContext(): AnyRef
  def resumeContext(context: AnyRef): Unit
}

object ContextPropagation {
  def apply(): ContextPropagation = {
    val instrumentation = AkkaStreamInstrumentation.current()
    if (instrumentation == null) originalApply()
    else new InstrumentedContextPropagation(instrumentation)
  }

  def originalApply(): ContextPropagation =
    throw new IllegalStateException("only the host's original apply is called")
}
