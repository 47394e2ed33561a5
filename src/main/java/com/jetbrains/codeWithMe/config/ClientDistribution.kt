/*
 * Describes one client distribution as serializable data: build and product identifiers, a
 * download path, and optional endpoints for the client, JRE, plugins, extra and fallback
 * downloads.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * By default, kotlinx.serialization lets input omit only the properties that have defaults. The
 * rest are required, including nullable clientVersion and both ERROR-deprecated identifiers, which
 * Kotlin code cannot reference but which still get serialized.
 */
@Serializable
data class ClientDistribution(
    val buildNumber: String,
    val productCode: String,
    val clientDistribution: Endpoint? = null,
    val jreDistribution: Endpoint? = null,
    val downloadPath: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientIdentifier: String,
    val clientVersion: String?,
    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreIdentifier: String?,
    val extraConfig: ExtraConfig? = null,
    val bundledPlugins: List<Endpoint>,
    val extraDistribution: Endpoint? = null,
    val ideSettings: Options? = null,
    val enabledFeatures: Set<ComponentInfo>,
    val vmOptions: String? = null,
    val agentUrl: String? = null,
    val fallbackDistribution: Endpoint? = null
)
