/*
 * Makes a TCP transport in steps. A socket's connect is started without blocking, the socket is
 * switched back to blocking, and a SocketConnection on that socket is handed the rest. The creator
 * then waits for the first value of connection.connected other than ConnectionStatus. A
 * LockedValue rethrows its cause and any value but PendingValue gives null, while PendingValue
 * goes on to layer a buffered write channel and a frame connection over the same socket.
 * Everything opened here ends with the given lifetime definition.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.buffering.BufferedWriteChannel
import com.intellij.platform.split.connection.buffering.ConnectionImpl
import com.intellij.platform.split.connection.buffering.FrameConnection
import com.intellij.platform.split.connection.session.ConnectionStatus
import com.intellij.platform.split.connection.session.LockedValue
import com.intellij.platform.split.connection.session.PendingValue
import com.intellij.platform.split.connection.socket.SocketConnection
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.flow.first
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.channels.SocketChannel
import kotlin.time.Duration.Companion.milliseconds

/** Connects to [address] over TCP and runs frames over the socket. */
internal class TcpTransportCreator(private val address: InetSocketAddress) : TransportCreator {
  /**
   * Used in connection and log names; hostString avoids a reverse name lookup.
   */
  override val name: String = "tcp ${address.hostString}:${address.port}"

  override suspend fun createTransport(lifetimeDefinition: LifetimeDefinition): TransportInfo? {
    val socket = startConnect(address)
    val connection = SocketConnection(lifetimeDefinition, name, socket)
    // first also checks the flow's current value, so a status that has already settled returns at
    // once.
    val state = connection.connected.asFlow().first { it != ConnectionStatus }
    if (state is LockedValue) throw state.cause
    if (state != PendingValue) return null
    // The writer and the frame layer share the same socket, and both end with lifetimeDefinition.
    val channel = BufferedWriteChannel(lifetimeDefinition, name, socket, 1.milliseconds)
    // start runs before TransportInfo is built, so the registry never receives an unstarted frame
    // connection.
    val frames = FrameConnection(lifetimeDefinition, name, channel).apply { start() }
    return TransportInfo(connection.name, ConnectionImpl(frames, channel), channel)
  }
}

/** Opens a socket whose connect to [address] is started; its SocketConnection finishes it, blocking. */
internal fun startConnect(address: SocketAddress): SocketChannel =
  SocketChannel.open().apply { configureBlocking(false); connect(address); configureBlocking(true) }
