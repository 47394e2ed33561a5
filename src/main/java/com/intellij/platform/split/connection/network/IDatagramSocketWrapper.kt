/*
 * Declares a datagram socket that dispatches incoming datagrams: the handler for the exact sender
 * address takes that sender's datagrams, and every other datagram goes to all remaining-packets
 * handlers. Each registration ends with its lifetime.
 */
package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress

/** A datagram socket whose received datagrams go to handlers: those of the sender's address, else the remaining ones. */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /**
   * These handlers receive the sender along with the bytes, because they may serve many addresses.
   */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  /**
   * A failed send reaches the caller as an IOException.
   */
  @Throws(IOException::class)
  fun send(bytes: ByteArray, address: InetSocketAddress)
}
