// Stand-in for the host IDE's glue between reactive properties and the UI (com.intellij.openapi.rd).
package com.intellij.openapi.rd

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.flow.Flow

/** A property whose values can also be collected as a flow. */
interface IPropertyViewWithFlow<out T> : IPropertyView<T> {
  fun asFlow(): Flow<T>
}

/** A property for the UI that holds [map] of this property's value for as long as [lifetime] lasts. */
fun <T, R> IPropertyView<T>.mapIntoUiProperty(lifetime: Lifetime, map: (T) -> R): IPropertyView<R> {
  val result = Property(map(value))
  advise(lifetime) { result.value = map(it) }
  return result
}
