/*
 * Wraps a flow collector and forwards only values that cast to false; a non-Boolean value throws
 * on the cast.
 */
package com.intellij.platform.split.connection.buffering

import kotlinx.coroutines.flow.FlowCollector

internal class FilteringCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    // Only `false` values are passed on.
    if (value as Boolean) return

    downstream.emit(value)
  }
}
