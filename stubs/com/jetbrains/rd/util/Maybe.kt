// Stand-in for the host framework's utilities (com.jetbrains.rd.util): an optional value and the default error logger.
package com.jetbrains.rd.util

import com.intellij.openapi.diagnostic.Logger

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
fun interface ErrorLogger {
  fun log(message: String?, throwable: Throwable?)
}

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: ErrorLogger = ErrorLogger(Logger.getInstance(RdDefaultErrorLoggerHolder::class.java)::error)
}

fun ErrorLogger.error(message: String?, throwable: Throwable? = null) = log(message, throwable)
