/*
 * Models the tab's editable settings as reactive rd properties. Each setting keeps its text, plus
 * a unit for durations, and folds these into a single value that change subscribers receive.
 * isDefault and reset compare against the default and assign it through the subclass's current and
 * assign. The factory takes duration defaults from the transport timeouts and subscribes the
 * caller before it hands the property back.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit

/**
 * A setting as the control-center tab edits it: the text of its [value], with what goes with it, makes a [T]
 * that the subscribers get on each change.
 */
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultValue: T, defaultText: String) {
  /**
   * Starts at the default text; subclasses read it in current and write it in assign.
   */
  val value: IProperty<String> = Property(defaultText)

  /** The properties whose changes change [current]. */
  protected abstract val sources: List<IProperty<*>>

  /**
   * Builds the value from the properties' present contents; it is called anew on each change, so
   * nothing is cached.
   */
  protected abstract fun current(): T

  /**
   * Writes newValue into the underlying properties, whose change signals then reach the
   * subscribers.
   */
  protected abstract fun assign(newValue: T)

  /**
   * Decided by equality of T; durations compare text and unit, so "60" SECONDS does not count as
   * default when the default is "1" MINUTES.
   */
  fun isDefault(): Boolean = current() == defaultValue

  /**
   * Goes through assign, so subscribers hear a reset like any other edit.
   */
  fun reset() = assign(defaultValue)

  /**
   * Advises change rather than the property itself, so handler gets later edits only and not the
   * value at the moment of subscription; each source change calls handler with a freshly built
   * current(), and the subscription ends with lifetime.
   */
  fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) {
    for (source in sources) source.change.advise(lifetime) { handler(current()) }
  }
}

/** The text of a duration and the unit it counts. */
data class ConnectionConfigDuration(val value: String, val unit: DurationUnit)

/**
 * A duration setting with its text in value and its unit in unit; a change to either yields a new
 * ConnectionConfigDuration.
 */
class ConnectionConfigDurationProperty(name: String, defaultValue: ConnectionConfigDuration) :
  ConnectionConfigProperty<ConnectionConfigDuration>(name, defaultValue, defaultValue.value) {
  val unit: IProperty<DurationUnit> = Property(defaultValue.unit)

  /**
   * The getter builds a new list on every call, but its two entries are the same fixed properties
   * each time.
   */
  override val sources: List<IProperty<*>> get() = listOf(value, unit)

  override fun current() = ConnectionConfigDuration(value.value, unit.value)

  override fun assign(newValue: ConnectionConfigDuration) {
    // Order matters to subscribers: they are called first with the new text and the old unit, then
    // again once the unit changes.
    value.set(newValue.value)
    unit.set(newValue.unit)
  }
}

/** A whole number shown with its [suffix]. */
class ConnectionConfigIntProperty(name: String, defaultValue: String, val suffix: String) :
  ConnectionConfigProperty<String>(name, defaultValue, defaultValue) {
  /**
   * Only the text, since the suffix is fixed for the property's whole life.
   */
  override val sources: List<IProperty<*>> get() = listOf(value)

  override fun current(): String = value.value

  override fun assign(newValue: String) = value.set(newValue)
}

/**
 * Builds tab settings from the transport-wide defaults; it holds no state apart from the fixed
 * defaults map.
 */
object ConnectionPropertyFactory {
  /** The transports' defaults by setting name; any other setting is zero by default. */
  private val defaults: Map<String, Duration> = mapOf(
    TransportTimeouts.connectionIdleTimeoutName to TransportTimeouts.defaultConnectionIdleTimeout,
    TransportTimeouts.pingsIntervalName to TransportTimeouts.defaultPingsInterval,
    TransportTimeouts.transportLifetimeTerminationDelayName to TransportTimeouts.defaultTransportLifetimeTerminationDelay,
  )

  /**
   * Converts the default to whole units and truncates: a 90-second default asked in MINUTES gives
   * "1", and an unknown key gives "0".
   */
  fun defaultOf(key: String, unit: DurationUnit): ConnectionConfigDuration =
    ConnectionConfigDuration((defaults[key] ?: Duration.ZERO).toLong(unit).toString(), unit)

  /** A duration setting named [key], counted in [defaultUnit] by default; [onChange] gets each change. */
  fun createDurationProperty(
    lifetime: Lifetime,
    key: String,
    defaultUnit: DurationUnit = DurationUnit.SECONDS,
    onChange: (ConnectionConfigDuration) -> Unit,
  ): ConnectionConfigDurationProperty =
    ConnectionConfigDurationProperty(key, defaultOf(key, defaultUnit)).also { it.subscribeOnChange(lifetime, onChange) }
}
