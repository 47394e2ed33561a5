/*
 * Simulates a slow UI for the tab. A background loop reads the latest delay on every turn and,
 * when that delay is positive, runs a sleep of that length on the UI thread and waits for it to
 * end. It then idles for 10 ms before the next turn. setDelay may be called from any thread at any
 * time, and the loop runs until its Job is cancelled or the scope ends.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.rd.util.launchChildOnUi
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Makes the UI answer later by the UI delay the tab sets: while it is set, the UI thread is held that long a turn. */
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  @Volatile private var delay: Duration = Duration.ZERO

  fun setDelay(delay: Duration) {
    this.delay = delay
  }

  fun launchUiDelaysProcessor(): Job = scope.launch {
    while (isActive) {
      // The delay is read once per turn, so a change made mid-turn takes effect on the next turn
      // instead of splitting a sleep.
      val held = delay
      // join waits for the UI sleep to end, so turns never overlap; a 200 ms delay holds the UI
      // for 200 ms and then frees it for at least the idle turn.
      if (held.isPositive()) launchChildOnUi { Thread.sleep(held.inWholeMilliseconds) }.join()
      delay(IDLE_TURN)
    }
  }

  private companion object {
    val IDLE_TURN = 10.milliseconds
  }
}
