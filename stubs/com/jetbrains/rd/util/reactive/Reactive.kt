// Stand-in for the host framework's reactive values (com.jetbrains.rd.util.reactive): signals fire to their live
// subscribers, properties hand their current value and then each change to a subscriber until its lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T

  fun set(value: T)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val entry: (T) -> Unit = { handler(it) }
    if (lifetime.onTerminationIfAlive { handlers.remove(entry) }) handlers.add(entry)
  }
}

open class Property<T>(initial: T) : IProperty<T> {
  private val changeSignal = Signal<T>()
  override val change: ISource<T> get() = changeSignal

  @Volatile
  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      changeSignal.fire(newValue)
    }

  override fun set(value: T) {
    this.value = value
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changeSignal.advise(lifetime, handler)
    handler(value)
  }
}

/** Hands [handler] each value with the one before it ([Maybe.None] for the first). */
fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) {
    val prev = previous
    previous = Maybe.Just(it)
    handler(prev, it)
  }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { if (it != null) handler(it) }
