/*
 * Shows a frame session outliving its transport. Client and peer sessions start on one loopback
 * TCP pair, the first half of the messages is sent over a wire slowed by 500 ms, and the client's
 * channel is closed while those messages are in flight. A second pair is then attached, both
 * sessions resend what is pending, and the rest is sent. The peer counts the first-half frames
 * that arrive over the second transport. tcpTransport is shared with the tab job.
 */
package example

import com.intellij.platform.split.connection.buffering.BufferedWriteChannel
import com.intellij.platform.split.connection.buffering.ConnectionImpl
import com.intellij.platform.split.connection.buffering.FrameConnection as FrameTransport
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.session.FrameConnection
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.socket.SocketConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds

/**
 * `session MESSAGE...`: a client session sends the messages to a peer session; its first transport is dropped
 * before the peer has them, and the session resends them over the next one.
 */
fun sessionJob(messages: List<String>) {
  val lifetime = LifetimeDefinition()
  val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  val peer = FrameConnection(lifetime, "peer", true)
  val client = FrameConnection(lifetime, "client", false)
  val delivered = CountDownLatch(messages.size)
  val resent = AtomicInteger()
  // Integer division: five messages give half = 2, so two are sent before the drop and three after
  // it. A single message gives 0, so nothing is sent before the drop.
  val half = messages.size / 2

  var (clientTransport, peerTransport) = transportPair(lifetime, listener, 1)
  runBlocking { replaceTransports(lifetime, client, clientTransport, peer, peerTransport, 1) { _, _ -> } }
  (clientTransport.frameTransport as ConnectionImpl).setDelay(500.milliseconds) // a slow wire: the first half stays in flight
  messages.take(half).forEach { client.send(it.toByteArray()) }
  Thread.sleep(100)
  // Closing the socket channel takes the transport away from under the session; the pending count
  // printed next is what the session still has to resend.
  clientTransport.channel().close()
  println("dropped the client's transport with ${client.getPendingBytes()} bytes unacknowledged")

  val second = transportPair(lifetime, listener, 2)
  clientTransport = second.first
  peerTransport = second.second
  runBlocking {
    replaceTransports(lifetime, client, clientTransport, peer, peerTransport, 2) { frame, transport ->
      if (transport == 2 && frame.number <= half) resent.incrementAndGet()
      println("peer received #${frame.number}: ${String(frame.bytes)}")
      delivered.countDown()
    }
  }
  messages.drop(half).forEach { client.send(it.toByteArray()) }
  check(delivered.await(10, TimeUnit.SECONDS)) { "not every message arrived" }
  println("resent after the replacement: ${resent.get()} frames")
  lifetime.terminate()
}

/** Gives both sessions their new transports and lets them resume; the peer delivers what it accepts. */
internal suspend fun replaceTransports(
  lifetime: Lifetime,
  client: FrameConnection, clientTransport: TransportInfo,
  peer: FrameConnection, peerTransport: TransportInfo,
  number: Int,
  deliver: (DataFrame, Int) -> Unit,
) {
  client.setTransport(clientTransport)
  peer.setTransport(peerTransport)
  // The casts rely on the transports coming from tcpTransport, which always builds a
  // ConnectionImpl.
  val peerFrames = (peerTransport.frameTransport as ConnectionImpl).frames
  val clientFrames = (clientTransport.frameTransport as ConnectionImpl).frames
  // Only frames that the peer session accepts reach deliver, tagged with the number of the
  // transport they came over.
  peerFrames.subscribe(lifetime, { it is DataFrame }) { if (peer.acceptDataFrame(it as DataFrame)) deliver(it, number) }
  clientFrames.start()
  peerFrames.start()
  // Both sessions resume at the same time: the peer's resend runs in a child coroutine and the
  // client's runs here. coroutineScope returns only after both have finished.
  coroutineScope {
    val peerResume = async { peer.resendPendingFrames(peerTransport) }
    client.resendPendingFrames(clientTransport)
    peerResume.await()
  }
  // Closing ends the first phase of each frame transport, so later frames go to the subscribers,
  // including the one made above.
  peerFrames.close()
  clientFrames.close()
}

/** A TCP connection on loopback with a frame transport on each end. */
internal fun transportPair(lifetime: Lifetime, listener: ServerSocketChannel, number: Int): Pair<TransportInfo, TransportInfo> {
  val (clientChannel, peerChannel) = connectPair(listener)
  return tcpTransport(lifetime, "client-$number", clientChannel) to tcpTransport(lifetime, "peer-$number", peerChannel)
}

/**
 * The SocketConnection is not kept. The one BufferedWriteChannel serves both as the frame
 * connection's channel and as the channel whose isOpen ConnectionImpl checks.
 */
internal fun tcpTransport(lifetime: Lifetime, name: String, channel: SocketChannel): TransportInfo {
  SocketConnection(lifetime, name, channel)
  val buffered = BufferedWriteChannel(lifetime, name, channel, 10.milliseconds)
  return TransportInfo(name, ConnectionImpl(FrameTransport(lifetime, name, buffered), buffered), buffered)
}
