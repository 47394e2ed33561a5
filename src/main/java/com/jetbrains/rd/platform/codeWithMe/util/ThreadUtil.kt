/*
 * Stops a worker thread by interrupting it and waiting a bounded time.
 */
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  /** Wakes [thread] from its waits with an interrupt and waits for it to finish, at most [timeoutMillis]. */
  fun gracefullyJoinThread(thread: Thread, timeoutMillis: Long = 5000) {
    // A thread joining itself would just sleep out the whole timeout, so that case returns at
    // once, without interrupting.
    if (thread === Thread.currentThread()) return
    thread.interrupt()
    thread.join(timeoutMillis)
  }
}
