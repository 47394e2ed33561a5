// Stand-in for the host IDE's marker of texts that need no translation (com.intellij.openapi.util).
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe
