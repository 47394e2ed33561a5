/*
 * A component name with an optional version, serialized by kotlinx.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ComponentInfo(val name: String, val version: String? = null)
