/*
 * The transport kinds a config may name, serialized by constant name.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
enum class ConnectionKind { TCP, QUIC, TURN }
