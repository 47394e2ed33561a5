/*
 * Presents a QUIC stream as a blocking ByteChannel over three queues, which the connection's own
 * thread fills and drains. read polls in 100 ms turns while the channel is open. write copies the
 * bytes out and wakes that thread. close moves connected to ErrorValue and wakes the thread as
 * well.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.socket.Connection
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.util.concurrent.BlockingDeque
import java.util.concurrent.TimeUnit

/**
 * Shared by the QUIC classes of this package.
 */
internal val logger: Logger = Logger.getInstance(QuicStreamTransport::class.java)

/** The handshake did not complete within the idle timeout. */
class QuicTimeoutException(message: String) : IOException(message)

/**
 * A stream of a QUIC connection as a byte channel: what is written goes to [toSendQueue], what is read comes
 * from [receivedQueue]; the connection's own thread moves both and is woken through [wakeupQueue].
 * The channel is open while [connected] is initial or connected; reads end once it is neither and all is read.
 */
internal abstract class QuicStreamTransport : ByteChannel, Connection {
  // isOpen derives from this property, so there is no separate closed flag.
  abstract val connected: ObservableProperty
  protected abstract val receivedQueue: BlockingDeque<ByteArray>
  protected abstract val toSendQueue: BlockingDeque<ByteArray>
  // This class only ever adds true to it; each element serves as a wake-up.
  protected abstract val wakeupQueue: BlockingDeque<Boolean>

  override fun isOpen(): Boolean = ObservableProperty.isActive(connected)

  override fun read(dst: ByteBuffer): Int {
    while (true) {
      // open is read before polling, so a stream that closes mid-wait is polled once more without
      // waiting, which drains what arrived before -1 is returned.
      val open = isOpen
      val chunk = receivedQueue.poll(if (open) 100 else 0, TimeUnit.MILLISECONDS)
      if (chunk != null) {
        // Delivers only what fits: a 10-byte chunk read into a 4-byte buffer returns 4 and puts
        // the last 6 bytes back at the head, keeping their order. When dst has no room, 0 is
        // returned and the whole chunk goes back.
        val length = minOf(chunk.size, dst.remaining())
        dst.put(chunk, 0, length)
        if (length < chunk.size) receivedQueue.addFirst(chunk.copyOfRange(length, chunk.size))
        return length
      }
      if (!open) return -1
    }
  }

  override fun write(src: ByteBuffer): Int {
    // Writes after close fail at once, though bytes queued before close stay in the queue.
    if (!isOpen) throw ClosedChannelException()
    // Takes every remaining byte, so the full length is always reported and src ends at its limit.
    val bytes = ByteArray(src.remaining()).also { src.get(it) }
    toSendQueue.add(bytes)
    wakeupQueue.add(true)
    return bytes.size
  }

  override fun close() {
    connected.tryUpdate(ErrorValue)
    // Wakes the connection's thread so that it acts on the changed status.
    wakeupQueue.add(true)
  }
}
