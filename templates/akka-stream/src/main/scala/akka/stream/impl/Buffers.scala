/*
 * Wraps an inner buffer whose entries pair each element with an instrumentation context, so every
 * enqueue stores the context returned by bufferEnqueued and every dequeue passes that same context
 * to bufferDequeued. Size and state queries, peek, clear and the drop methods go straight to the
 * inner buffer without calling the instrumentation. One wrapper serves any Buffer and the other
 * extends FixedSizeBuffer.
 */
package akka.stream.impl

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation

import FixedSizeBuffer.FixedSizeBuffer

/**
 * Keeps the context from enqueue beside its element, so dequeue can report that exact context.
 */
final class InstrumentedBufferElement[T](val elem: T, val context: AnyRef)

final class InstrumentedBuffer[T](buffer: Buffer[InstrumentedBufferElement[T]],
    cnmInstrumentation: AkkaStreamInstrumentation) extends Buffer[T] {

  override def capacity: Int = buffer.capacity

  override def used: Int = buffer.used

  override def isFull: Boolean = buffer.isFull

  override def isEmpty: Boolean = buffer.isEmpty

  override def nonEmpty: Boolean = buffer.nonEmpty

  override def enqueue(elem: T): Unit = {
    val context = cnmInstrumentation.bufferEnqueued(elem)
    buffer.enqueue(new InstrumentedBufferElement(elem, context))
  }

  override def dequeue(): T = {
    val element = buffer.dequeue()
    // Reports removal before returning the element; elements discarded by clear, dropHead or
    // dropTail trigger no instrumentation call.
    cnmInstrumentation.bufferDequeued(element.elem, element.context)
    element.elem
  }

  override def peek(): T = buffer.peek().elem

  override def clear(): Unit = buffer.clear()

  override def dropHead(): Unit = buffer.dropHead()

  override def dropTail(): Unit = buffer.dropTail()

  override def toString(): String = s"InstrumentedBuffer(${buffer.toString})"
}

final class InstrumentedFixedSizeBuffer[T](buffer: FixedSizeBuffer[InstrumentedBufferElement[T]],
    cnmInstrumentation: AkkaStreamInstrumentation) extends FixedSizeBuffer[T](buffer.capacity) {

  override def used: Int = buffer.used

  override def isFull: Boolean = buffer.isFull

  override def isEmpty: Boolean = buffer.isEmpty

  override def nonEmpty: Boolean = buffer.nonEmpty

  override def enqueue(elem: T): Unit = {
    val context = cnmInstrumentation.bufferEnqueued(elem)
    buffer.enqueue(new InstrumentedBufferElement(elem, context))
  }

  override def dequeue(): T = {
    val element = buffer.dequeue()
    cnmInstrumentation.bufferDequeued(element.elem, element.context)
    element.elem
  }

  override def peek(): T = buffer.peek().elem

  override def clear(): Unit = buffer.clear()

  override def dropHead(): Unit = buffer.dropHead()

  override def dropTail(): Unit = buffer.dropTail()

  override def toString(): String = s"InstrumentedFixedSizeBuffer(${buffer.toString})"
}
