/*
 * Provides helpers for quiche results and native values. Error codes map to names, and negative
 * results become IOExceptions. C bools convert to and from Kotlin Booleans. An InetSocketAddress
 * is written into native memory as a QuicheSockAddr, whose size travels with its pointer.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

object QuicheCommon {
  /**
   * Done is returned when there is simply nothing more to do; isQuicheErrDone lets callers tell it
   * apart from real errors.
   */
  private const val QUICHE_ERR_DONE = -1L
  /**
   * Ordered so that error code -n names entry n - 1.
   */
  private val errorNames = listOf("DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE",
                                  "INVALID_STREAM_STATE", "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL",
                                  "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL", "STREAM_STOPPED", "STREAM_RESET")

  /**
   * For example, -1 gives DONE and -5 gives INVALID_PACKET; -17, or any code of zero or more,
   * falls outside the list and gives "error <code>".
   */
  fun getQuicheErrorName(code: Int): String = errorNames.getOrNull(-code - 1) ?: "error $code"

  /** Throws when [value], a quiche result, is an error code. */
  fun assertQuicheError(message: String, value: Long) {
    // Any negative value throws, Done included; the name is appended to message, so -10 gives
    // "application protocols: TLS_FAIL".
    if (value < 0) throw IOException(message + getQuicheErrorName(value.toInt()))
  }

  fun Long.isQuicheErrDone(): Boolean = this == QUICHE_ERR_DONE
  /**
   * Any nonzero byte is true, as in C.
   */
  fun Byte.toBoolean(): Boolean = this != 0.toByte()
  fun Boolean.toByte(): Byte = if (this) 1 else 0
  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}

/** A socket address in the native `sockaddr_in`/`sockaddr_in6` layout of Linux. */
class QuicheSockAddr(val quicheSockAddr: Memory) {
  /**
   * The memory's byte size, which is passed to quiche together with the pointer.
   */
  val nativeSize: NativeSize get() = NativeSize(quicheSockAddr.size())

  fun size(): Int = quicheSockAddr.size().toInt()
}

val InetSocketAddress.quicheSockAddr: QuicheSockAddr
  get() {
    // ip holds 4 bytes for IPv4 and 16 for IPv6.
    val ip = address.address
    // ByteBuffer.allocate zero-fills, so unwritten bytes stay zero: IPv4 writes 2+2+4 = 8 of 16
    // bytes, and IPv6 writes 2+2+4+16 = 24 of 28.
    val bytes = ByteBuffer.allocate(if (address is Inet4Address) 16 else 28)
    // The family field is written in native byte order.
    bytes.order(ByteOrder.nativeOrder()).putShort(if (address is Inet4Address) 2 else 10)
    // The port goes in network byte order; toShort keeps the low 16 bits, so ports above 32767
    // come out right when read as unsigned.
    bytes.order(ByteOrder.BIG_ENDIAN).putShort(port.toShort())
    // The IPv6 form has a zero int between the port and the address.
    if (address !is Inet4Address) bytes.putInt(0)
    bytes.put(ip)
    return QuicheSockAddr(Memory(bytes.capacity().toLong()).apply { write(0, bytes.array(), 0, bytes.capacity()) })
  }
