/*
 * Allocates a relayed address on a TURN server with the given credentials. It then permits and
 * binds a channel to a local UDP peer, sends a text through the relay, and has the peer echo it
 * back. Finally it waits until the client's keep-alive refreshes the allocation. The lifetime is
 * terminated in the finally block whatever fails.
 */
package example

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.ice4j.Transport
import org.ice4j.TransportAddress

/** `turn SERVER:PORT USER PASSWORD`: relays a text to a loopback peer through a TURN server and back. */
fun turnJob(args: List<String>) {
  // An address without a colon has no second part, and destructuring it throws
  // IndexOutOfBoundsException.
  val (host, port) = args[0].split(':')
  val lifetime = LifetimeDefinition()
  try {
    runBlocking {
      val client = TurnClient(lifetime, InetSocketAddress(host, port.toInt()), args[1], args[2], refreshDelay = 1.seconds)
      val allocation = client.allocate()
      println("relayed address: ${allocation.relayedAddress} (lifetime ${allocation.duration})")
      DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
        val peerAddress = TransportAddress(peer.localSocketAddress as InetSocketAddress, Transport.UDP)
        client.createPermission(peerAddress)
        client.channelBind(0x4000.toChar(), peerAddress)
        client.socket.send("hello through the relay".toByteArray(), peerAddress)
        // The peer's blocking receive runs on the IO dispatcher so it does not occupy the
        // runBlocking thread; the 5-second socket timeout ends the wait if nothing comes.
        withContext(Dispatchers.IO) {
          val packet = DatagramPacket(ByteArray(1500), 1500)
          peer.soTimeout = 5000
          peer.receive(packet)
          println("peer received from ${packet.socketAddress}: ${String(packet.data, 0, packet.length)}")
          // The echo goes back to the packet's source address using the same buffer and length.
          peer.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
        }
        val echo = withTimeout(5.seconds) { client.socket.receive() }
        println("echoed from ${echo.socketAddress}: ${String(echo.data, 0, echo.length)}")
      }
      val expiresAt = allocation.expiresAt
      println("waiting for the keep-alive to refresh the allocation")
      // Polls until expiresAt differs from the saved value. The wait is bounded by the
      // allocation's duration, so a refresh has to come before that time runs out.
      withTimeout(allocation.duration) { while (allocation.expiresAt == expiresAt) delay(100) }
      println("keep-alive refreshed the allocation for ${allocation.duration}")
    }
  }
  finally {
    lifetime.terminate()
  }
}
