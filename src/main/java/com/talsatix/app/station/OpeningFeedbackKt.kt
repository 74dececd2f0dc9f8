@file:JvmName("OpeningFeedbackKt")

package com.talsatix.app.station

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember

import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.OpenCancel
import com.talsatix.shared.station.isProvisional
import com.talsatix.shared.station.shownNow

import kotlinx.coroutines.delay

private const val MIN_TICK_MS = 50L

/**
 * Wire the [StationOpener] to the UI for one surface: recompute the displayed feedback and
 * provisional label on every relevant input, forward [now] to the opener, and schedule
 * [StationOpener.tick] for as long as [StationOpener.nextTickMs] asks for one. Stopping cancels
 * the open, stops the player and then runs [afterStop].
 */
@Composable
internal fun rememberOpeningFeedback(
    opener: StationOpener,
    now: NowState?,
    stopPlayer: () -> Unit,
    afterStop: () -> Unit = {},
): OpeningFeedback {
    val opening = opener.opening
    val phase = opener.phase
    // Recomputed only when the opening, phase or now state changes.
    val shown = remember(opening, phase, now) { shownNow(opening, phase, now) }
    // Forward the now-playing state to the opener whenever it or the opening's token changes.
    val token = opening?.token
    LaunchedEffect(now, token) { opener.onNow(now) }
    // Tick the opener while it has a pending deadline; restarts for each new opening token.
    LaunchedEffect(token) {
        while (true) {
            // A null deadline ends the loop for good; ticking resumes only when a new opening
            // token restarts this effect.
            val delayMs = opener.nextTickMs() ?: break
            // A zero or negative nextTickMs is raised to 50 ms, so the loop never spins without
            // suspending.
            delay(delayMs.coerceAtLeast(MIN_TICK_MS))
            opener.tick()
        }
    }
    // Derived, not remembered.
    val provisional = isProvisional(opening, now)
    val retry: () -> Unit = { opener.retry() }
    // Cancels the open before stopping the player, and runs afterStop last.
    val stop: () -> Unit = {
        opener.cancel(OpenCancel.STOP)
        stopPlayer()
        afterStop()
    }
    return OpeningFeedback(opening, phase, shown, provisional, retry, stop)
}
