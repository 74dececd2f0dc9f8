package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import com.talsatix.app.playback.SleepController
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.sleepRemainingMinutes
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

// Keeps a ticking clock and returns the label for the current sleep-timer mode.
@Composable
private fun sleepValue(sleep: SleepController): String? {
    val mode = sleep.mode
    val tick = remember { mutableLongStateOf(sleep.nowMs()) }
    // Keyed on mode, so a mode change cancels the old loop; for non-Timed modes the loop never
    // runs.
    LaunchedEffect(mode) {
        // Resync at once, because the remembered tick may be stale from an earlier mode.
        tick.longValue = sleep.nowMs()
        // While a timed countdown runs, refresh the clock every 30 seconds.
        while (mode is SleepMode.Timed) {
            delay(30_000L)
            tick.longValue = sleep.nowMs()
        }
    }
    // A null remaining count for Timed shows as 0 minutes.
    return when (mode) {
        SleepMode.Off -> null
        SleepMode.EndOfItem -> ocString(OcStr.player_sleep_end)
        is SleepMode.EndOfChapter -> ocString(OcStr.player_sleep_end_chapter)
        is SleepMode.Timed -> ocString(
            OcStr.player_sleep_minutes,
            (sleepRemainingMinutes(mode, tick.longValue) ?: 0).toString(),
        )
    }
}
