package com.intellij.platform.split.connection.buffering

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

/** Logger for [ConnectionImpl]. */
internal val logger: Logger = logger<ConnectionImpl>()
