/*
 * A serializable pair of text key and text value.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class EntryInfo(val key: String, val value: String)
