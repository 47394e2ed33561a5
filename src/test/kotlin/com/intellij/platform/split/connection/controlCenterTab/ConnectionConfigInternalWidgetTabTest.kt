/*
 * Drives the internal connection-settings tab through its UI-automation controls. Each test builds
 * the control, enables it through its checkbox, edits text boxes, combo boxes and panels, and then
 * checks TransportTimeouts and the service's kept state. Most tests first register a wire for the
 * current session. tearDown clicks reset so the timeouts return to their defaults, then disables
 * the service and ends the lifetime. open replaces the stored control, so the helpers always read
 * the latest tab.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.registry.WireConnection
import com.intellij.platform.split.connection.registry.WireLink
import com.intellij.platform.split.connection.session.FrameConnection
import com.intellij.platform.split.connection.transport.timeouts.TransportTimeouts
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import example.all
import example.liveWire
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit

class ConnectionConfigInternalWidgetTabTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Application service holding the tab's enabled flag and kept state.
   */
  private val service = service<ConnectionConfigurationWidgetService>()

  @AfterEach
  fun tearDown() {
    // Resetting first keeps one test's timeout changes from leaking into the next. Nothing is
    // clicked when no control was built or the link is hidden.
    resetLink()?.click()
    service.isEnabled = false
    lifetime.terminate()
  }

  private lateinit var control: BeControl

  private fun open(enable: Boolean = true): BeControl {
    control = ClientConnectionConfigInternalWidgetTab().getControl(lifetime, object : Project {})
    // The tab's only checkbox switches it on; tests pass enable = false to start with it off.
    if (enable) control.all<BeCheckbox>().single().checked.set(true)
    return control
  }

  private fun fields() = control.all<BeTextBox>() // direct delay, UI delay, idle timeout, pings interval, termination delay

  /**
   * Null both before any control exists and while the link is hidden.
   */
  private fun resetLink(): BeLink? = if (::control.isInitialized) control.all<BeLink>().single().takeIf { it.visible.value } else null

  @Test
  fun `a direct ping delay entered in the tab holds back the frames of the transport by its one-side part`() {
    // liveWire gives a wire and a queue of what it delivered.
    val (wire, delivered) = liveWire(lifetime)
    open()
    fields()[0].text.set("200")
    val sent = System.nanoTime()
    wire.send(byteArrayOf(1))
    assertNotNull(delivered.poll(10, TimeUnit.SECONDS))
    // The 200 ms direct delay counts through its one-side part, from toTransportDelay, and
    // delivery must take at least that long.
    assertTrue((System.nanoTime() - sent).toDouble() >= 200.milliseconds.toTransportDelay().inWholeNanoseconds)
  }

  @Test
  fun `reset restores the defaults and hides the reset link`() {
    registerWire()
    open()
    assertNull(resetLink())
    fields()[0].text.set("200")
    // A pings interval of 1 differs from its default, so the reset link must appear.
    fields()[3].text.set("1")
    assertNotNull(resetLink()).click()
    // Defaults in field order: direct delay 0, UI delay 0, idle timeout 10, pings interval 5,
    // termination delay 5.
    assertEquals(listOf("0", "0", "10", "5", "5"), fields().map { it.text.value })
    assertEquals(TransportTimeouts.defaultPingsInterval, TransportTimeouts.pingsInterval)
    assertNull(resetLink())
  }

  @Test
  fun `collapsing a panel does not call for a reset`() {
    registerWire()
    open()
    control.all<BeCollapsiblePanel>().forEach { it.isExpanded.set(false) }
    // Collapsing is written to the service state, so a newly opened tab starts with every panel
    // collapsed.
    assertFalse(service.state.pingPanelExpanded)
    assertTrue(open().all<BeCollapsiblePanel>().none { it.isExpanded.value })
    // Expansion is not a setting, so the reset link stays hidden.
    assertNull(resetLink())
    // Panels are expanded again so the kept state does not carry into other tests.
    control.all<BeCollapsiblePanel>().forEach { it.isExpanded.set(true) }
  }

  @Test
  fun `a change in the listener topic enables or disables the tab`() {
    registerWire()
    open(enable = false)
    assertFalse(visible("Pings"))
    // syncPublisher delivers to subscribers before returning, so the assertions right after see
    // the new state.
    application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(true)
    // The Pings panel is visible only while the service is enabled.
    assertTrue(service.isEnabled && visible("Pings"))
    application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(false)
    assertFalse(service.isEnabled || visible("Pings"))
  }

  @Test
  fun `the validation rule refuses text and negative numbers`() {
    registerWire()
    // Index 2 is the connection idle timeout field.
    val field = open().all<BeTextBox>()[2]
    field.text.set("abc")
    assertNotNull(field.validationMessage)
    field.text.set("-1")
    assertNotNull(field.validationMessage)
    // Refused text leaves the idle timeout at its default instead of applying -1.
    assertEquals(TransportTimeouts.defaultConnectionIdleTimeout, TransportTimeouts.connectionIdleTimeout)
    field.text.set("0")
    // 0 is accepted, so only non-numbers and negatives are refused.
    assertNull(field.validationMessage)
  }

  @Test
  fun `a settings change reaches the timeouts and the kept state`() {
    registerWire()
    open()
    fields()[2].text.set("2")
    // The third combo box holds the idle timeout's unit; the cast is unchecked because the list is
    // typed BeComboBox<*>.
    @Suppress("UNCHECKED_CAST") (control.all<BeComboBox<*>>()[2] as BeComboBox<DurationUnit>).selected.set(DurationUnit.MINUTES)
    // 2 with MINUTES gives 2 minutes in TransportTimeouts and is kept as value 2 and unit MINUTES
    // in the service state.
    assertEquals(2.minutes, TransportTimeouts.connectionIdleTimeout)
    assertEquals(2L to DurationUnit.MINUTES, service.state.connectionIdleTimeout.let { it.value to it.unit })
  }

  /**
   * A panel counts as visible when a line of the printed control ends with a space followed by its
   * title.
   */
  private fun visible(title: String) = control.print().lines().any { it.trim().endsWith(" $title") }

  /**
   * The wire lives on a nested lifetime, so ending the test lifetime ends it too. It is registered
   * under the current session's client id.
   */
  private fun registerWire() {
    val wireLifetime = lifetime.createNested()
    val wire = WireConnection(wireLifetime, FrameConnection(wireLifetime, "client", false))
    service<ClientWireRegistry>().register(ClientSessionsUtil.getCurrentSession(application).clientId, WireLink(wireLifetime, wire))
  }
}
