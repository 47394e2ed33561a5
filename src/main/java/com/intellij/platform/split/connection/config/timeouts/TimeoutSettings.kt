/*
 * Gives socket code the transport termination delay through one shared instance.
 * terminationTimeout hands over a lambda that reads
 * TransportTimeouts.transportLifetimeTerminationDelay when it is evaluated, not a value captured
 * at the call.
 */
package com.intellij.platform.split.connection.config.timeouts

import com.intellij.platform.split.connection.transport.timeouts.TimeoutValue
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts

/** The socket's view of [TransportTimeouts]. */
class TimeoutSettings private constructor() {
  fun terminationTimeout(): TimeoutValue = TimeoutValue { TransportTimeouts.transportLifetimeTerminationDelay }

  companion object {
    val instance: TimeoutSettings = TimeoutSettings()
  }
}
