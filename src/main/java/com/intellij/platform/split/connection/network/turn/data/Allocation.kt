/*
 * The constructor and updateLifetimeFromNow both record the granted duration and an expiry
 * measured on the monotonic clock. isRefreshRequired then checks the midpoint between the last
 * update and that expiry.
 */
package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlin.time.Duration
import kotlin.time.TimeSource
import org.ice4j.TransportAddress

/** A relay on the TURN server; its [lifetime] ends when it is replaced or the client ends. */
class Allocation(val relayedAddress: TransportAddress, val lifetime: LifetimeDefinition, duration: Duration) {
  @Volatile
  var duration = duration
    private set

  @Volatile
  var expiresAt = TimeSource.Monotonic.markNow() + duration
    private set

  /** Due when half of the lifetime the server granted is gone. */
  val isRefreshRequired: Boolean
    get() = (expiresAt - duration / 2).hasPassedNow()

  /**
   * Restarts the clock and moves the refresh point: 10 minutes granted now makes a refresh due 5
   * minutes from now.
   */
  fun updateLifetimeFromNow(duration: Duration) {
    this.duration = duration
    expiresAt = TimeSource.Monotonic.markNow() + duration
  }
}
