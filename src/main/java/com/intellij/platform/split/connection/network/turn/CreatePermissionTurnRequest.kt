/*
 * Handles a permission success response by having the client update its permissions for this peer,
 * then returns the message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class CreatePermissionTurnRequest(
  private val client: TurnClient,
  private val transportPeerAddress: TransportAddress
) {

  suspend operator fun invoke(message: Message): Message {
    client.updatePeerPermissions(transportPeerAddress)
    return message
  }
}
