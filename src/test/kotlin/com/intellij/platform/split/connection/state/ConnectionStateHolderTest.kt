/*
 * Checks which state changes ConnectionStateHolder allows by requesting a list of states and
 * recording what it emits. The run helper subclasses the holder with a recording emitState and a
 * close that cancels the scope. It lets the holder's coroutines run after start and after each
 * request. It then returns the emitted states, the failures the scope caught, and the final state.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionStateHolderTest {
  private class Run(val emitted: List<ConnectionStateKind>, val failures: List<Throwable>, val last: ConnectionStateKind)

  /** Requests [requests] in turn from a holder whose coroutines share the test's thread. */
  private fun run(vararg requests: ConnectionStateKind): Run = runBlocking {
    val emitted = mutableListOf<ConnectionStateKind>()
    val failures = mutableListOf<Throwable>()
    /**
     * The SupervisorJob under the test's job keeps a failing child from cancelling runBlocking;
     * the handler collects the failure instead.
     */
    val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + CoroutineExceptionHandler { _, e -> failures += e })
    val holder = object : ConnectionStateHolder(scope) {
      override val tag = "test"
      override suspend fun close(exitCode: Int, message: String?) = scope.cancel()
      override suspend fun emitState(state: ConnectionStateKind) { emitted += state }
    }
    /**
     * Ten yields give the holder's queued coroutines turns on this single thread before the next
     * request or the final read.
     */
    suspend fun settle() = repeat(10) { yield() }
    settle()
    for (state in requests) {
      holder.updateState(state)
      settle()
    }
    Run(emitted, failures, holder.getCurrentState()).also { holder.close(0, null) }
  }

  @Test
  fun `an allowed path is emitted in order`() {
    val path = arrayOf(Connecting, Connected, Closed, Connecting, Terminated)
    val run = run(*path)
    // NotConnected is emitted at start, before any request is made.
    assertEquals(listOf(NotConnected, *path), run.emitted)
    assertEquals(Terminated, run.last)
  }

  @Test
  fun `same-state requests are ignored, invalid ones are refused`() {
    // Connected as the first request is refused and repeats are ignored. Connecting back from
    // Connected and Closed from Faulted are refused too. None of this throws.
    val run = run(Connected, Connecting, Connecting, Connected, Connected, Connecting, Faulted, Faulted, Closed)
    assertEquals(listOf(NotConnected, Connecting, Connected, Faulted), run.emitted)
    assertTrue(run.failures.isEmpty())
  }

  @Test
  fun `a request for NotConnected fails and nothing leaves Terminated`() {
    val toInitial = run(Connecting, NotConnected)
    assertEquals(Connecting, toInitial.last)
    // The request throws in the holder's coroutine, the handler catches it, and the state stays
    // Connecting.
    assertTrue(toInitial.failures.single() is IllegalStateException)

    val fromEnd = run(Connecting, Terminated, Terminated, Connecting)
    assertEquals(listOf(NotConnected, Connecting, Terminated), fromEnd.emitted)
    assertTrue(fromEnd.failures.single() is IllegalStateException)
  }
}
