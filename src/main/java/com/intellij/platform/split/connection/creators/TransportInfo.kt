/*
 * Wraps a made transport with its name and the byte channel under it, and records which retry
 * count produced it once the transport is attached. A process-wide marker string that any thread
 * can read is kept alongside.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.buffering.ConnectionController
import java.nio.channels.ByteChannel

/**
 * A transport that a [TransportCreator] made: its frame transport with its controllable face, and the channel
 * under it (closing the channel drops the transport).
 */
internal class TransportInfo(
  val name: String,
  val frameTransport: ConnectionController,
  private val channel: ByteChannel,
) {
  /** The retry count of the attempt that made this transport, once it is attached; -1 before. */
  @Volatile var retryCount: Int = -1
    /**
     * Only attach writes the count, so -1 means the transport was never attached.
     */
    private set

  /**
   * May be called more than once; the last call wins.
   */
  fun attach(retryCount: Int) {
    this.retryCount = retryCount
  }

  fun channel(): ByteChannel = channel

  /**
   * String templates and logs show the transport by its name.
   */
  override fun toString(): String = name

  companion object {
    /** Marks what the registry is doing; set back when no attempt is running. */
    @Volatile private var currentMarker: String = ""

    /**
     * A read-only view; writes go through setMarker.
     */
    val marker: String get() = currentMarker

    fun setMarker(marker: String) {
      currentMarker = marker
    }
  }
}
