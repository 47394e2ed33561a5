// Stand-in for the host IDE's application (com.intellij.openapi.application): its message bus and its services,
// one instance per class, registered by the host or made on first use from a no-argument constructor.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

class Application internal constructor() {
  val messageBus: MessageBus = MessageBus()

  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> registerService(serviceClass: Class<T>, instance: T) {
    services[serviceClass] = instance
  }

  /**
   * Builds any no-argument class; the IDE serves only declared or light services.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })

  companion object {
    val instance: Application = Application()
  }
}
