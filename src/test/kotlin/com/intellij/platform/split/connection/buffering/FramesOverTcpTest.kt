/*
 * Exercises frame traffic over real loopback TCP sockets. Frames written through FrameConnection
 * on top of BufferedWriteChannel must arrive in order. A bad size prefix, a frame the reader
 * refuses and a vanished peer must each surface as an error. Further cases cover
 * BufferedWriteChannel closing on write errors, SocketConnection's status after a refused connect,
 * and ObservableProperty's transition rules. The shared listener and lifetime are torn down after
 * each test, so every test builds its own socket pairs.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.platform.split.connection.creators.startConnect
import com.intellij.platform.split.connection.session.ChangingValue
import com.intellij.platform.split.connection.session.ConnectionCounter
import com.intellij.platform.split.connection.session.ConnectionStatus
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.LockedValue
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.session.PendingValue
import com.intellij.platform.split.connection.session.protocol.buffering.AckFrame
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.session.protocol.buffering.FrameException
import com.intellij.platform.split.connection.session.protocol.buffering.PingFrame
import com.intellij.platform.split.connection.socket.SocketConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import example.connectPair
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class FramesOverTcpTest {
  /**
   * Every connection and channel in a test is built on this lifetime, which tearDown terminates.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the OS pick a free loopback port for each test instance.
   */
  private val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    listener.close()
  }

  private fun connect(): Pair<SocketChannel, SocketChannel> = connectPair(listener)

  /**
   * finishConnect is called on the client channel for tests that write to it directly rather than
   * through SocketConnection.
   */
  private fun connectFinished(): Pair<SocketChannel, SocketChannel> = connect().also { it.first.finishConnect() }

  @Test
  fun `frames cross a loopback socket in order`() {
    val (clientChannel, serverChannel) = connect()
    val client = SocketConnection(lifetime, "client", clientChannel)
    val received = LinkedBlockingQueue<String>()
    val reader = FrameConnection(lifetime, "server", BufferedWriteChannel(lifetime, "server", serverChannel, 5.milliseconds))
    // The filter passes only DataFrame, so other frame kinds never reach the queue.
    reader.subscribe(lifetime, { it is DataFrame }) { received.put(String((it as DataFrame).bytes)) }
    reader.start()
    Thread.sleep(100)
    reader.close()
    val writer = FrameConnection(lifetime, "client", BufferedWriteChannel(lifetime, "client", clientChannel, 5.milliseconds))
    // Frame numbers come from the index plus one: a is 1, bb is 2, ccc is 3; the second argument
    // is 0 for all three.
    listOf("a", "bb", "ccc").forEachIndexed { i, text -> writer.write(DataFrame(i + 1, 0, text.toByteArray())) }

    // poll with a timeout yields null instead of blocking forever, so a lost frame fails the
    // comparison rather than hanging the test.
    assertEquals(listOf("a", "bb", "ccc"), List(3) { received.poll(5, TimeUnit.SECONDS) })
    assertEquals(PendingValue, client.connected.value)
  }

  @Test
  fun `a size prefix below zero or above the maximum is refused`() {
    // -1 is below zero, and 300000001 must lie above the maximum, so each prefix alone has to make
    // the reader report IllegalStateException.
    for (size in listOf(-1, 300000001)) {
      // Each size gets its own socket pair and reader, so one error cannot mask the other.
      val (clientChannel, serverChannel) = connectFinished()
      val errors = LinkedBlockingQueue<Throwable>()
      val reader = FrameConnection(lifetime, "server", serverChannel)
      reader.onError(lifetime) { errors.put(it) }
      reader.start()
      Thread.sleep(100)
      reader.close()
      // putInt writes four big-endian bytes and flip limits the buffer to them, so only the prefix
      // is sent, with no body.
      clientChannel.write(ByteBuffer.allocate(4).putInt(size).flip())
      assertIs<IllegalStateException>(errors.poll(5, TimeUnit.SECONDS))
    }
  }

  @Test
  fun `read skips pings, refuses a data frame in the first phase and fails once the peer is gone`() = runBlocking {
    val (clientChannel, serverChannel) = connectFinished()
    val writer = FrameConnection(lifetime, "client", clientChannel)
    val reader = FrameConnection(lifetime, "server", serverChannel)
    reader.start()
    writer.write(PingFrame(1))
    writer.write(AckFrame(7))
    writer.write(DataFrame(1, 0, byteArrayOf(1)))
    // The ping is consumed without being returned, so the first frame read is the ack, carrying 7.
    assertEquals(7, assertIs<AckFrame>(reader.read()).confirmedNumber)
    // The data frame that follows is refused by read with FrameException, since the reader is
    // still in its first phase.
    assertThrows<FrameException> { runBlocking { reader.read() } }
    clientChannel.close()
    // Once the client closes, read ends with ClosedReceiveChannelException; withTimeout turns a
    // hang into a failure after 5 seconds.
    assertThrows<ClosedReceiveChannelException> { runBlocking { withTimeout(5.seconds) { reader.read() } } }
    // A JUnit test method must return void, so the runBlocking body ends in Unit instead of the
    // last assertThrows result.
    Unit
  }

  @Test
  fun `writes after close fail`() {
    val (clientChannel, _) = connectFinished()
    val channel = BufferedWriteChannel(lifetime, "client", clientChannel, 5.milliseconds)
    channel.close()
    // The write is refused at once by the closed buffered channel, and nothing reaches the socket.
    assertThrows<ClosedChannelException> { channel.write(ByteBuffer.wrap(byteArrayOf(1))) }
  }

  @Test
  fun `a write error closes the channel and stops the writer unless the peer went away`() {
    // "Broken pipe" stands for the peer going away and must leave the writer thread alive; any
    // other message, such as "Disk on fire", must stop it. The channel ends closed in both cases.
    for ((message, writerStops) in listOf("Broken pipe" to false, "Disk on fire" to true)) {
      val failing = FailingChannel(message)
      val channel = BufferedWriteChannel(lifetime, message, failing, 5.milliseconds)
      // The writer thread is found by a name ending in the name passed to BufferedWriteChannel;
      // single fails if no thread or several threads match.
      val writer = Thread.getAllStackTraces().keys.single { it.name.endsWith(message) }
      channel.write(ByteBuffer.wrap(byteArrayOf(1, 2)))
      // 1.5 seconds gives the writer thread time to attempt the write, hit the IOException and
      // react to it.
      Thread.sleep(1500)
      assertFalse(channel.isOpen, message)
      assertEquals(writerStops, !writer.isAlive, message)
    }
  }

  @Test
  fun `a connect to a closed port ends failed with its cause`() {
    // Binding a server socket and then closing it yields a port nobody listens on, so the connect
    // is refused.
    val port = ServerSocketChannel.open().use { it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).socket().localPort }
    val channel = startConnect(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val connection = SocketConnection(lifetime, "refused", channel)
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms while the status is still ConnectionStatus, for at most 5 seconds, then
    // lets the assertions report whatever state was reached.
    while (connection.connected.value == ConnectionStatus && System.currentTimeMillis() < deadline) Thread.sleep(10)
    // The final value must be LockedValue whose cause is an IOException from the refused connect.
    assertIs<IOException>(assertIs<LockedValue>(connection.connected.value).cause)
  }

  @Test
  fun `state changes apply, repeat or fail by the transition rules`() {
    val fired = mutableListOf<ConnectionCounter>()
    val property = ObservableProperty()
    property.change.advise(lifetime) { fired.add(it) }
    property.value = PendingValue
    // Setting PendingValue a second time is accepted but fires nothing, as the fired list at the
    // end shows.
    property.value = PendingValue
    // Moving from PendingValue to ConnectionStatus breaks the transition rules and throws.
    assertThrows<IllegalStateException> { property.value = ConnectionStatus }
    val failure = LockedValue(IOException("gone"))
    // tryUpdate to a LockedValue returns true and fires it.
    assertTrue(property.tryUpdate(failure))
    // ErrorValue is accepted after the failure but fires nothing.
    property.value = ErrorValue
    // After the failure, going back to PendingValue throws, and tryUpdate to ChangingValue returns
    // false instead of throwing.
    assertThrows<IllegalStateException> { property.value = PendingValue }
    assertFalse(property.tryUpdate(ChangingValue))
    // Only two changes fired in all: the first PendingValue and the failure.
    assertEquals(listOf(PendingValue, failure), fired)
  }

  /** A channel whose every write fails with [message]. */
  private class FailingChannel(private val message: String) : ByteChannel, GatheringByteChannel {
    private var open = true
    override fun isOpen() = open
    override fun close() { open = false }
    /**
     * Reads return 0 bytes and never end-of-stream.
     */
    override fun read(dst: ByteBuffer) = 0
    override fun write(src: ByteBuffer): Int = throw IOException(message)
    override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long = throw IOException(message)
    override fun write(srcs: Array<out ByteBuffer>): Long = throw IOException(message)
  }
}
