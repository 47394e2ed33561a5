// Stand-in for the host framework's lifetimes (com.jetbrains.rd.util.lifetime): a lifetime runs its termination
// actions, nested lifetimes among them, in reverse order of registration when it is terminated.
package com.jetbrains.rd.util.lifetime

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile internal var alive = true

  /** A scope whose coroutines are cancelled when this lifetime terminates. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  /** Registers [action] if this lifetime is alive; tells whether it did. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean = synchronized(actions) {
    if (alive) actions.add(action)
    alive
  }

  /** Registers [action], or runs it at once if this lifetime has already terminated. */
  fun onTermination(action: () -> Unit) {
    if (!onTerminationIfAlive(action)) action()
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminateNested: () -> Unit = { nested.terminate() }
    if (onTerminationIfAlive(terminateNested)) nested.onTermination { synchronized(actions) { actions.remove(terminateNested) } }
    else nested.terminate()
    return nested
  }

  /** Runs [opening] and registers [terminationAction] if this lifetime is alive; null if it is not. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(terminationAction)
    return result
  }

  protected fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().also { actions.clear() }
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (t: Throwable) {
        log.error("termination action failed: " + t.message, t)
      }
    }
  }

  companion object {
    private val log = Logger.getInstance(Lifetime::class.java)
  }
}

class LifetimeDefinition : Lifetime() {
  /** Ends this lifetime and everything nested in it, once. */
  fun terminate() = terminateActions()
}

val Lifetime.isAlive: Boolean get() = alive

val Lifetime.isNotAlive: Boolean get() = !alive
