/*
 * Gives each request a future plus a count of creators still trying, then starts every creator on
 * an IO coroutine under the registry's lifetime. An attempt that yields nothing comes back through
 * notifyCreatorTerminated, which ends that attempt's lifetime. It then either restarts the same
 * creator with the creator's attempt counter raised, or, once retries are spent, lowers the
 * request's count. When that count reaches zero the future fails with an IOException. The map
 * entry goes away as soon as the future completes by any path.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Makes a transport by racing its [creators], each attempt in a [ReconnectCoroutine]: the first transport that
 * passes verification completes the future, a creator that fails is retried up to the retry count, and the future
 * fails once every creator has given up. The transports live as long as [lifetime].
 */
internal class TransportCreatorRegistry(private val lifetime: LifetimeDefinition, private val creators: List<TransportCreator>) {
  /** The number of creators still trying, per request. */
  private val trying = ConcurrentHashMap<CompletableFuture<TransportInfo>, AtomicInteger>()

  /**
   * retryCount applies to each creator, so 2 creators with retryCount 3 run up to 8 attempts.
   */
  fun createTransport(tag: String, retryCount: Int): CompletableFuture<TransportInfo> {
    val future = CompletableFuture<TransportInfo>()
    // The counter is stored before any attempt starts, so an early failure always finds it.
    trying[future] = AtomicInteger(creators.size)
    // Completion by any path removes the entry, so the map holds only open requests.
    future.whenComplete { _, _ -> trying.remove(future) }
    // Each creator gets its own counter starting at 0, which all of that creator's retries share.
    creators.forEach { start(it, tag, retryCount, future, AtomicInteger()) }
    return future
  }

  private fun start(creator: TransportCreator, tag: String, retryCount: Int, future: CompletableFuture<TransportInfo>, attemptCounter: AtomicInteger) {
    // Attempts are numbered from 1: a counter of 0 gives #1, and after two retries the prefix
    // reads #3.
    val logPrefix = "$tag/${creator.name}#${attemptCounter.get() + 1}: "
    // Dispatchers.IO keeps blocking socket work off the default pool; the coroutine belongs to the
    // registry's lifetime.
    lifetime.launch(Dispatchers.IO) {
      ReconnectCoroutine(lifetime, creator, logPrefix, retryCount, this@TransportCreatorRegistry, future, attemptCounter, tag).run()
    }
  }

  companion object {
    /** Ends an attempt that gave no transport: retries its creator, or fails the future once every creator has given up. */
    fun notifyCreatorTerminated(
      attemptCounter: AtomicInteger, registry: TransportCreatorRegistry, future: CompletableFuture<TransportInfo>, tag: String,
      retryCount: Int, logPrefix: String, creator: TransportCreator, lifetimeDefinition: LifetimeDefinition,
    ) {
      // The failed attempt's resources are released first, even when the request has already
      // completed.
      lifetimeDefinition.terminate()
      // Another creator has already won, or the request has already failed, so nothing is retried.
      if (future.isDone) return
      // The counter is checked after it is raised: with retryCount 2, the first and second
      // failures give 1 and 2 and are retried, and the third gives 3 and stops.
      if (attemptCounter.incrementAndGet() <= retryCount) {
        TransportLogs.logger().info("${logPrefix}retry ${attemptCounter.get()} of $retryCount")
        registry.start(creator, tag, retryCount, future, attemptCounter)
      }
      else if (registry.trying[future]?.decrementAndGet() == 0) {
        future.completeExceptionally(IOException("$tag: no transport after $retryCount retries"))
      }
    }

    /** Closes the transport when the registry's lifetime ends. */
    fun bindTransportOf(registry: TransportCreatorRegistry, logPrefix: String, transport: TransportInfo) {
      TransportLogs.logger().debug { "${logPrefix}bound ${transport.name}" }
      // Runs for each bound transport when the registry's lifetime ends, not when a request's
      // future completes.
      registry.lifetime.onTermination { transport.channel().close() }
    }

    /** A transport is handed out only while its wire is open. */
    fun verifyTransportOf(registry: TransportCreatorRegistry, logPrefix: String, transport: TransportInfo): Boolean =
      transport.frameTransport.isOpen
  }
}

/**
 * A single logger, named after the registry class, serves all transport-creation code.
 */
internal object TransportLogs {
  private val logger = Logger.getInstance(TransportCreatorRegistry::class.java)

  fun logger(): Logger = logger
}
