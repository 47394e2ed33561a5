/*
 * Holds a required host name plus optional credential and workspace fields, serializable with
 * kotlinx.serialization.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Only hostName is required when decoding; any omitted field falls back to null.
 */
@Serializable
data class ConnectionInfo(
  val hostName: String,
  val token: String? = null,
  val username: String? = null,
  val password: String? = null,
  val realm: String? = null,
  val workspace: String? = null,
)
