/*
 * Binds the native quiche library through JNA: each interface method maps by name to the C
 * function of the same name. The library is loaded lazily, once, on the first use of library.
 * Connection handles pass as PointerByReference and sizes as NativeSize. Results that are sizes or
 * ints carry quiche's negative error codes, which QuicheCommon turns into names or exceptions.
 */
package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.nio.ByteBuffer

/** The binding of the native quiche library: the functions that the QUIC transport calls. Booleans are C `bool` bytes. */
@Suppress("FunctionName")
interface Quiche : Library {
  /**
   * Receives PROTOCOL_VERSION from QuicheConfig.
   */
  fun quiche_config_new(version: Int): Pointer
  fun quiche_config_set_max_idle_timeout(config: Pointer, millis: Long)
  /**
   * protos is the length-prefixed wire form built by QuicheConfig.setSupportedProtocols.
   */
  fun quiche_config_set_application_protos(config: Pointer, protos: ByteArray, protosLength: NativeSize): Int

  /**
   * local and peer point to native socket addresses, such as those of QuicheSockAddr, each with
   * its byte length; scid is the source connection id.
   */
  fun quiche_connect(serverName: String, scid: ByteArray, scidLength: NativeSize,
                     local: Pointer, localLength: NativeSize, peer: Pointer, peerLength: NativeSize,
                     config: Pointer): PointerByReference

  /**
   * Gives the time left until quiche_conn_on_timeout must be called.
   */
  fun quiche_conn_timeout_as_nanos(connection: PointerByReference): Long
  fun quiche_conn_timeout_as_millis(connection: PointerByReference): Long
  fun quiche_conn_on_timeout(connection: PointerByReference)
  /**
   * Feeds one received datagram into the connection; info carries the addresses involved.
   */
  fun quiche_conn_recv(connection: PointerByReference, buffer: ByteBuffer, length: NativeSize, info: quiche_recv_info): NativeSize
  /**
   * Fills out with the next datagram to send; Done means nothing is left to send, which
   * isQuicheErrDone tests.
   */
  fun quiche_conn_send(connection: PointerByReference, out: ByteBuffer, length: NativeSize, info: quiche_send_info): NativeSize
  /**
   * These return C bool bytes, read with QuicheCommon's Byte.toBoolean.
   */
  fun quiche_conn_is_established(connection: PointerByReference): Byte
  fun quiche_conn_is_in_early_data(connection: PointerByReference): Byte
  fun quiche_conn_is_closed(connection: PointerByReference): Byte
  /**
   * Returns an iterator over readable stream ids, which is walked with quiche_stream_iter_next and
   * released with quiche_stream_iter_free.
   */
  fun quiche_conn_readable(connection: PointerByReference): Pointer
  /**
   * Writes the next id into streamId, and returns false once no ids are left.
   */
  fun quiche_stream_iter_next(iterator: Pointer, streamId: LongByReference): Byte
  fun quiche_stream_iter_free(iterator: Pointer)
  /**
   * fin is a one-byte buffer that receives the end-of-stream flag.
   */
  fun quiche_conn_stream_recv(connection: PointerByReference, streamId: Long, out: ByteBuffer, length: NativeSize, fin: ByteBuffer): NativeSize
  /**
   * fin marks these bytes as the last of the stream.
   */
  fun quiche_conn_stream_send(connection: PointerByReference, streamId: Long, buffer: ByteArray, length: NativeSize, fin: Byte): NativeSize
  /**
   * reason may be null with a zero length; app separates application errors from transport errors.
   */
  fun quiche_conn_close(connection: PointerByReference, app: Byte, error: Long, reason: Pointer?, reasonLength: NativeSize): Int
  /**
   * The handle must not be used after this call.
   */
  fun quiche_conn_free(connection: PointerByReference)

  companion object {
    const val PROTOCOL_VERSION: Int = 1

    // lazy makes the load one-time and thread-safe; a missing native library fails at first access
    // rather than when the class loads.
    val library: Quiche by lazy { Native.load("quiche", Quiche::class.java) }
  }
}
