package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

import com.talsatix.app.home.CatalogController
import com.talsatix.shared.catalog.WaveDrag
import com.talsatix.shared.catalog.nextWave
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.log.UiLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Default share handler: ignores both arguments.
private val noShareSite: (String, String) -> Unit = { _, _ -> }

/**
 * The controller is disposed when the effect leaves composition or its keys change.
 */
internal fun DisposableEffectScope.surfDisposeEffect(controller: SurfController): DisposableEffectResult =
    onDispose { controller.dispose() }

internal fun selectSurfWave(
    catalog: CatalogController,
    controller: SurfController,
    id: String,
) {
    // The catalog switches first, so surfSeedPages() is read only after setWave(id) has run on it.
    catalog.setWave(id)
    controller.setWave(id, catalog.surfSeedPages())
}

private fun onSurfKeyAction(
    pagerHolder: MutableState<PagerState>,
    swipe: WaveSwipeState,
    controller: SurfController,
    keyScope: CoroutineScope,
    animated: Boolean,
    playback: State<PlaybackPort?>,
    closeNow: State<() -> Unit>,
    action: SurfKeyAction,
) {
    // The pager is read from the holder on each action, so a replaced PagerState is picked up.
    val pager = pagerHolder.value
    when (action) {
        SurfKeyAction.NEXT_PAGE -> moveSurfPage(pager, keyScope, animated, 1)
        SurfKeyAction.PREVIOUS_PAGE -> moveSurfPage(pager, keyScope, animated, -1)
        SurfKeyAction.NEXT_WAVE -> swipe.step(true)
        SurfKeyAction.PREVIOUS_WAVE -> swipe.step(false)
        // With no playback attached, toggling does nothing.
        SurfKeyAction.TOGGLE_PLAY -> playback.value?.toggle()
        SurfKeyAction.LIKE -> controller.like()
        // The lambda is read from State at call time, so the latest close handler runs.
        SurfKeyAction.CLOSE -> closeNow.value()
    }
}

private fun GraphicsLayerScope.applyWaveSwipeLayer(swipe: WaveSwipeState) {
    // Both values use the same width truncated to Int, so translation and fade stay in step.
    translationX = swipe.translation(size.width.toInt())
    alpha = swipe.alpha(size.width.toInt())
}

// Pager key: the page id when the page exists, otherwise the index itself.
private fun SurfController.pageKey(index: Int): Any = ui.pages.getOrNull(index)?.id ?: index

@Composable
private fun PagerScope.surfPagerPage(
    controller: SurfController,
    pager: PagerState,
    ring: Boolean,
    animated: Boolean,
    swipe: WaveSwipeState,
    onShareSite: (String, String) -> Unit,
    warningMs: Long,
    onKeepListening: () -> Unit,
    playback: State<PlaybackPort?>,
    index: Int,
) {
    // An index with no page renders nothing.
    controller.ui.pages.getOrNull(index)?.let { page ->
        SurfPageView(
            page,
            index,
            controller.ui,
            controller,
            swipe,
            index == pager.settledPage,
            onShareSite,
            warningMs,
            if (!ring) {
                // With the ring off, the page gets no ring mode at all.
                null
            } else {
                surfRingMode(
                    animated,
                    index == pager.settledPage,
                    playback.value != null,
                    playback.value?.now,
                    controller.ownsNow(playback.value?.now),
                )
            },
            onKeepListening,
        )
    }
}

private fun closeSheetAndTune(
    tune: (String) -> Unit,
    ui: SurfUi,
    sheet: MutableState<Boolean>,
) {
    // The sheet is closed before tuning, and the wave tuned is ui.wave.
    sheet.value = false
    tune(ui.wave)
}

private fun pickWave(
    ui: SurfUi,
    changeWave: (String) -> Unit,
    sheet: MutableState<Boolean>,
    id: String,
) {
    sheet.value = false
    // This logs the wave that was current before changeWave runs.
    UiLog.i("OcSurf", "wave pick=$id from=${ui.wave}")
    changeWave(id)
}

private fun SemanticsPropertyReceiver.politeLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.railButtonSemantics(
    stateText: String?,
    state: Boolean,
) {
    // A null state text becomes an empty description.
    stateDescription = stateText.orEmpty()
    toggleableState = ToggleableState(state)
}

private fun SemanticsPropertyReceiver.surfPageSemantics(
    position: String,
    nextLabel: String,
    previousLabel: String,
    swipe: WaveSwipeState,
) {
    contentDescription = position
    customActions =
        listOf(
            CustomAccessibilityAction(nextLabel) {
                swipe.step(true)
                // Returning true reports the action as handled.
                true
            },
            CustomAccessibilityAction(previousLabel) {
                swipe.step(false)
                true
            },
        )
}

private fun SemanticsPropertyReceiver.keepListeningSemantics(spoken: String?) {
    // Without spoken text, no state is set and no live region is announced.
    if (spoken != null) {
        stateDescription = spoken
        politeLiveRegion()
    }
}

private fun SemanticsPropertyReceiver.waveChipSemantics(label: String) {
    contentDescription = label
}

private fun onWaveDragged(
    chip: MutableState<String?>,
    ids: List<String>,
    scope: CoroutineScope,
    current: State<SurfUi>,
    offset: Animatable<Float, AnimationVector1D>,
    dx: Float,
) {
    // A leftward drag (negative dx) previews the next wave and any other drag the previous one.
    // The chip is set before the offset animation is launched.
    chip.value = nextWave(current.value.wave, ids, dx < 0f)
    scope.launch { offset.animateWaveDrag(dx) }
}

private fun CoroutineScope.onWaveDragResult(
    chip: MutableState<String?>,
    ids: List<String>,
    haptic: HapticFeedback,
    chipTick: MutableIntState,
    current: State<SurfUi>,
    change: State<(String) -> Unit>,
    offset: Animatable<Float, AnimationVector1D>,
    animated: Boolean,
    result: WaveDrag,
) {
    // Any result other than the two commits counts as a cancel. The preview chip is cleared and
    // the offset animates back.
    when (result) {
        WaveDrag.COMMIT_NEXT -> commitWaveSwipe(ids, haptic, chip, chipTick, this, current, change, offset, true)
        WaveDrag.COMMIT_PREVIOUS -> commitWaveSwipe(ids, haptic, chip, chipTick, this, current, change, offset, false)
        else -> {
            UiLog.i("OcSurf", "wave swipe cancelled")
            chip.value = null
            launch { offset.animateWaveCancel(animated) }
        }
    }
}

// Steps to the neighbouring wave unless the current one is still loading.
private fun stepWave(
    current: State<SurfUi>,
    ids: List<String>,
    haptic: HapticFeedback,
    chip: MutableState<String?>,
    chipTick: MutableIntState,
    scope: CoroutineScope,
    change: State<(String) -> Unit>,
    offset: Animatable<Float, AnimationVector1D>,
    forward: Boolean,
) {
    // While the current wave is loading, a step is dropped rather than queued.
    if (!current.value.loading) {
        commitWaveSwipe(ids, haptic, chip, chipTick, scope, current, change, offset, forward)
    }
}
