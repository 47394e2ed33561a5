/*
 * Supplies the client-side model and tab for the connection settings panel. Both find the current
 * client's wire in the ClientWireRegistry by the current session's client id. The model reads
 * pings from that wire, and the tab's drop actions either drop the wire's transport or terminate
 * the wire's lifetime. When no wire is registered, pings read as a constant 0 and the drop actions
 * do nothing.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.registry.WireLink
import com.intellij.platform.split.connection.registry.pingsTurn
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The control-center connection tab's model on the client side: the current client's wire from the registry,
 * the pings measured over it, and the state that the service keeps.
 */
class ClientConnectionConfigInternalWidgetModel(lifetime: Lifetime, project: Project) :
  ConnectionConfigInternalWidgetModel(lifetime, project) {
  override val componentState: ConnectionConfigurationWidgetState get() = service<ConnectionConfigurationWidgetService>().state

  override val wireStorage: ClientWireRegistry get() = service()

  /**
   * The wire is looked up once, at the call, so a wire registered later is not picked up by the
   * property returned here.
   */
  override fun getDirectPings(project: Project): IPropertyView<Int> = currentWire()?.connection?.directPing ?: Property(0)

  /** The direct ping and then the time the UI takes to get to the answer. */
  override fun getUiPings(project: Project): IPropertyView<Int> = Property(0).also { uiPing ->
    val direct = getDirectPings(project)
    // Each turn of the loop notes the time, posts a UI task, and waits pingsTurn. The task adds
    // the delay until it runs to the direct ping: a direct ping of 40 ms and a task that runs 15
    // ms after posting give 55.
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        val posted = System.nanoTime()
        launchChildOnUi { uiPing.set(direct.value + ((System.nanoTime() - posted) / 1_000_000).toInt()) }
        delay(pingsTurn)
      }
    }
  }
}

/** The control-center connection tab as the client side's host loads it. */
class ClientConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetTab() {
  override fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel =
    ClientConnectionConfigInternalWidgetModel(lifetime, project)

  override fun dropTransport(project: Project) {
    currentWire()?.connection?.dropTransport()
  }

  override fun dropWire(project: Project) {
    currentWire()?.lifetime?.terminate()
  }
}

private fun currentWire(): WireLink? =
  service<ClientWireRegistry>().findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)?.link
