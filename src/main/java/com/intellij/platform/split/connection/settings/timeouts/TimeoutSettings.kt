/*
 * Gives the session the transport termination delay as its soft cancellation timeout.
 */
package com.intellij.platform.split.connection.settings.timeouts

import com.intellij.platform.split.connection.transport.timeouts.TimeoutValue
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts

/** The session's view of [TransportTimeouts]. */
object TimeoutSettings {
  val softCancellationTimeout: TimeoutValue = TimeoutValue { TransportTimeouts.transportLifetimeTerminationDelay }
}
