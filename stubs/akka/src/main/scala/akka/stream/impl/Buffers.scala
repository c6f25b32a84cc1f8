// Stand-in for Akka Streams' internal buffers (stubs/): a bounded FIFO of elements, as a fixed-size
// ring or, above the maximum fixed size, a growing queue with the same bound.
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
  def apply[T](size: Int, effectiveMaxBufferSize: Int): Buffer[T] =
    if (size <= effectiveMaxBufferSize) new FixedSizeBuffer.ModuloFixedSizeBuffer[T](size) else new BoundedBuffer[T](size)
}

object FixedSizeBuffer {
  def apply[T](size: Int): FixedSizeBuffer[T] = new ModuloFixedSizeBuffer[T](size)

  abstract class FixedSizeBuffer[T](val capacity: Int) extends Buffer[T] {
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

    override def toString: String =
      (0 until count).map(i => elements((head + i) % capacity)).mkString("FixedSizeBuffer(", ", ", ")")
  }

  final class ModuloFixedSizeBuffer[T](size: Int) extends FixedSizeBuffer[T](size)
}

final class BoundedBuffer[T](val capacity: Int) extends Buffer[T] {
  private val queue = new java.util.ArrayDeque[T]()

  def used: Int = queue.size
  def isFull: Boolean = used == capacity
  def isEmpty: Boolean = queue.isEmpty
  def nonEmpty: Boolean = !isEmpty

  def enqueue(elem: T): Unit = {
    if (isFull) throw new IllegalStateException("buffer is full")
    queue.addLast(elem)
  }

  def dequeue(): T = {
    if (isEmpty) throw new NoSuchElementException("buffer is empty")
    queue.removeFirst()
  }

  def peek(): T = {
    if (isEmpty) throw new NoSuchElementException("buffer is empty")
    queue.peekFirst()
  }

  def clear(): Unit = queue.clear()
  def dropHead(): Unit = queue.pollFirst()
  def dropTail(): Unit = queue.pollLast()

  override def toString: String = queue.toArray.mkString("BoundedBuffer(", ", ", ")")
}
