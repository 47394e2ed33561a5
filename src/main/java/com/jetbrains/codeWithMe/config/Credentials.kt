/*
 * A user with an optional password that defaults to null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(val user: String, val password: String? = null)
