/*
 * Runs QUIC client transports over real loopback UDP sockets. Two client transports aimed at each
 * other must complete a handshake and carry frames both ways. Closing one side must fail the other
 * within a few idle timeouts. A silent peer must fail with QuicTimeoutException, and a malformed
 * datagram must surface the library's error. awaitState polls the connected value, so tests wait
 * on states rather than sleeping fixed times.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.buffering.FrameConnection
import com.intellij.platform.split.connection.network.UdpSocketWrapper
import com.intellij.platform.split.connection.session.ConnectionCounter
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.LockedValue
import com.intellij.platform.split.connection.session.PendingValue
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()
  /**
   * 800 ms keeps timeout tests short; the waits allow three times this, 2.4 seconds.
   */
  private val idleTimeout = Duration.ofMillis(800)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  /**
   * Binds a free loopback port; the socket is closed when the test lifetime ends.
   */
  private fun socket() = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).also { s -> lifetime.onTermination { s.close() } }

  private fun transport(transportLifetime: LifetimeDefinition, local: DatagramSocket, peer: DatagramSocket) =
    QuicClientStreamTransport(transportLifetime, UdpSocketWrapper(lifetime, local), peer.localSocketAddress as InetSocketAddress,
                              "localhost", idleTimeout)

  /**
   * Polls every 10 ms until expected holds or within passes, then asserts on the last state, so a
   * timeout fails with that state in its message.
   */
  private fun awaitState(transport: QuicStreamTransport, within: Duration, expected: (ConnectionCounter) -> Boolean): ConnectionCounter {
    val deadline = System.nanoTime() + within.toNanos()
    while (!expected(transport.connected.value) && System.nanoTime() < deadline) Thread.sleep(10)
    return transport.connected.value.also { assertTrue(expected(it), "state: $it") }
  }

  @Test
  fun `frames cross both ways after the handshake`() {
    val (a, b) = List(2) { socket() }
    // Each side's local socket is the other's peer: a talks to b and b talks to a.
    val sides = listOf(transport(lifetime.createNested(), a, b), transport(lifetime.createNested(), b, a))
    val received = List(2) { LinkedBlockingQueue<String>() }
    val frames = sides.mapIndexed { i, side ->
      FrameConnection(lifetime, "side $i", side).apply {
        subscribe(lifetime, { it is DataFrame }) { received[i].add(String((it as DataFrame).bytes)) }
        start()
        Thread.sleep(100)
        close()
      }
    }
    // Frames are written only after both sides report PendingValue.
    sides.forEach { awaitState(it, Duration.ofSeconds(5)) { state -> state == PendingValue } }

    frames[0].write(DataFrame(1, 0, "ping".toByteArray()))
    // A 5000-byte payload checks a large frame alongside the 4-byte ping.
    frames[1].write(DataFrame(1, 1, "x".repeat(5000).toByteArray()))
    assertEquals("ping", received[1].poll(5, TimeUnit.SECONDS))
    assertEquals("x".repeat(5000), received[0].poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `closing one side closes the other`() {
    val (a, b) = List(2) { socket() }
    val closing = lifetime.createNested()
    val first = transport(closing, a, b)
    val second = transport(lifetime.createNested(), b, a)
    awaitState(second, Duration.ofSeconds(5)) { it == PendingValue }

    closing.terminate()
    // The terminated side reports ErrorValue at once, with no wait.
    assertEquals(ErrorValue, first.connected.value)
    // The peer must notice the close within three idle timeouts.
    awaitState(second, idleTimeout.multipliedBy(3)) { it == ErrorValue }
  }

  @Test
  fun `a peer that never answers fails the transport within the idle timeout`() {
    val started = System.nanoTime()
    val transport = transport(lifetime.createNested(), socket(), socket())
    // Neither socket answers, so the handshake cannot finish, and within 2.4 seconds the state
    // must lock.
    val state = awaitState(transport, idleTimeout.multipliedBy(3)) { it is LockedValue }
    assertInstanceOf(QuicTimeoutException::class.java, (state as LockedValue).cause)
    // The failure must not come before one full idle timeout, 800 ms, has passed.
    assertTrue(System.nanoTime() - started >= idleTimeout.toNanos())
  }

  @Test
  fun `a library error during receive fails the transport with it`() {
    val (local, peer) = List(2) { socket() }
    val transport = transport(lifetime.createNested(), local, peer)
    // A single byte from the peer's address is not a valid packet, so the library's error must
    // reach the transport as an IOException ending in INVALID_PACKET.
    peer.send(DatagramPacket(byteArrayOf(0x7f), 1, local.localSocketAddress))
    val state = awaitState(transport, Duration.ofSeconds(5)) { it is LockedValue }
    val error = (state as LockedValue).cause
    assertInstanceOf(IOException::class.java, error)
    assertTrue(error.message!!.endsWith("INVALID_PACKET"), error.message)
  }
}
