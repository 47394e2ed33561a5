/*
 * Only what a session needs from a transport: whether it is open, receiving control frames, and
 * sending any frame. ConnectionImpl provides exactly these members.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame

/** A frame transport as the session uses it: control frames are received, every frame is sent. */
interface SessionTransport {
  val isOpen: Boolean

  suspend fun receive(): ControlFrame

  fun sendFrame(frame: Frame)
}
