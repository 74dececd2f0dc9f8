/*
 * Settles the reveal when a drag ends. An OPEN verdict from openEnd marks Now Playing open,
 * closing any video session first. Otherwise a partly shown panel springs back to zero in a job
 * kept in revealJob.
 */
package com.talsatix.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import com.talsatix.app.player.OpenEnd
import com.talsatix.app.player.openEnd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.onRevealDragEnd(
    travelPx: Float,
    density: Density,
    videoOpen: Boolean,
    platform: FramePlatform,
    scope: CoroutineScope,
    reveal: MutableFloatState,
    npOpen: MutableState<Boolean>,
    reduced: Boolean,
    revealJob: MutableState<Job?>,
    velocity: Float
) {
    // The fraction times travelPx gives the dragged pixels, e.g. 0.5 of 300 px is 150, judged with
    // velocity and screen density.
    if (openEnd(reveal.floatValue * travelPx, travelPx, velocity, density.density) == OpenEnd.OPEN) {
        if (videoOpen) platform.videoSession?.close()
        npOpen.value = true
    } else if (reveal.floatValue > 0f) revealJob.value = scope.launch {
        if (reduced || !platform.animationsEnabled()) reveal.floatValue = 0f
        else animate(reveal.floatValue, 0f, animationSpec = spring(1f, 1500f)) { v, _ ->
            reveal.floatValue = v
        }
    }
}
