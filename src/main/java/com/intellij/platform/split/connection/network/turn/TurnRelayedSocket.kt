/*
 * Outgoing datagrams are wrapped in ChannelData for the channel bound to the peer and handed to
 * the client's sendToServer. Incoming ChannelData comes back through onChannelData and is queued
 * as packets for receive. peersByChannel, keyed by channel number, is the state that both
 * directions read.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import org.ice4j.message.ChannelData

/** The relayed side of a [TurnClient]: datagrams to and from peers, carried over the channels bound to them. */
class TurnRelayedSocket internal constructor(private val client: TurnClient) {
  val peersByChannel = ConcurrentHashMap<Char, ChannelInfo>()

  private val received = Channel<DatagramPacket>(Channel.UNLIMITED)

  suspend fun send(data: ByteArray, peerAddress: InetSocketAddress) {
    // Only an ACTIVE channel to exactly this address counts, so sending while the binding is still
    // BINDING throws TurnError with code 0.
    val channel = peersByChannel.values.firstOrNull { it.peerAddress == peerAddress && it.state.get() == ChannelState.ACTIVE }
      ?: throw TurnError(0, "No channel is bound to $peerAddress")
    client.sendToServer(ChannelData().apply { channelNumber = channel.channelNumber; this.data = data }.encode())
  }

  /** The next datagram a peer sent to the relayed address; its socket address is the peer's. */
  suspend fun receive(): DatagramPacket = received.receive()

  internal fun onChannelData(message: ChannelData) {
    // ChannelData on a channel number that is not in the map is dropped silently.
    val channel = peersByChannel[message.channelNumber] ?: return
    // The channel is unlimited, so trySend does not fail for lack of room, and the packet carries
    // the peer's address as its source.
    received.trySend(DatagramPacket(message.data, message.data.size, channel.peerAddress))
  }
}
