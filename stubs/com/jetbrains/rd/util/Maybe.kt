// Stand-in for the host framework's utilities (com.jetbrains.rd.util): an optional value and the default error logger.
package com.jetbrains.rd.util

sealed class Maybe<out T> {
  abstract val asNullable: T?

  object None : Maybe<Nothing>() {
    override val asNullable: Nothing? get() = null
  }

  data class Just<out T>(val value: T) : Maybe<T>() {
    override val asNullable: T get() = value
  }
}

/** A logger of the framework's errors. */
fun interface ILogger {
  fun log(message: Any?, throwable: Throwable?)
}

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: ILogger = ILogger { message, throwable ->
    com.intellij.openapi.diagnostic.Logger.getInstance("#rd").error(message?.toString(), throwable)
  }
}

fun ILogger.error(message: Any?, throwable: Throwable? = null) = log(message, throwable)
