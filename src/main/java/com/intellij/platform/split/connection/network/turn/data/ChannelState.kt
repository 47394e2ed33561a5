/*
 * The two stages of a binding: reserved, then confirmed.
 */
package com.intellij.platform.split.connection.network.turn.data

enum class ChannelState {
  /** The channel number is reserved for the peer, the server has not confirmed the binding yet. */
  BINDING,
  ACTIVE
}
