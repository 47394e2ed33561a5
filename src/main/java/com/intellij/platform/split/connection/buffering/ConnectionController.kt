package com.intellij.platform.split.connection.buffering

import kotlin.time.Duration

/**
 * Extension for [SessionTransport] customizing its run-time behavior.
 */
internal interface ConnectionController : SessionTransport {

  fun setState(state: Boolean)

  fun setDelay(delay: Duration?)
}
