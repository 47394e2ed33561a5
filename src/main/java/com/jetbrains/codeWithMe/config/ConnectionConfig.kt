/*
 * ConnectionConfig is serialized by hand: write$Self writes elements by index 0 to 16 in
 * declaration order. The secondary constructor rebuilds an instance from the decoded values and a
 * bitmask of the indices that were read. Both must keep the element order of
 * ConnectionConfigSerializer.descriptor; moving a property without updating them breaks reading.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.throwMissingFieldException

/** How to reach a host: read and written by [ConnectionConfigSerializer], element by element in this order. */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
data class ConnectionConfig(
  val id: String,
  val name: String,
  val kind: ConnectionKind,
  val user: String? = null,
  val token: String? = null,
  val server: Endpoint,
  val fallback: Endpoint,
  val reconnect: Boolean = true,
  val endpoints: List<Endpoint>? = null,
  val distribution: Endpoint? = null,
  val options: Options? = null,
  val features: Set<ComponentInfo>? = null,
  val debug: Boolean? = null,
  val clientVersion: String? = null,
  val environment: Map<String, String>? = null,
  val description: String? = null,
  val compression: Boolean? = null,
) {
  /** The serializer's constructor: [seenMask] has a bit for each element read; a required one missing fails. */
  constructor(
    seenMask: Int, id: String?, name: String?, kind: ConnectionKind?, user: String?, token: String?,
    server: Endpoint?, fallback: Endpoint?, reconnect: Boolean, endpoints: List<Endpoint>?, distribution: Endpoint?,
    options: Options?, features: Set<ComponentInfo>?, debug: Boolean?, clientVersion: String?,
    environment: Map<String, String>?, description: String?, compression: Boolean?,
    @Suppress("UNUSED_PARAMETER") marker: Nothing?,
  ) : this(
    requireSeen(seenMask, id),
    name!!, kind!!, user, token, server!!, fallback!!, if (seenMask and 128 == 0) true else reconnect,
    endpoints, distribution, options, features, debug, clientVersion, environment, description, compression,
  )

  /**
   * The secondary constructor calls requireSeen as its first argument, so a missing required
   * element fails with a field error before any non-null assertion runs. Absent optional values
   * arrive as null, and reconnect falls back to true when bit 7 (128) is clear.
   */
  companion object {
    // 0x67 is binary 1100111, bits 0, 1, 2, 5 and 6: id, name, kind, server and fallback, the
    // elements written unconditionally.
    private const val REQUIRED = 0x67

    private fun requireSeen(seenMask: Int, id: String?): String {
      // A mask of 0x47 lacks bit 5: 0x47 and 0x67 is 0x47, not 0x67, so it throws and names server
      // through the descriptor.
      if (seenMask and REQUIRED != REQUIRED) throwMissingFieldException(seenMask, REQUIRED, ConnectionConfigSerializer.descriptor)
      // The non-null assertions here and in the constructor rely on the set bits matching non-null
      // values.
      return id!!
    }

    /** Writes the required elements and each optional one that differs from its default (or all where the format asks). */
    fun `write$Self`(self: ConnectionConfig, output: CompositeEncoder, desc: SerialDescriptor) {
      // An element is written when the format asks for defaults or the value differs from its
      // default; reconnect false is written, reconnect true is skipped.
      fun written(index: Int, value: Any?, default: Any?) = output.shouldEncodeElementDefault(desc, index) || value != default
      // Indices 0, 1, 2, 5 and 6 are always written, matching the REQUIRED bits.
      output.encodeStringElement(desc, 0, self.id)
      output.encodeStringElement(desc, 1, self.name)
      output.encodeSerializableElement(desc, 2, ConnectionKind.serializer(), self.kind)
      if (written(3, self.user, null)) output.encodeNullableSerializableElement(desc, 3, String.serializer(), self.user)
      if (written(4, self.token, null)) output.encodeNullableSerializableElement(desc, 4, String.serializer(), self.token)
      output.encodeSerializableElement(desc, 5, EndpointSerializer, self.server)
      output.encodeSerializableElement(desc, 6, EndpointSerializer, self.fallback)
      // The default here must stay equal to the property's default and to the constructor's
      // fallback, or a skipped true would read back differently.
      if (written(7, self.reconnect, true)) output.encodeBooleanElement(desc, 7, self.reconnect)
      // Collections are compared with null only, so an empty list, set or map is still written.
      if (written(8, self.endpoints, null)) output.encodeNullableSerializableElement(desc, 8, ListSerializer(EndpointSerializer), self.endpoints)
      if (written(9, self.distribution, null)) output.encodeNullableSerializableElement(desc, 9, EndpointSerializer, self.distribution)
      if (written(10, self.options, null)) output.encodeNullableSerializableElement(desc, 10, OptionsSerializer, self.options)
      if (written(11, self.features, null)) output.encodeNullableSerializableElement(desc, 11, SetSerializer(ComponentInfo.serializer()), self.features)
      if (written(12, self.debug, null)) output.encodeNullableSerializableElement(desc, 12, Boolean.serializer(), self.debug)
      if (written(13, self.clientVersion, null)) output.encodeNullableSerializableElement(desc, 13, String.serializer(), self.clientVersion)
      if (written(14, self.environment, null)) output.encodeNullableSerializableElement(desc, 14, MapSerializer(String.serializer(), String.serializer()), self.environment)
      if (written(15, self.description, null)) output.encodeNullableSerializableElement(desc, 15, String.serializer(), self.description)
      if (written(16, self.compression, null)) output.encodeNullableSerializableElement(desc, 16, Boolean.serializer(), self.compression)
    }
  }
}
