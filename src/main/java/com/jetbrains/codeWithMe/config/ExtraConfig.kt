/*
 * Serializable map of named text properties; an absent map decodes as empty.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ExtraConfig(val properties: Map<String, String> = emptyMap())
