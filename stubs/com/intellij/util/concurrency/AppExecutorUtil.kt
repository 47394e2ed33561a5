// Stand-in for the host IDE's shared thread pool (com.intellij.util.concurrency).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "app-pool").apply { isDaemon = true } }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = executor
}
