/*
 * Turns the tab's duration text into Kotlin durations for the transport, and names the two kinds
 * of ping the tab measures. For example, "30" in SECONDS gives 30s, while "-1" or "1.5" gives
 * null; toTransportDelay halves a 200 ms round trip to 100 ms.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDuration
import kotlin.time.Duration
import kotlin.time.toDuration

/** The duration the text counts in its unit; null for text that is no whole number of at least zero. */
fun ConnectionConfigDuration.toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.takeIf { it >= 0 }?.toDuration(unit)

/** A ping delay as one side's transport adds it to each frame: a round trip crosses the wire twice. */
fun Duration.toTransportDelay(): Duration = this / 2

/**
 * description is the readable label of each kind.
 */
enum class PingKind(val description: String) {
  DIRECT("Direct ping"),
  UI("UI ping"),
}
