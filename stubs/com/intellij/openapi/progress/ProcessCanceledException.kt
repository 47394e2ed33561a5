// Stand-in for the host IDE's cancellation of a running process (com.intellij.openapi.progress).
package com.intellij.openapi.progress

class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
