/*
 * WireStats counts a wire's bytes and turns them into rates. The registry service keeps the live
 * wires, each removed when its lifetime ends, and the presentation helper formats one part per
 * wire. takeSpeed consumes the interval: each call resets the baseline, so two callers on the same
 * wire split the measurement between them.
 */
package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The bytes a wire sent and received, and the name of the transport it runs over, if any. */
class WireStats(val name: String) {
  @Volatile var transport: String? = null
  val sent: AtomicLong = AtomicLong()
  val received: AtomicLong = AtomicLong()

  private var lastTime = System.nanoTime()
  private var lastSent = 0L
  private var lastReceived = 0L

  /** The bytes per second sent and received since the last call. */
  @Synchronized
  fun takeSpeed(): Pair<Long, Long> {
    val now = System.nanoTime()
    // Elapsed time is held at 1 ns or more so the division never meets zero; 2,048 bytes sent over
    // 0.5 s gives 4,096 B/s.
    val seconds = ((now - lastTime).coerceAtLeast(1)) / 1e9
    val sentNow = sent.get()
    val receivedNow = received.get()
    val speed = ((sentNow - lastSent) / seconds).toLong() to ((receivedNow - lastReceived) / seconds).toLong()
    lastTime = now
    lastSent = sentNow
    lastReceived = receivedNow
    return speed
  }
}

/** The wires whose statistics the control-center tab shows. */
class WireStatsRegistryService {
  private val wires = CopyOnWriteArrayList<WireStats>()

  fun register(lifetime: Lifetime, stats: WireStats) {
    wires += stats
    lifetime.onTermination { wires -= stats }
  }

  /**
   * Returns the live list itself; iterating it walks a snapshot.
   */
  fun getRegisteredWires(): List<WireStats> = wires

  companion object {
    /**
     * The application-level service instance.
     */
    fun getInstance(): WireStatsRegistryService = service()
  }
}

object WireStatsPresentationUtil {
  /** A part per wire: its name, its transport and the speed it sent and received at since the last time. */
  fun getWireStatsPresentableText(wires: List<WireStats>): String =
    if (wires.isEmpty()) "no wire"
    else wires.joinToString("; ") { wire ->
      val (sent, received) = wire.takeSpeed()
      "${wire.name} over ${wire.transport ?: "no transport"}: sent ${bytes(sent)}/s, received ${bytes(received)}/s"
    }

  /**
   * Below 1024 the count is shown as plain bytes, otherwise KB with one decimal in the default
   * locale, so 1536 gives "1.5 KB".
   */
  private fun bytes(count: Long): String = if (count < 1024) "$count B" else String.format("%.1f KB", count / 1024.0)
}
