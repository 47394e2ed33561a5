/*
 * Two QUIC client-stream transports on loopback UDP sockets, each aimed at the other's address,
 * carry numbered data frames from sender to receiver. The sender's transport is then terminated,
 * and the job polls until the receiver's connected property is no longer active or a deadline
 * passes. The connection idle timeout is shortened before anything is built. Every state change of
 * either transport is collected under a lock and printed at the end.
 */
package example

import com.intellij.platform.split.connection.buffering.FrameConnection
import com.intellij.platform.split.connection.network.UdpSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

/**
 * `quic MESSAGE...`: a QUIC transport on each of two loopback UDP sockets, each with the other as its peer; the messages
 * cross as data frames from one to the other. Then one side closes; the other notices within the idle timeout.
 */
fun quicJob(messages: List<String>) {
  TransportTimeouts.setConnectionIdleTimeout(2.seconds) // the host's setting, short so that the close is noticed soon
  val lifetime = LifetimeDefinition()
  val sockets = List(2) { DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
  val names = listOf("sender", "receiver")
  val states = mutableListOf<String>()
  // Each transport gets its own nested lifetime so the sender can be stopped alone, while the
  // sockets and readers stay on the outer lifetime.
  val transportLifetimes = List(2) { lifetime.createNested() }
  val transports = List(2) { side ->
    QuicClientStreamTransport(transportLifetimes[side], UdpSocketWrapper(lifetime, sockets[side]),
                              sockets[1 - side].localSocketAddress as InetSocketAddress, "localhost",
                              TransportTimeouts.connectionIdleTimeout.toJavaDuration())
      .also { it.connected.advise(lifetime) { state -> synchronized(states) { states.add("${names[side]}: $state") } } }
  }

  val received = CountDownLatch(messages.size)
  startPrintingReader(lifetime, names[1], transports[1], received)

  val writer = FrameConnection(lifetime, names[0], transports[0])
  messages.forEachIndexed { index, message -> writer.write(DataFrame(index + 1, 0, message.toByteArray())) }
  check(received.await(10, TimeUnit.SECONDS)) { "not every frame arrived" }

  transportLifetimes[0].terminate()
  // The deadline is the idle timeout plus two seconds, which is 4 seconds with the 2-second
  // setting above, so the loop ends even if the receiver never notices the close.
  val deadline = System.nanoTime() + (TransportTimeouts.connectionIdleTimeout + 2.seconds).inWholeNanoseconds
  while (ObservableProperty.isActive(transports[1].connected) && System.nanoTime() < deadline) Thread.sleep(50)
  lifetime.terminate()
  synchronized(states) { states.forEach(::println) }
}
