/*
 * Serializable description of one client build, where the two deprecated URL fields cannot be used
 * from source code.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * ERROR-level deprecation makes any source use of clientUrl or jreUrl fail to compile, but both
 * remain constructor and serialized fields, so clientUrl is still required when decoding.
 */
@Serializable
data class ClientConfig(
  val name: String,
  val version: String,
  @Deprecated(
    message = "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val clientUrl: String,
  val vendor: String?,
  @Deprecated(
    message = "Do not use, only compatibleJreUrl defines a unique ID for jre",
    level = DeprecationLevel.ERROR
  )
  val jreUrl: String?,
  val components: Set<ComponentInfo>,
  val entries: List<EntryInfo>? = null,
  val classifier: String? = null,
  val platform: String? = null,
) {
  companion object {
  }
}
