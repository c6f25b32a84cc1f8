package play.instrument

/**
 * Get the name of the request, as determined by this module.
 */
object ClientContext {

  /**
   * Per-thread value; a thread that never set a name reads empty.
   */
  private val _requestName: ThreadLocal[String] = new ThreadLocal[String] {
    override def initialValue(): String = ""
  }

  def requestName: String = _requestName.get()

  def clearRequestName(): Unit = _requestName.set("")

  def setRequestName(name: String): Unit = _requestName.set(name)
}
