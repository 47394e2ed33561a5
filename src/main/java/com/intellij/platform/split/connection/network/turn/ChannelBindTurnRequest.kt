/*
 * Records a successful channel bind by fetching or creating the client's entry for this channel
 * and peer, marking it active and restarting its lifetime.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import java.net.InetSocketAddress
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class ChannelBindTurnRequest(
  private val client: TurnClient,
  private val channelNumber: Char,
  private val peerAddress: TransportAddress
) {

  suspend operator fun invoke(message: Message): Message {
    // TransportAddress extends InetSocketAddress in ice4j, so this cast always succeeds.
    val channelInfo = client.getOrPutChannelInfo(channelNumber, peerAddress as InetSocketAddress)
    channelInfo.state.set(ChannelState.ACTIVE)
    channelInfo.updateChannelLifetimeFromNow()

    return message
  }
}
