/*
 * Moves the reveal fraction toward 1 only while the slide frame is used and Now Playing is open,
 * otherwise toward 0, and jumps straight there when motion is reduced.
 */
package com.talsatix.app.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun animateReveal(
    slideFrame: Boolean,
    reduced: Boolean,
    platform: FramePlatform,
    npOpen: MutableState<Boolean>,
    reveal: MutableFloatState
) {
    val target = if (slideFrame && npOpen.value) 1f else 0f
    if (reveal.floatValue != target) {
        // Opening uses damping 0.85 and stiffness 400, which can overshoot; closing uses damping 1
        // and stiffness 1500, a stiffer spring that never overshoots.
        if (reduced || !platform.animationsEnabled()) reveal.floatValue = target
        else animate(
            reveal.floatValue, target,
            animationSpec = if (npOpen.value) spring(0.85f, 400f) else spring(1f, 1500f)
        ) { v, _ -> reveal.floatValue = v }
    }
}
