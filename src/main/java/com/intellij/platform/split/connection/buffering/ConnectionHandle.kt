package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.session.buffering.frames.Frame

internal class ConnectionHandle(
  val connection: Frame,
  val id: Long,
)
