package com.intellij.platform.split.connection.network.turn

/** A TURN request that failed: the server's error code (0 when it did not answer) and its reason. */
class TurnError(val code: Int, message: String) : Exception(message)
