// Stand-in for the host IDE's message bus (com.intellij.util.messages): delivers what is published on a topic
// to the topic's subscribers.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(subscribers)

  /** A listener that passes each call on to every subscriber of [topic]. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *args.orEmpty())
      for ((subscribed, handler) in subscribers) {
        if (subscribed !== topic) continue
        try {
          method.invoke(handler, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })
}

class MessageBusConnection internal constructor(private val subscribers: MutableList<Pair<Topic<*>, Any>>) {
  private val own = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val entry = topic to handler
    own.add(entry)
    subscribers.add(entry)
  }

  fun disconnect() {
    subscribers.removeAll(own)
    own.clear()
  }
}
