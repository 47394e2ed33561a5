/*
 * Holds the connection states, whose toString texts show in state messages, and a process-wide
 * mutable count in the companion.
 */
package com.intellij.platform.split.connection.session

/**
 * The state of a connection as [ObservableProperty] keeps it: [ConnectionStatus] is the initial state,
 * [PendingValue] connected, [ErrorValue] closed, [LockedValue] failed with its cause.
 */
sealed class ConnectionCounter {
  companion object {
    /**
     * A plain static field, visible to Java as a static; current() reads it as it stands.
     */
    @JvmStatic
    var count: Int = 0

    fun current(): Int = count
  }
}

object ConnectionStatus : ConnectionCounter() {
  const val DISCONNECTED: String = "Disconnected"
  override fun toString(): String = DISCONNECTED
}

object PendingValue : ConnectionCounter() {
  override fun toString(): String = "Connected"
}

object ErrorValue : ConnectionCounter() {
  override fun toString(): String = "Closed"
}

/**
 * A data class, so two values are equal when their causes are equal.
 */
data class LockedValue(val cause: Throwable) : ConnectionCounter()

object ChangingValue : ConnectionCounter() {
  override fun toString(): String = "Changing"
}
