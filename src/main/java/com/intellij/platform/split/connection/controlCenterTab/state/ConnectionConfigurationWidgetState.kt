/*
 * Describes the persisted shape of the tab, using BaseState-backed fields for panel expansion and
 * for each duration setting as a whole number with a unit. The three transport timeouts start from
 * the factory's defaults, counted in seconds. The two ping delays start at zero milliseconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.openapi.components.BaseState
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import kotlin.time.DurationUnit

/** What the control-center tab keeps of a setting: its number and unit. */
class ConnectionConfigDurationStateProperty(value: Long = 0, unit: DurationUnit = DurationUnit.MILLISECONDS) : BaseState() {
  /**
   * A whole count of unit; it is Long, so only integer settings can be kept.
   */
  var value: Long by property(value)
  var unit: DurationUnit by property(unit)

  /**
   * Parses the factory's default text back to a Long; that text is always an integer string,
   * because defaultOf prints a Long. A 120-second default gives 120 with SECONDS, and a key
   * without a default gives 0.
   */
  constructor(key: String) : this(ConnectionPropertyFactory.defaultOf(key, DurationUnit.SECONDS).value.toLong(), DurationUnit.SECONDS)
}

/** The control-center tab's kept state: the settings and which panels are expanded. */
class ConnectionConfigurationWidgetState : BaseState() {
  /**
   * All four panels start expanded.
   */
  var pingPanelExpanded: Boolean by property(true)
  var connectionStatePanelExpanded: Boolean by property(true)
  var connectionConfigPanelExpanded: Boolean by property(true)
  var extraPanelsExpanded: Boolean by property(true)

  /**
   * Declared as val: the nested state object stays the same and its fields change in place. The
   * ping delays have no transport default, so they start at 0 MILLISECONDS.
   */
  val delayPingDirect: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  val delayPingUi: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty())
  /**
   * Keyed by the transport's own setting names, so these defaults match the ones
   * ConnectionPropertyFactory offers the tab.
   */
  val connectionIdleTimeout: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty(TransportTimeouts.connectionIdleTimeoutName))
  val pingsInterval: ConnectionConfigDurationStateProperty by property(ConnectionConfigDurationStateProperty(TransportTimeouts.pingsIntervalName))
  val transportLifetimeTerminationDelay: ConnectionConfigDurationStateProperty by property(
    ConnectionConfigDurationStateProperty(TransportTimeouts.transportLifetimeTerminationDelayName))
}
