/*
 * An Endpoint is serialized as one bare string, not as an object with a url field. Reading that
 * string back gives an equal Endpoint, and the text is not checked as a URL.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A location (URL) that a config points at; written as its plain text. */
@Serializable(with = EndpointSerializer::class)
data class Endpoint(val url: String)

object EndpointSerializer : KSerializer<Endpoint> {
  /**
   * The STRING kind tells formats to treat the value as a primitive string under this serial name.
   */
  override val descriptor = PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.config.Endpoint", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Endpoint) = encoder.encodeString(value.url)

  override fun deserialize(decoder: Decoder) = Endpoint(decoder.decodeString())
}
