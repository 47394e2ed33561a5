/*
 * Options is encoded by handing its values to kotlinx's built-in string-to-string map serializer
 * in both directions. In JSON, for example, {"a":"1"} decodes to Options with values a=1, and no
 * wrapping "values" key ever appears.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Named option values; written as a plain object of their names and values. */
@Serializable(with = OptionsSerializer::class)
data class Options(val values: Map<String, String>)

object OptionsSerializer : KSerializer<Options> {
  private val map = MapSerializer(String.serializer(), String.serializer())

  /**
   * Reusing the map's descriptor makes formats treat Options as a map, which is what lets encoding
   * skip any wrapping object.
   */
  override val descriptor = map.descriptor

  override fun serialize(encoder: Encoder, value: Options) = encoder.encodeSerializableValue(map, value.values)

  override fun deserialize(decoder: Decoder) = Options(decoder.decodeSerializableValue(map))
}
