/*
 * Tests FrameConnection, which numbers outgoing data frames, holds them until the other side
 * confirms them, and resends what is left over the next transport. The first test joins two
 * connections through loopback sockets and replaces their transport mid-stream. The other tests
 * drive one connection through FakeTransport, which queues every frame sent and answers every
 * receive with a fixed control frame. Sending starts after setTransport followed by
 * resendPendingFrames with the same transport info; frames sent before that wait in the buffer.
 */
package com.intellij.platform.split.connection.session

import com.intellij.platform.split.connection.buffering.ConnectionController
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.session.protocol.buffering.AckFrame
import com.intellij.platform.split.connection.session.protocol.buffering.ControlFrame
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import com.intellij.platform.split.connection.session.protocol.buffering.ResumeFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import example.replaceTransports
import example.transportPair

class FrameSessionTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `messages survive a transport replacement exactly once, in order`() = runBlocking {
    val listener = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val client = FrameConnection(lifetime, "client", false)
    val peer = FrameConnection(lifetime, "peer", true)
    val delivered = LinkedBlockingQueue<String>()

    // Builds transport pair number on the shared listener and installs it on both sides; every
    // frame passed to the callback is recorded in delivered.
    suspend fun replace(number: Int): TransportInfo {
      val (clientTransport, peerTransport) = transportPair(lifetime, listener, number)
      replaceTransports(lifetime, client, clientTransport, peer, peerTransport, number) { frame, _ -> delivered.put(String(frame.bytes)) }
      return clientTransport
    }

    val first = replace(1)
    // The first transport is delayed 500 ms and closed 100 ms after a and b are sent, so the order
    // check below depends on the resend over transport 2.
    first.frameTransport.setDelay(500.milliseconds)
    listOf("a", "b").forEach { client.send(it.toByteArray()) }
    Thread.sleep(100)
    first.channel().close()
    replace(2)
    listOf("c", "d").forEach { client.send(it.toByteArray()) }

    // Four polls of up to 5 s each must give a, b, c, d: nothing lost, nothing repeated, order
    // kept.
    assertEquals(listOf("a", "b", "c", "d"), List(4) { delivered.poll(5, TimeUnit.SECONDS) })
    // This waits past the 500 ms delay, so a late duplicate from the first transport would show up
    // here.
    assertEquals(null, delivered.poll(700, TimeUnit.MILLISECONDS))
    listener.close()
  }

  @Test
  fun `confirmed frames leave the buffer`() {
    val session = FrameConnection(lifetime, "client", false)
    val transport = FakeTransport()
    session.setTransport(transport.info)
    runBlocking { session.resendPendingFrames(transport.info) }
    listOf(3, 5, 7).forEach { session.send(ByteArray(it)) }
    // All three data frames have left, so the pending count is 3 + 5 + 7 = 15.
    transport.awaitData(3)
    assertEquals(15, session.getPendingBytes())
    // An incoming frame confirming 2 frees the first two frames sent, 3 + 5 bytes, leaving 15 − 8
    // = 7.
    session.acceptDataFrame(DataFrame(1, 2, ByteArray(0)))
    assertEquals(7, session.getPendingBytes())
  }

  @Test
  fun `frames are accepted once and in sequence`() {
    val session = FrameConnection(lifetime, "peer", true)
    assertTrue(session.acceptDataFrame(DataFrame(1, 0, ByteArray(0))))
    // 3 right after 1 is taken, so numbers may skip; a repeat of 3 and the older 2 are then
    // refused.
    assertTrue(session.acceptDataFrame(DataFrame(3, 0, ByteArray(0))))
    assertFalse(session.acceptDataFrame(DataFrame(3, 0, ByteArray(0))))
    assertFalse(session.acceptDataFrame(DataFrame(2, 0, ByteArray(0))))
  }

  @Test
  fun `a frame sent without a transport goes out with the resume, and the resume answers a resume`() {
    val session = FrameConnection(lifetime, "peer", true)
    session.acceptDataFrame(DataFrame(1, 0, ByteArray(0)))
    session.send(byteArrayOf(42))
    session.send(byteArrayOf(43))
    Thread.sleep(200)
    // The fake's ResumeFrame(1) says the other side already has frame 1, the one holding 42.
    val transport = FakeTransport(ResumeFrame(1))
    session.setTransport(transport.info)
    runBlocking { session.resendPendingFrames(transport.info) }

    assertEquals(1, assertIs<ResumeFrame>(transport.sent.poll(5, TimeUnit.SECONDS)).confirmedNumber)
    // Only 43 is resent, because the frame holding 42 was already confirmed.
    assertEquals(listOf(43.toByte()), transport.awaitData(1).map { it.bytes.single() })
  }

  @Test
  fun `resending stops when the transport changes`() {
    val session = FrameConnection(lifetime, "client", false)
    repeat(3) { session.send(byteArrayOf(it.toByte())) }
    Thread.sleep(200)
    val replacement = FakeTransport()
    // Switches the session to replacement as soon as the first data frame goes out here.
    val transport = object : FakeTransport() {
      override fun sendFrame(frame: Frame) {
        super.sendFrame(frame)
        if (frame is DataFrame) session.setTransport(replacement.info)
      }
    }
    session.setTransport(transport.info)
    runBlocking { session.resendPendingFrames(transport.info) }
    assertEquals(1, transport.awaitData(1).size)
    // Nothing more arrives in 300 ms, so the two remaining frames never go out on the old
    // transport.
    assertEquals(null, transport.sent.poll(300, TimeUnit.MILLISECONDS))
  }

  /** A transport that records what the session sends and answers its resume with [answer]. */
  private open class FakeTransport(private val answer: ControlFrame = AckFrame(0)) : ConnectionController {
    val sent = LinkedBlockingQueue<Frame>()
    val info = TransportInfo("fake", this, object : ByteChannel {
      override fun isOpen() = true
      override fun close() {}
      override fun read(dst: ByteBuffer) = 0
      override fun write(src: ByteBuffer) = 0
    })

    override val isOpen = true
    /**
     * Every receive returns answer at once: AckFrame(0) unless a test passes another.
     */
    override suspend fun receive() = answer
    override fun sendFrame(frame: Frame) { sent.put(frame) }
    override fun setState(state: Boolean) {}
    override fun setDelay(delay: Duration?) {}

    /**
     * Waits up to 5 s per frame and skips control frames; a timeout gives null, which ends
     * generateSequence, so fewer than count frames may come back.
     */
    fun awaitData(count: Int): List<DataFrame> =
      generateSequence { sent.poll(5, TimeUnit.SECONDS) }.filterIsInstance<DataFrame>().take(count).toList()
  }
}
