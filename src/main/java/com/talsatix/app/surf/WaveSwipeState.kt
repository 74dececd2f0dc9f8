package com.talsatix.app.surf

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * Swipe-card state built on one Animatable: the card's translation and
 * alpha curve, the threshold-commit handler and the chip readout.
 */
@Stable
class WaveSwipeState(
    val handler: WaveSwipeHandler,
    private val offset: Animatable<Float, *>,
    private val chipState: State<String?>,
    val step: (Boolean) -> Unit,
) {
    /** Current chip label, null when there is none. */
    val chip: String? get() = chipState.value

    /**
     * Drag offset is scaled by FOLLOW, then clamped to a third of the width each way. For example,
     * width 900 and offset 600 give 360, clamped to 300.
     */
    fun translation(width: Int): Float =
        (offset.value * FOLLOW).coerceIn(-width / 3f, width / 3f)

    fun alpha(width: Int): Float {
        val shift = kotlin.math.abs(translation(width))
        // The floor of 1 avoids dividing by zero at width 0. Translation is then 0, so alpha stays
        // 1.
        val reach = (width / 3f).coerceAtLeast(1f)
        return 1f - FADE * (shift / reach)
    }

    private companion object {
        /** Card travel per px dragged — below 1:1, the finger leads. */
        const val FOLLOW = 0.6f

        /** Alpha loss at full travel; the card never fully vanishes. */
        const val FADE = 0.3f
    }
}
