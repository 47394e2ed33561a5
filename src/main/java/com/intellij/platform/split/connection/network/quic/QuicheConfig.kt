/*
 * Creates a native quiche config on construction, then sets its idle timeout and the application
 * protocols it offers. Both setters write into the same native config that pointer later hands to
 * connections.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.sun.jna.Pointer
import java.time.Duration

/** A native quiche configuration; [pointer] is handed to the connection that it configures. */
class QuicheConfig {
  val pointer: Pointer = Quiche.library.quiche_config_new(Quiche.PROTOCOL_VERSION)

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    // Whole milliseconds; any finer part of idleTimeout is truncated.
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  /** The application protocols offered in the handshake, in order of preference. */
  fun setSupportedProtocols(vararg protocols: String) {
    // Each protocol becomes one length byte followed by its bytes, so "h3" and "hq" give
    // 2,h,3,2,h,q.
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    // A negative result throws, with the quiche error name after the prefix.
    assertQuicheError("application protocols: ", Quiche.library.quiche_config_set_application_protos(pointer, wire, wire.size.toNativeSize()).toLong())
  }
}
