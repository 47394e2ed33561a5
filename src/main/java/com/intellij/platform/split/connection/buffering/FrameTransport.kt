/*
 * Subscriptions and error handlers are tied to a lifetime. The order the example jobs follow is
 * subscribe, start, read the control frames, and then close.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Frames over a byte channel. After [start], [read] hands out the control frames of the first phase;
 * [close] ends that phase and from then on every frame and error goes to the subscribers.
 */
interface FrameTransport {
  fun write(frame: Frame)

  suspend fun read(): ControlFrame

  fun subscribe(lifetime: Lifetime, filter: (Frame) -> Boolean, handler: (Frame) -> Unit)

  fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit)

  fun close()

  fun start()
}
