/*
 * Defines a kotlinx.serialization data class whose URI fields are encoded by UriSerializer, as
 * java.net.URI has no built-in serializer.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Decoding needs name, both URIs, capabilities and entries; the other fields default to null when
 * absent.
 */
@Serializable
public data class ProjectInfo (
    public val name: String,
    public val description: String? = null,
    @Serializable(UriSerializer::class)
    public final val serverUri: URI,
    @Serializable(UriSerializer::class)
    public final val fallbackUri: URI,
    public val auth: Credentials? = null,
    public val capabilities: Set<ComponentInfo>,
    public val ticket: String? = null,
    public val entries: List<EntryInfo>,
    public val version: Int? = null,
    public val options: Endpoint? = null
)
