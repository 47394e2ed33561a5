/*
 * Ties a coroutine to an rd Lifetime. The job starts immediately in a new scope over the given
 * context. The lifetime's termination callback then blocks its own thread until the job ends or
 * the timeout passes.
 */
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * Runs [block] while the lifetime lasts. When the lifetime terminates, [softCancel] is asked to end the job
 * gently (say, by closing its channel); the termination then waits up to [timeout] for the job and cancels it
 * if it is still running.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  softCancel: (Job) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  // CoroutineName labels the job with name for debugging and thread dumps.
  val job = CoroutineScope(context + CoroutineName(name)).launch(block = block)
  onTermination {
    softCancel(job)
    // join returns Unit and withTimeoutOrNull returns null only on timeout, so cancel runs only
    // for a job that outlived the timeout. The cancelled job is not joined afterward.
    runBlocking { withTimeoutOrNull(timeout) { job.join() } } ?: job.cancel()
  }
  return job
}
