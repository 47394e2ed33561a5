// Stand-in for the host IDE's shortcut to the application (com.intellij.util).
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application get() = Application.instance
