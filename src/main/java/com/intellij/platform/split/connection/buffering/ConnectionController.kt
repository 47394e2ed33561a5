package com.intellij.platform.split.connection.buffering

import kotlin.time.Duration

/**
 * Extension for [Connection2] customizing its run-time behavior.
 */
internal interface ConnectionController : Connection2 {

  fun setState(state: Boolean)

  fun setDelay(delay: Duration?)
}
