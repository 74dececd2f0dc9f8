/*
 * Moves an Animatable toward each collected progress value, animating forward steps and jumping
 * otherwise.
 */
package com.talsatix.app.clip

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.flow.FlowCollector

private class ProgressSmoother(
    private val reduced: Boolean,
    private val smooth: Animatable<Float, AnimationVector1D>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // It snaps when reduced is set or when progress goes backwards, as with 0.8 then 0.1, so a
        // rewind shows at once. Forward steps animate linearly over 120 ms.
        if (reduced || value < smooth.value) smooth.snapTo(value) else smooth.animateTo(
            targetValue = value,
            animationSpec = tween(durationMillis = 120, easing = LinearEasing),
        )
    }
}
