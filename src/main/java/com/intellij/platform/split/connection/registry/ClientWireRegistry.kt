/*
 * register stores an entry and publishes the wire's stats to WireStatsRegistryService, and the
 * link's lifetime ending removes both. WireConnection wraps a FrameConnection. setTransport
 * attaches a transport and marks the wire connected, dropTransport detaches and closes it, send
 * counts bytes and passes them on, and receive sorts incoming frames into payloads, ping answers
 * and pong measurements. While connected, a coroutine sends a ping each pingsTurn; the pong echoes
 * the ping's time, and that gives directPing.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.platform.split.connection.buffering.ConnectionController
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.session.ErrorValue
import com.intellij.platform.split.connection.session.FrameConnection
import com.intellij.platform.split.connection.session.ObservableProperty
import com.intellij.platform.split.connection.session.PendingValue
import com.intellij.platform.split.connection.session.protocol.buffering.DataFrame
import com.intellij.platform.split.connection.session.protocol.buffering.Frame
import com.intellij.platform.split.connection.session.protocol.buffering.PingFrame
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.intellij.platform.split.connection.widget.WireStats
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The time between two pings: the pings interval, and no less than a few milliseconds. */
internal val pingsTurn: Duration get() = TransportTimeouts.pingsInterval.coerceAtLeast(10.milliseconds)

/** The wires of the clients, by client id: the host registers each client's wire for as long as it lives. */
class ClientWireRegistry {
  internal class Entry(val clientId: String, val link: WireLink)

  // Copy-on-write, so a lookup iterates a snapshot while termination callbacks remove entries from
  // other threads.
  internal val entries: MutableList<Entry> = CopyOnWriteArrayList()

  internal fun register(clientId: String, link: WireLink) {
    val entry = Entry(clientId, link)
    /**
     * Nothing stops duplicates: registering a client id twice adds a second entry, and findEntry
     * returns the earliest one still registered.
     */
    entries += entry
    WireStatsRegistryService.getInstance().register(link.lifetime, link.connection.stats)
    /**
     * Entry is not a data class, so removal matches this exact entry even when another entry has
     * the same client id.
     */
    link.lifetime.onTermination { entries -= entry }
  }

  internal fun findEntry(clientId: String): Entry? = entries.firstOrNull { it.clientId == clientId }

  // Null both when no entry exists and when the wire has no transport at the moment.
  internal fun findRemoteEndpoint(clientId: String): RemoteEndpoint? = findEntry(clientId)?.link?.connection?.remoteEndpoint
}

/** A registered wire: dropping it terminates [lifetime], which ends the session. */
internal class WireLink(val lifetime: LifetimeDefinition, val connection: WireConnection)

/** The far end of a wire as its current transport reaches it. */
internal class RemoteEndpoint(val transport: TransportInfo) {
  fun getFrameTransport(): ConnectionController = transport.frameTransport
}

/**
 * A client's wire: the frame [session], the transport it runs over while one is set, the direct ping measured
 * over that transport each pings interval, and the bytes that crossed it.
 */
internal class WireConnection(lifetime: LifetimeDefinition, val session: FrameConnection) {
  /** The wire's state: connected from its first transport on, closed when its lifetime ends. */
  val state: ObservableProperty = ObservableProperty()
  /**
   * False until the first setTransport and false again after dropTransport; the ping loop sends
   * only while it is true.
   */
  val connected: IProperty<Boolean> = Property(false)
  /**
   * Round trip of the latest pong in whole milliseconds, rounded up; 0 until the first pong.
   */
  val directPing: IProperty<Int> = Property(0)
  val stats: WireStats = WireStats(session.name)

  /**
   * Set by setTransport and cleared by dropTransport; its null check makes a second dropTransport
   * do nothing.
   */
  @Volatile var remoteEndpoint: RemoteEndpoint? = null
    private set

  init {
    // On termination the transport is dropped first, and only then does the state become
    // ErrorValue ("Closed").
    lifetime.onTermination {
      dropTransport()
      state.value = ErrorValue
    }
    // The loop waits before it sends, so the first ping goes out one pingsTurn after start, and
    // pingsTurn is read again each turn, so a changed interval applies from the next wait.
    lifetime.coroutineScope.launch {
      while (isActive) {
        delay(pingsTurn)
        // runCatching keeps a failed send from ending the loop; the ping carries System.nanoTime
        // so that the pong can bring it back.
        if (connected.value) runCatching { session.sendToTransport(PingFrame(System.nanoTime())) }
      }
    }
  }

  fun setTransport(transport: TransportInfo) {
    // The session gets the transport before remoteEndpoint is published and before the state
    // becomes PendingValue ("Connected").
    session.setTransport(transport)
    remoteEndpoint = RemoteEndpoint(transport)
    stats.transport = transport.name
    state.value = PendingValue
    connected.set(true)
  }

  /** Closes the current transport; the session lives on and resumes over the next one. */
  fun dropTransport() {
    val endpoint = remoteEndpoint ?: return
    remoteEndpoint = null
    stats.transport = null
    connected.set(false)
    // The session is disconnected before the transport's channel is closed.
    session.disconnect()
    endpoint.transport.channel().close()
  }

  fun send(bytes: ByteArray) {
    // Counts payload bytes as they are handed to the session, without any framing.
    stats.sent.addAndGet(bytes.size.toLong())
    session.send(bytes)
  }

  /** Takes a frame that arrived over the transport: answers pings, measures pongs; returns the payload to deliver. */
  fun receive(frame: Frame): ByteArray? {
    // A pong gives (now − echoed time) rounded up to milliseconds, so 1,500,000 ns becomes 2 ms; a
    // ping is answered with a pong carrying the same time.
    when (frame) {
      is DataFrame -> {
        // Counts every data frame's payload, including frames that acceptDataFrame then refuses.
        stats.received.addAndGet(frame.size.toLong())
        if (session.acceptDataFrame(frame)) return frame.bytes
      }
      is PingFrame ->
        if (frame.isPong) directPing.set(((System.nanoTime() - frame.time + 999_999) / 1_000_000).toInt())
        else session.sendToTransport(PingFrame(frame.time, isPong = true))
      else -> {}
    }
    // Pings, pongs, control frames and refused data frames all yield null.
    return null
  }
}
