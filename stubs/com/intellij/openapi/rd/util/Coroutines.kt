// Stand-in for the host IDE's coroutine launchers (com.intellij.openapi.rd.util): background work bound to a
// lifetime, and children that run on the UI thread (here one daemon thread stands for it).
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

private val uiDispatcher = Executors.newSingleThreadExecutor { Thread(it, "UI").apply { isDaemon = true } }.asCoroutineDispatcher()

fun Lifetime.launchNonUrgentBackground(block: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(block = block)

fun CoroutineScope.launchChildOnUi(block: suspend CoroutineScope.() -> Unit): Job = launch(uiDispatcher, block = block)
