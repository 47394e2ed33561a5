/*
 * Tests TransportCreatorRegistry against a real loopback server. Creators wrap a TCP creator to
 * count attempts and to alter or hold back what it made. The registry's future must hand out an
 * open transport, fail after its retries are spent, keep the first of two successful creators and
 * close the other's transport, and refuse a transport that fails verification.
 */
package com.intellij.platform.split.connection.creators

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.future.await
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class TransportCreatorRegistryTest {
  private val lifetime = LifetimeDefinition()
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  /**
   * Connects to the listening server; once server is closed, every attempt fails.
   */
  private val tcp = TcpTransportCreator(server.localAddress as InetSocketAddress)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  /** A creator that runs [tcp], counts its attempts and lets [after] change or hold back what it made. */
  private fun creator(name: String, attempts: AtomicInteger = AtomicInteger(), after: suspend (TransportInfo) -> Unit = {}) =
    object : TransportCreator {
      override val name = name
      override suspend fun createTransport(lifetimeDefinition: LifetimeDefinition): TransportInfo? {
        // Counted before the attempt, so failed attempts count as well.
        attempts.incrementAndGet()
        // after runs only when tcp produced a transport; a null result passes through untouched.
        return tcp.createTransport(lifetimeDefinition)?.also { after(it) }
      }
    }

  private fun request(vararg creators: TransportCreator, retries: Int = 2) =
    TransportCreatorRegistry(lifetime, creators.toList()).createTransport("test", retries)

  @Test
  fun `a listening loopback port gives a transport`() {
    val transport = request(tcp).get(10, TimeUnit.SECONDS)
    assertTrue(transport.frameTransport.isOpen)
    assertTrue(transport.channel().isOpen)
  }

  @Test
  fun `attempts against a closed port are retried and then fail the future`() {
    server.close()
    val attempts = AtomicInteger()
    assertThrows<ExecutionException> { request(creator("closed", attempts), retries = 3).get(10, TimeUnit.SECONDS) }
    // retries = 3 gives one first attempt plus three retries, hence 4.
    assertEquals(4, attempts.get())
  }

  @Test
  fun `the first of two successful creators wins and the other's transport is closed`() {
    val handedOut = CompletableFuture<TransportInfo>()
    val loser = CompletableFuture<TransportInfo>()
    // The second creator waits until the registry has handed out a transport, so the first wins;
    // the second's transport is captured in loser for checking.
    request(creator("first"), creator("second") { handedOut.await(); loser.complete(it) }).thenAccept { handedOut.complete(it) }
    val winner = handedOut.get(10, TimeUnit.SECONDS)
    val lost = loser.get(10, TimeUnit.SECONDS)
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    // Polls for up to 10 seconds, since the losing transport need not be closed by the time loser
    // completes.
    while (lost.channel().isOpen && System.nanoTime() < deadline) Thread.sleep(10)
    assertFalse(lost.channel().isOpen)
    assertTrue(winner.channel().isOpen)
  }

  @Test
  fun `a transport that fails verification is not handed out`() {
    val attempts = AtomicInteger()
    // setState(false) on the frame transport makes verification fail, so neither attempt is handed
    // out.
    val future = request(creator("off", attempts) { it.frameTransport.setState(false) }, retries = 1)
    assertThrows<ExecutionException> { future.get(10, TimeUnit.SECONDS) }
    // retries = 1 gives 2 attempts, both refused.
    assertEquals(2, attempts.get())
  }
}
