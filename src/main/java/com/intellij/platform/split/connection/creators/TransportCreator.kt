/*
 * Declares one way of opening a transport; TransportCreatorRegistry races such creators and
 * retries them.
 */
package com.intellij.platform.split.connection.creators

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** Makes one transport per call; what it opens lives as long as the given lifetime. */
internal interface TransportCreator {
  /**
   * Appears in the registry's log prefixes, as in tag/name#1.
   */
  val name: String

  /** Returns the transport, or null when none could be made. */
  suspend fun createTransport(lifetimeDefinition: LifetimeDefinition): TransportInfo?
}
