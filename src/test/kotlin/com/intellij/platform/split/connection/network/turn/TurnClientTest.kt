/*
 * Drives TurnClient against a live TURN server, with a loopback UDP socket acting as the remote
 * peer. Each test makes a client on the shared lifetime and allocates a relay first. Only after
 * that does it create permissions or bind channels, which need the allocation. tearDown closes the
 * peer socket and terminates the lifetime handed to every client.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Runs against a TURN server with the user test:secret that allows loopback peers (TURN_SERVER, default 127.0.0.1:3478). */
class TurnClientTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 picks a free port; the 5-second timeout makes a lost datagram fail receive instead of
   * hanging the test.
   */
  private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
  private val peerAddress = TransportAddress(peer.localSocketAddress as InetSocketAddress, Transport.UDP)

  @AfterEach
  fun tearDown() {
    peer.close()
    lifetime.terminate()
  }

  private fun client(password: String = "secret", refreshDelay: Duration = 30.seconds): TurnClient {
    val (host, port) = (System.getenv("TURN_SERVER") ?: "127.0.0.1:3478").split(':')
    return TurnClient(lifetime, InetSocketAddress(host, port.toInt()), "test", password, refreshDelay)
  }

  @Test
  fun `relays data both ways through a bound channel`() = runBlocking {
    val client = client()
    val allocation = client.allocate()
    client.channelBind(CHANNEL, peerAddress)

    client.socket.send("ping".toByteArray(), peerAddress)
    val packet = DatagramPacket(ByteArray(100), 100).also { peer.receive(it) }
    assertEquals("ping", String(packet.data, 0, packet.length))
    // The datagram reaches the peer from the relay, so its source port is the allocation's relayed
    // port, not the client's own.
    assertEquals(allocation.relayedAddress.port, packet.port)

    // Replying to the relayed address sends pong back through the relay to the client.
    peer.send(DatagramPacket("pong".toByteArray(), 4, packet.socketAddress))
    val echo = withTimeout(5.seconds) { client.socket.receive() }
    assertEquals("pong", String(echo.data, 0, echo.length))
    // The client reports the peer, not the relay, as the sender.
    assertEquals(peerAddress, echo.socketAddress)
  }

  @Test
  fun `a wrong password ends in a TurnError`() {
    // runBlocking sits inside because assertThrows takes a non-suspending block.
    val error = assertThrows<TurnError> { runBlocking { client(password = "wrong").allocate() } }
    // 401 is the STUN error code for an unauthorized request.
    assertEquals(401, error.code)
  }

  @Test
  fun `the handlers update the allocation, the permissions and the channels`() = runBlocking {
    val client = client()
    val allocation = client.allocate()
    assertSame(allocation, client.activeAllocationOrNull)
    assertTrue(allocation.lifetime.isAlive)
    assertFalse(allocation.isRefreshRequired)

    client.createPermission(peerAddress)
    assertFalse(client.peerPermissions.getValue(peerAddress.address).hasPassedNow())
    // A permission alone does not let send reach the peer: with no channel bound yet, it fails.
    assertThrows<TurnError> { runBlocking { client.socket.send(byteArrayOf(1), peerAddress) } }

    client.channelBind(CHANNEL, peerAddress)
    val channel = client.socket.peersByChannel.getValue(CHANNEL)
    assertEquals(ChannelState.ACTIVE, channel.state.get())
    assertEquals(peerAddress, channel.peerAddress)
    assertFalse(channel.isRefreshRequired)
  }

  @Test
  fun `the keep-alive binds a channel again when its refresh is due`() = runBlocking {
    val client = client(refreshDelay = 100.milliseconds)
    client.allocate()
    client.channelBind(CHANNEL, peerAddress)
    val channel = client.socket.peersByChannel.getValue(CHANNEL)
    // Setting the expiry to now makes the refresh due at once; the keep-alive must then bind
    // again, which clears isRefreshRequired.
    channel.expiresAt = TimeSource.Monotonic.markNow()
    assertTrue(channel.isRefreshRequired)

    // Polls every 50 ms; withTimeout fails the test if no rebind happens within 5 seconds.
    withTimeout(5.seconds) { while (channel.isRefreshRequired) delay(50) }
    assertTrue(client.isKeepAliveThreadRunning.get())
  }

  private companion object {
    /**
     * 0x4000 is the lowest channel number TURN allows.
     */
    const val CHANNEL = '\u4000'
  }
}
