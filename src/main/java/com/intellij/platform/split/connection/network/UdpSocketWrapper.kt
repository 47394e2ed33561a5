/*
 * Implements the dispatch over one DatagramSocket, with a daemon thread that loops on receive into
 * a single reused 65536-byte packet. Each datagram is copied out and handed to its sender's
 * handler, or to every remaining handler when the sender has none. Ending the lifetime closes the
 * socket, which makes receive throw and stops the thread. The handler collections are concurrent
 * because registrations come from threads other than the receiver.
 */
package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** [IDatagramSocketWrapper] over a UDP [socket]: a thread of its own receives until [lifetime] ends and closes the socket. */
class UdpSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  /**
   * Holds at most one handler per address; a later registration replaces the earlier one.
   */
  private val byAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  /**
   * Null while the socket is unbound.
   */
  override val localAddress: InetSocketAddress? get() = socket.localSocketAddress as InetSocketAddress?

  init {
    lifetime.onTermination { socket.close() }
    // The thread name reads localAddress once, at start.
    thread(isDaemon = true, name = "UDP $localAddress") {
      // 65536 bytes holds any datagram, so nothing is truncated.
      val packet = DatagramPacket(ByteArray(65536), 65536)
      while (true) {
        // receive shrinks length to the size of the datagram it got; resetting length on each turn
        // makes the whole buffer available again.
        packet.length = packet.data.size
        try {
          socket.receive(packet)
        }
        catch (e: IOException) {
          // Any IOException ends the thread, including the one caused by closing at lifetime end,
          // and no handler is told.
          break
        }
        val from = packet.socketAddress as InetSocketAddress
        // Copied because the next receive reuses the buffer, while handlers may keep the bytes.
        val bytes = packet.data.copyOf(packet.length)
        // Handlers run on the receiver thread, so a slow handler delays every later datagram; the
        // remaining handlers run only when no address handler exists.
        byAddress[from]?.invoke(bytes) ?: remaining.forEach { it(from, bytes) }
      }
    }
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    byAddress[address] = handler
    // The two-argument remove deletes only this handler, so ending an older registration leaves a
    // newer handler for the same address in place.
    lifetime.onTermination { byAddress.remove(address, handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remaining.add(handler)
    // remove drops one equal entry, so a handler added twice stays until both lifetimes end.
    lifetime.onTermination { remaining.remove(handler) }
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }
}
