// Stand-in for the host IDE's components (com.intellij.openapi.components): application services and kept state
// made of stored properties that know their names and defaults.
package com.intellij.openapi.components

import com.intellij.util.application
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun <reified T : Any> service(): T = application.getService(T::class.java)

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<*>>()

  protected fun <T> property(defaultValue: T): StoredProperty<T> = StoredProperty(defaultValue)

  @Suppress("FunctionName")
  fun __getProperties(): List<StoredProperty<*>> = properties

  internal fun register(property: StoredProperty<*>) {
    properties.add(property)
  }
}

class StoredProperty<T>(private val defaultValue: T) : ReadWriteProperty<BaseState, T> {
  var name: String? = null
    private set
  private var value: T = defaultValue

  operator fun provideDelegate(thisRef: BaseState, property: KProperty<*>): StoredProperty<T> {
    name = property.name
    thisRef.register(this)
    return this
  }

  override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

  /**
   * Only stores the value; the IDE's BaseState also bumps its modification count on each change.
   */
  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }

  /** A nested state counts as default when each of its own properties does. */
  fun isEqualToDefault(): Boolean = when (val current = value) {
    is BaseState -> current.__getProperties().all { it.isEqualToDefault() }
    else -> current == defaultValue
  }
}
