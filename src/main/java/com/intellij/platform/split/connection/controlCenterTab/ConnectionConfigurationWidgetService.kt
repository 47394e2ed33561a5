/*
 * Keeps the application-wide on/off switch of the control-center connection tab together with the
 * tab's kept state. It also declares the message-bus topic that carries switch changes to
 * listeners, and the contract for a tab that lives on one side of the connection. The switch and
 * the state are separate: turning the tab off does not reset what the state holds.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

/** The application's switch of the control-center connection tab, and the state the tab keeps. */
class ConnectionConfigurationWidgetService {
  /**
   * Volatile so that a change made on one thread is seen by readers on other threads without a
   * lock.
   */
  @Volatile var isEnabled: Boolean = false

  /**
   * Created once with the service and never replaced; callers change its properties in place.
   */
  val state: ConnectionConfigurationWidgetState = ConnectionConfigurationWidgetState()

  /** The tab is offered wherever this service is registered. */
  fun isAvailable(): Boolean = true
}

/** Tells the tab that the connection tuning was switched on or off elsewhere. */
interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    // JvmField makes TOPIC a static field, so Java code and bus subscriptions reach it without a
    // companion accessor.
    @JvmField
    val TOPIC: Topic<ConnectionConfigurationWidgetInternalListener> = Topic(ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

/** A control-center tab that exists on one side of the connection. */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  fun isAvailable(project: Project): Boolean

  fun getControl(lifetime: Lifetime, project: Project): BeControl
}
