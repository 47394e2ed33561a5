/*
 * Pairs a Frame with a Long id in one read-only holder.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.session.protocol.buffering.Frame

internal class ConnectionHandle(
  val connection: Frame,
  val id: Long,
)
