/*
 * Sends messages as numbered data frames from one end of a loopback TCP connection to the other
 * and prints what arrives. It then closes the client side and prints the connection-state changes
 * that both ends reported. A latch counts the frames in, so the closing waits until every message
 * has been printed. The state list is filled from callback threads and is touched only under its
 * lock. connectPair and startPrintingReader are also used by the session, tab and quic jobs.
 */
package example

import com.intellij.platform.split.connection.buffering.BufferedWriteChannel
import com.intellij.platform.split.connection.buffering.FrameConnection
import com.intellij.platform.split.connection.creators.startConnect
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.socket.SocketConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.milliseconds

/** `frames MESSAGE...`: sends each message as a data frame over a loopback TCP connection. */
fun framesJob(messages: List<String>) {
  val lifetime = LifetimeDefinition()
  val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  val (clientChannel, serverChannel) = connectPair(listener)
  val client = SocketConnection(lifetime, "client", clientChannel)
  val server = SocketConnection(lifetime, "server", serverChannel)
  val states = mutableListOf<String>()
  val watching = LifetimeDefinition() // outlives the connections, to see them close
  client.connected.advise(watching) { synchronized(states) { states.add("client: $it") } }
  server.connected.advise(watching) { synchronized(states) { states.add("server: $it") } }

  val received = CountDownLatch(messages.size)
  startPrintingReader(lifetime, "server", BufferedWriteChannel(lifetime, "server", serverChannel, 10.milliseconds), received)

  val writer = FrameConnection(lifetime, "client", BufferedWriteChannel(lifetime, "client", clientChannel, 10.milliseconds))
  // Frame numbers start at 1, so three messages go out as frames 1, 2 and 3.
  messages.forEachIndexed { index, message -> writer.write(DataFrame(index + 1, 0, message.toByteArray())) }
  check(received.await(10, TimeUnit.SECONDS)) { "not every frame arrived" }

  // Only the client's channel is closed, and the pause gives both connections time to report the
  // close before the lifetime tears everything down.
  clientChannel.close()
  Thread.sleep(200)
  lifetime.terminate()
  synchronized(states) { states.forEach(::println) }
  watching.terminate()
}

/** Opens a connection to [listener] as the host would: the connect is started here and finished by its SocketConnection. */
internal fun connectPair(listener: ServerSocketChannel): Pair<SocketChannel, SocketChannel> =
  startConnect(listener.localAddress) to listener.accept()

/** Reads frames from [channel] past the first phase, printing each data frame and counting [received] down. */
internal fun startPrintingReader(lifetime: Lifetime, name: String, channel: ByteChannel, received: CountDownLatch) {
  val reader = FrameConnection(lifetime, name, channel)
  reader.subscribe(lifetime, { it is DataFrame }) {
    println("received: " + String((it as DataFrame).bytes))
    received.countDown()
  }
  reader.start()
  Thread.sleep(100) // lets the subscriber start collecting before the first phase ends
  // Closing ends the first phase, and from then on frames go to the subscriber above, which keeps
  // printing and counting.
  reader.close()
}
