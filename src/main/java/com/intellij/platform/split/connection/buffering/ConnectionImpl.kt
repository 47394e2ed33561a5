/*
 * Wraps a frame connection so a session can send and receive through it while the wire can be
 * switched off or slowed down. A send goes straight to the frame connection unless a positive
 * delay is set. In that case a single daemon thread, created on first use, writes each frame after
 * the delay and logs any write failure. receive reads the connection's control frames.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.time.Duration

/**
 * The controllable face of a [FrameConnection] over [channel]: [setState] turns the wire off and on,
 * [setDelay] holds every frame back for the given time before it is written.
 */
internal class ConnectionImpl(val frames: FrameConnection, private val channel: ByteChannel) : ConnectionController {
  @Volatile private var enabled = true
  @Volatile private var delay: Duration? = null
  private val delayed by lazy { Executors.newSingleThreadScheduledExecutor { Thread(it, frames.name).apply { isDaemon = true } } }

  /**
   * Switching the wire off only makes isOpen false; sendFrame then throws ClosedChannelException,
   * just as it does for a closed channel.
   */
  override val isOpen: Boolean get() = enabled && channel.isOpen

  override suspend fun receive(): ControlFrame = frames.read()

  override fun sendFrame(frame: Frame) {
    if (!isOpen) throw ClosedChannelException()
    val delay = delay
    if (delay == null || !delay.isPositive()) {
      frames.write(frame)
    }
    else {
      delayed.schedule({ runCatching { frames.write(frame) }.onFailure { logger.warn(frames.name, it) } },
                       delay.inWholeMicroseconds, TimeUnit.MICROSECONDS)
    }
  }

  override fun setState(state: Boolean) {
    logger.info("${frames.name}: wire ${if (state) "on" else "off"}")
    enabled = state
  }

  override fun setDelay(delay: Duration?) {
    logger.info("${frames.name}: delay $delay")
    this.delay = delay
  }
}
