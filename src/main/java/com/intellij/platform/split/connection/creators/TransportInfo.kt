package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.buffering.ConnectionImpl
import java.nio.channels.ByteChannel

/**
 * A transport that a [TransportCreator] made: the frames over [channel], seen through their controllable face
 * [frameTransport].
 */
internal class TransportInfo(val name: String, val frameTransport: ConnectionImpl, private val channel: ByteChannel) {
  fun channel(): ByteChannel = channel

  /** Starts reading frames; [retryCount] is how many retries the transport's creator was given. */
  fun attach(retryCount: Int) {
    TransportLogs.logger().debug { "$name: attached (retries: $retryCount)" }
    frameTransport.frames.start()
  }

  companion object {
    @Volatile
    var marker: String = ""
      private set

    fun setMarker(value: String) {
      marker = value
    }
  }
}
