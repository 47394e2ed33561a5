/*
 * Drives a ConnectionStateHolder through the state names given on the command line and prints
 * every state the holder emits, every refusal, and the final state. The holder's coroutines run on
 * the same runBlocking thread, so settle yields between requests to let them act. A supervisor job
 * keeps one refused request from cancelling the rest.
 */
package example

import com.intellij.platform.split.connection.state.ConnectionStateHolder
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

/** `states KIND...`: requests each state in turn from a holder that prints what it is given. */
fun statesJob(args: List<String>) = runBlocking {
  val refusals = CoroutineExceptionHandler { _, e -> println("refused: ${e.message}") }
  // The handler catches failures of the holder's child coroutines and prints them as refusals
  // instead of letting them fail runBlocking.
  val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext.job) + refusals)
  val holder = object : ConnectionStateHolder(scope) {
    override val tag = "states"
    override suspend fun close(exitCode: Int, message: String?) = scope.cancel(message ?: "closed ($exitCode)")
    override suspend fun emitState(state: ConnectionStateKind) = println("state: $state")
  }
  val kinds = listOf(NotConnected, Connecting, Connected, Faulted, Closed, Declined, Terminated)
    .associateBy { it.toString() }
  settle()
  for (arg in args) {
    println("request: $arg")
    holder.updateState(kinds[arg] ?: error("unknown state $arg; one of ${kinds.keys}"))
    settle()
  }
  println("final state: ${holder.getCurrentState()}")
  holder.close(0, null)
}

/** Lets the holder's coroutines, which share this thread, handle what was requested. */
private suspend fun settle() = repeat(10) { yield() }
