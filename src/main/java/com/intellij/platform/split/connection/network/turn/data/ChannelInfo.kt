/*
 * Holds a peer's channel number, its binding state and its expiry, all measured against
 * TurnClient.PERMISSION_LIFETIME rather than against a channel lifetime of its own.
 */
package com.intellij.platform.split.connection.network.turn.data

import com.intellij.platform.split.connection.network.turn.TurnClient
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.TimeSource

/** A channel bound to a peer; binding it again refreshes both the channel and the peer's permission. */
class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress) {
  /**
   * Starts as BINDING; TurnRelayedSocket.send uses the channel only once it is ACTIVE.
   */
  val state = AtomicReference(ChannelState.BINDING)

  /**
   * Starts at the moment of creation, so a new channel reports isRefreshRequired until
   * updateChannelLifetimeFromNow runs.
   */
  @Volatile
  var expiresAt = TimeSource.Monotonic.markNow()

  /** Due when half of the permission that the binding holds is gone (it ends before the channel does). */
  val isRefreshRequired: Boolean
    get() = (expiresAt - TurnClient.PERMISSION_LIFETIME / 2).hasPassedNow()

  fun updateChannelLifetimeFromNow() {
    expiresAt = TimeSource.Monotonic.markNow() + TurnClient.PERMISSION_LIFETIME
  }
}
