// Stand-in for the host IDE's logger (com.intellij.openapi.diagnostic): prints to stderr with the level and
// the logger's name; debug and trace only when enabled by -Dlog.level=debug or -Dlog.level=trace.
package com.intellij.openapi.diagnostic

import kotlinx.coroutines.CancellationException
import java.time.LocalTime

class Logger private constructor(private val name: String) {
  val isDebugEnabled: Boolean get() = level <= 1
  val isTraceEnabled: Boolean get() = level == 0

  fun trace(message: String?) { if (isTraceEnabled) print("TRACE", message, null) }
  fun debug(message: String?, t: Throwable? = null) { if (isDebugEnabled) print("DEBUG", message, t) }
  fun info(message: String?, t: Throwable? = null) = print("INFO", message, t)
  fun warn(message: String?, t: Throwable? = null) = print("WARN", message, t)
  fun warn(t: Throwable) = print("WARN", t.message, t)
  fun error(message: String?, t: Throwable? = null) = print("ERROR", message, t)

  private fun print(levelName: String, message: String?, t: Throwable?) {
    val text = "${LocalTime.now()} $levelName [${Thread.currentThread().name}] $name - ${message ?: ""}"
    synchronized(System.err) {
      System.err.println(text)
      t?.printStackTrace()
    }
  }

  companion object {
    /**
     * Read once when the class loads; the IDE can change a category's level at runtime.
     */
    private val level: Int = when (System.getProperty("log.level")?.lowercase()) {
      "trace" -> 0
      "debug" -> 1
      else -> 2
    }

    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message(), null)
}

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

/** The value, or null after logging the failure; a cancellation is passed on. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure {
  if (it is CancellationException) throw it
  logger.error(it.message, it)
}.getOrNull()
