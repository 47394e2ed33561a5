/*
 * Frames are turned into bytes through FrameCodec, and parseFrom reads them back into the matching
 * type. A data frame carries a number, an ack and a payload; ack and resume frames carry one int,
 * and ping and pong frames carry one long. ResumeFrame extends AckFrame, so a check for AckFrame
 * also matches resume frames.
 */
package com.intellij.platform.split.connection.session.protocol.buffering

import java.nio.ByteBuffer

/** A frame as it crosses a transport; [buffer] is its encoding, a type byte followed by the frame's fields. */
sealed class Frame {
  abstract fun buffer(): ByteBuffer
}

/** A frame of the connection's own protocol, exchanged while a transport is being taken into use. */
sealed class ControlFrame : Frame()

/** Acknowledges every data frame up to [confirmedNumber]. */
open class AckFrame(val confirmedNumber: Int) : ControlFrame() {
  /**
   * 5 bytes: the ACK type, then the 4-byte number.
   */
  override fun buffer(): ByteBuffer = FrameCodec.encode(FrameCodec.ACK, confirmedNumber)
  override fun toString(): String = "AckFrame(confirmedNumber=$confirmedNumber)"
}

/**
 * Opens a replaced transport: acknowledges what the sender received so far, and asks the peer for its own
 * acknowledgement, which is a resume frame in turn.
 */
class ResumeFrame(lastReceivedNumber: Int) : AckFrame(lastReceivedNumber) {
  /**
   * Overrides the type byte, so the frame parses back as ResumeFrame rather than AckFrame.
   */
  override fun buffer(): ByteBuffer = FrameCodec.encode(FrameCodec.RESUME, confirmedNumber)
  override fun toString(): String = "ResumeFrame(lastReceivedNumber=$confirmedNumber)"
}

/** A numbered frame of payload; [ack] is the last number the sender has received. */
data class DataFrame(val number: Int, val ack: Int, val bytes: ByteArray) : Frame() {
  val size: Int get() = bytes.size

  /**
   * 1 + 4 + 4 + payload bytes; a 3-byte payload gives 12.
   */
  override fun buffer(): ByteBuffer = FrameCodec.encode(FrameCodec.DATA, number, ack, bytes)
  override fun toString(): String = "DataFrame(number=$number, ack=$ack, size=$size)"
}

/** Measures the round trip of a transport: a ping is answered by a pong carrying the same [time]. */
class PingFrame(val time: Long, val isPong: Boolean = false) : Frame() {
  /**
   * 9 bytes: type PING or PONG, then the 8-byte time.
   */
  override fun buffer(): ByteBuffer = FrameCodec.encodePing(time, isPong)
  override fun toString(): String = if (isPong) "Pong($time)" else "Ping($time)"
}

/**
 * The message names the expected class's simple name and the frame's toString.
 */
class FrameException(expected: Class<*>, frame: Frame) :
  Exception("Expected a ${expected.simpleName}, received $frame")

object FrameCodec {
  internal const val DATA: Byte = 1
  internal const val ACK: Byte = 2
  internal const val RESUME: Byte = 3
  private const val PING: Byte = 4
  private const val PONG: Byte = 5

  internal fun encode(type: Byte, number: Int, ack: Int = 0, bytes: ByteArray? = null): ByteBuffer {
    // Exact size: 5 when bytes is null (the ack argument is then not written), 9 + payload
    // otherwise.
    val buffer = ByteBuffer.allocate(1 + Int.SIZE_BYTES + if (bytes == null) 0 else Int.SIZE_BYTES + bytes.size)
    buffer.put(type).putInt(number)
    // An empty array still writes the ack, giving 9 bytes.
    if (bytes != null) buffer.putInt(ack).put(bytes)
    // rewind returns the position to the type byte; the limit equals the written length because
    // the allocation was exact.
    return buffer.rewind()
  }

  internal fun encodePing(time: Long, isPong: Boolean): ByteBuffer =
    ByteBuffer.allocate(1 + Long.SIZE_BYTES).put(if (isPong) PONG else PING).putLong(time).rewind()

  fun resumeFrame(lastReceivedNumber: Int): ControlFrame = ResumeFrame(lastReceivedNumber)

  /** Decodes the frame held by the remaining bytes of [buffer]. */
  fun parseFrom(buffer: ByteBuffer): Frame = when (val type = buffer.get()) {
    DATA -> {
      val number = buffer.int
      val ack = buffer.int
      // The payload takes everything left, so the buffer must end where the frame ends or the
      // extra bytes join the payload.
      DataFrame(number, ack, ByteArray(buffer.remaining()).also { buffer.get(it) })
    }
    // Bytes after the number are left unread.
    ACK -> AckFrame(buffer.int)
    RESUME -> ResumeFrame(buffer.int)
    // Ping and pong share one layout; only the type byte sets isPong.
    PING, PONG -> PingFrame(buffer.long, type == PONG)
    else -> throw IllegalArgumentException("Unknown frame type $type")
  }
}
