/*
 * Holds the connection name contract, the socket logger and the state-change log text.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.buffering.SessionTransport
import com.intellij.platform.split.connection.session.ConnectionCounter

/** A connection with a name that its log lines and threads carry. */
interface Connection {
  val name: String
}

/** The frame transport that the session sends through. */
typealias FrameTransport = SessionTransport

internal object SocketLog {
  /**
   * Logs under SocketConnection's category.
   */
  private val logger = Logger.getInstance(SocketConnection::class.java)

  fun logger(): Logger = logger
}

/**
 * With no old state, PendingValue gives "Connection state: Connected"; PendingValue to ErrorValue
 * gives "Connection state: Connected -> Closed".
 */
internal fun describeState(old: ConnectionCounter?, new: ConnectionCounter): String =
  if (old == null) "Connection state: $new" else "Connection state: $old -> $new"
