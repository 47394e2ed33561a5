/*
 * Small holders that pair a name with a shared flow or a coroutine channel, plus one logger for
 * the buffering package. The logger is taken from the BufferedWriteChannel class, so its messages
 * appear under that class's category.
 */
package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

internal class NamedFlow<T>(val name: String, private val flow: MutableSharedFlow<T>) {
  fun flow(): MutableSharedFlow<T> = flow
}

internal class NamedChannel<T>(val name: String, private val channel: Channel<T>) {
  fun channel(): Channel<T> = channel
}

internal object BufferingLog {
  private val logger = Logger.getInstance(BufferedWriteChannel::class.java)

  fun getLogger(): Logger = logger
}
