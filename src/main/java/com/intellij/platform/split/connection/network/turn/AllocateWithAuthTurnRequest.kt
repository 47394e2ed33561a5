/*
 * Activates the client's allocation from an authenticated allocation success response and hands
 * back the same message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal class AllocateWithAuthTurnRequest(
  private val client: TurnClient
) {

  suspend operator fun invoke(message: Message): Message {
    client.activateAllocationFromSuccessResponse(message)

    return message
  }
}
