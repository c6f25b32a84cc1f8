// Stand-in for Akka Streams' internal buffers (stubs/): a bounded FIFO of elements in a fixed-size
// ring, which both factories return.
package akka.stream.impl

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
  /**
   * This stub ignores effectiveMaxBufferSize and always builds a fixed-size ring, unlike Akka,
   * which picks its buffer kind from size and that limit.
   */
  def apply[T](size: Int, effectiveMaxBufferSize: Int): Buffer[T] = new FixedSizeBuffer.FixedSizeBuffer[T](size)
}

object FixedSizeBuffer {
  def apply[T](size: Int): FixedSizeBuffer[T] = new FixedSizeBuffer[T](size)

  class FixedSizeBuffer[T](val capacity: Int) extends Buffer[T] {
    private val elements = new Array[Any](capacity)
    private var head = 0
    private var count = 0

    def used: Int = count
    def isFull: Boolean = count == capacity
    def isEmpty: Boolean = count == 0
    def nonEmpty: Boolean = count != 0

    def enqueue(elem: T): Unit = {
      if (isFull) throw new IllegalStateException("buffer is full")
      elements((head + count) % capacity) = elem
      count += 1
    }

    def dequeue(): T = {
      val elem = peek()
      elements(head) = null
      head = (head + 1) % capacity
      count -= 1
      elem
    }

    def peek(): T = {
      if (isEmpty) throw new NoSuchElementException("buffer is empty")
      elements(head).asInstanceOf[T]
    }

    def clear(): Unit = while (nonEmpty) dropHead()

    def dropHead(): Unit = if (nonEmpty) dequeue()

    def dropTail(): Unit = if (nonEmpty) {
      count -= 1
      elements((head + count) % capacity) = null
    }
  }
}
