/*
 * Supplies the session's shared logger and turns an ObservableProperty into a Flow.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow

internal object Log {
  /**
   * Logs under FrameConnection's category.
   */
  private val logger = Logger.getInstance(FrameConnection::class.java)

  fun get(): Logger = logger
}

/** The values of [property]: the current one, then each change. */
internal class ValueFlow(private val property: ObservableProperty) : Flow<ConnectionCounter> {
  /**
   * Each collection opens its own subscription lifetime; the collector's cancellation reaches
   * awaitClose, which terminates it and stops the advice.
   */
  override suspend fun collect(collector: FlowCollector<ConnectionCounter>) = callbackFlow {
    val definition = LifetimeDefinition()
    property.advise(definition) { trySend(it) }
    awaitClose { definition.terminate() }
  }.collect(collector)
}
