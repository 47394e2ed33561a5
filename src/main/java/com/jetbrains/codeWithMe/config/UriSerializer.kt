/*
 * Lets URI properties be stored as their string form.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a [URI] as its text. */
object UriSerializer : KSerializer<URI> {
  /**
   * A primitive string kind tells formats to expect a bare string, not a structure.
   */
  override val descriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

  /**
   * URI's constructor parses the text and throws URISyntaxException on malformed input, so bad
   * text fails decoding.
   */
  override fun deserialize(decoder: Decoder) = URI(decoder.decodeString())
}
