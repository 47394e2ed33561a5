/*
 * Each of the three timeouts sits in a volatile field with a default, a getter and a setter, and
 * the name constants label them. A value set on any thread is seen by the next read. Setters
 * accept any Duration, zero or negative included; pingsTurn alone raises the pings interval to at
 * least 10 ms.
 */
package com.intellij.platform.split.connection.transport.timeouts

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The transports' timeouts, settable at run time (the control-center tab sets them).
 * The termination delay is how long a transport's lifetime waits on termination before it cancels its work.
 */
object TransportTimeouts {
  const val connectionIdleTimeoutName: String = "Connection idle timeout"
  const val pingsIntervalName: String = "Pings interval"
  const val transportLifetimeTerminationDelayName: String = "Transport lifetime termination delay"

  val defaultConnectionIdleTimeout: Duration = 10.seconds
  val defaultPingsInterval: Duration = 5.seconds
  val defaultTransportLifetimeTerminationDelay: Duration = 5.seconds

  @Volatile private var idleTimeout = defaultConnectionIdleTimeout
  @Volatile private var interval = defaultPingsInterval
  @Volatile private var terminationDelay = defaultTransportLifetimeTerminationDelay

  val connectionIdleTimeout: Duration get() = idleTimeout
  val pingsInterval: Duration get() = interval
  val transportLifetimeTerminationDelay: Duration get() = terminationDelay

  /**
   * No check on the value; it takes effect at each reader's next read.
   */
  fun setConnectionIdleTimeout(value: Duration) { idleTimeout = value }
  fun setPingsInterval(value: Duration) { interval = value }
  fun setTransportLifetimeTerminationDelay(value: Duration) { terminationDelay = value }
}

/** A timeout read at the moment it is used, so that a change reaches the next user. */
class TimeoutValue(private val read: () -> Duration) {
  /**
   * Both forms call read each time, so neither caches.
   */
  val value: Duration get() = read()
  fun value(): Duration = read()
}
