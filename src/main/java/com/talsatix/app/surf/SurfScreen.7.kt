package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.talsatix.app.player.NowRingMode
import com.talsatix.shared.catalog.nextWave
import com.talsatix.shared.player.NowState
import com.talsatix.ui.log.UiLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** ONE decision for the now ring: animate only the LIVE player at rest, AND only while the surface is real. */
fun surfRingMode(
    animated: Boolean,
    settled: Boolean,
    hasPlayer: Boolean,
    now: NowState?,
    owns: Boolean,
): NowRingMode =
    when {
        // Any failed gate rests the ring, whatever the player state.
        !animated || !settled || !hasPlayer -> NowRingMode.REST
        // Error is checked before buffering, so an errored player that is also buffering rests.
        owns && now?.error == true -> NowRingMode.REST
        owns && now?.buffering == true -> NowRingMode.OPENING
        owns && now?.playing == true -> NowRingMode.LEVELS
        owns -> NowRingMode.REST
        // Without ownership only the error flag counts; anything else, including a null state,
        // shows OPENING.
        now?.error == true -> NowRingMode.REST
        else -> NowRingMode.OPENING
    }

/**
 * Caps OPENING by time: below 10,000 ms it stays OPENING, from 10,000 to 29,999 ms it is SLOW, and
 * from 30,000 ms it is REST. Other modes pass through.
 */
fun boundedRingMode(mode: NowRingMode, openingMs: Long): NowRingMode =
    when (mode) {
        NowRingMode.OPENING ->
            when {
                openingMs < 10_000L -> NowRingMode.OPENING
                openingMs < 30_000L -> NowRingMode.SLOW
                else -> NowRingMode.REST
            }
        else -> mode
    }

/** One bounded opening sequence per focused page; it restarts only when the page or the opening state changes. */
@Composable
private fun rememberBoundedRing(mode: NowRingMode, page: Int): NowRingMode {
    val buffering = mode == NowRingMode.OPENING
    // Resets to 0 whenever the page or the buffering flag changes.
    var elapsed by remember(page, buffering) { mutableStateOf(0L) }
    LaunchedEffect(page, buffering) {
        if (buffering) {
            // The two delays land exactly on the 10 s and 30 s thresholds of boundedRingMode.
            delay(10_000L)
            elapsed = 10_000L
            delay(20_000L)
            elapsed = 30_000L
        }
    }
    return boundedRingMode(mode, elapsed)
}

private fun CoroutineScope.moveToPage(
    pager: PagerState?,
    animateScroll: Boolean,
    delta: Int,
) {
    if (pager == null) return
    // With zero pages this is 0, and the target is clamped to 0.
    val last = (pager.pageCount - 1).coerceAtLeast(0)
    // Starts from targetPage, so repeated moves during a scroll build on its destination.
    val target = (pager.targetPage + delta).coerceIn(0, last)
    if (target == pager.targetPage) return
    launch { if (animateScroll) pager.animateScrollToPage(target) else pager.scrollToPage(target) }
}

private fun commitWaveSwipe(
    orderedWaveIds: List<String>,
    haptics: HapticFeedback,
    waveChip: MutableState<String?>,
    waveChipSeq: MutableIntState,
    scope: CoroutineScope,
    ui: SurfUi,
    onWaveChange: (String) -> Unit,
    swipeX: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    val from = ui.wave
    val destination = nextWave(from, orderedWaveIds, forward)
    UiLog.i("OcSurf", "wave swipe=$destination from=$from dir=${if (forward) "NEXT" else "PREVIOUS"}")
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    waveChip.value = destination
    // Changes on every commit, even when the destination equals the current chip value.
    waveChipSeq.intValue += 1
    onWaveChange(destination)
    scope.launch { swipeX.snapTo(0f) }
}
