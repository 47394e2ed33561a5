// Stand-in for the host IDE's message bus (com.intellij.util.messages): delivers what is published on a topic
// to the topic's subscribers.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  /** Adds [handler] to the subscribers of [topic]; the returned action removes it. */
  fun <L : Any> addSubscriber(topic: Topic<L>, handler: L): () -> Unit {
    val entry = topic to handler
    subscribers.add(entry)
    return { subscribers.remove(entry) }
  }

  /** A listener that passes each call on to every subscriber of [topic]. */
  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *args.orEmpty())
      for ((subscribed, handler) in subscribers) {
        if (subscribed !== topic) continue
        try {
          method.invoke(handler, *args.orEmpty())
        }
        catch (e: InvocationTargetException) {
          // Stops at the first failing subscriber; the IDE's bus calls the rest before passing
          // failures on.
          throw e.targetException
        }
      }
      null
    })
}
