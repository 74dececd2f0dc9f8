package com.talsatix.app.ui

import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.unit.dp
import com.talsatix.shared.layout.LayoutClass
import com.talsatix.shared.layout.layoutClass
import kotlin.math.abs
import kotlin.math.max

/**
 * Pure sheet geometry and decisions, free of Android and Compose state.
 *
 * All offsets are pixels measured down from the sheet's fully open position
 * (larger offset = lower on screen).
 */
internal object SheetLogic {

    /** Content width of a side sheet in dp. */
    const val SIDE_WIDTH_DP = 400

    /** Side containers for every layout class except COMPACT. */
    fun isSide(widthDp: Float, heightDp: Float): Boolean =
        layoutClass(widthDp, heightDp) != LayoutClass.COMPACT

    /**
     * The draggable's anchors. A sheet that skips the partial detent, or is not
     * taller than half the window, gets only the open anchor; otherwise a
     * second anchor leaves half the window's height of the sheet visible.
     */
    fun anchors(sheetHeight: Float, windowHeight: Float, skipPartiallyExpanded: Boolean): List<Float> {
        val half = windowHeight / 2f
        // The half-pixel margin drops a partial anchor that would sit within 0.5 px of the open
        // one. Window 800, sheet 400.3 gives only [0].
        val partial = !skipPartiallyExpanded && sheetHeight > half + 0.5f
        // Window 800, sheet 600 gives [0, 200]. At offset 200, 400 px (half the window) stays
        // visible.
        return if (partial) listOf(0f, sheetHeight - half) else listOf(0f)
    }

    /** The largest anchor offset. */
    fun openAnchor(anchors: List<Float>): Float = anchors.max()

    /**
     * The target for a drag release among the anchors and [hidden]: the
     * nearest one, unless the fling is fast enough, in which case the next one
     * in the fling's direction.
     */
    fun settle(offset: Float, velocity: Float, anchors: List<Float>, hidden: Float, flingVelocity: Float): Float {
        // Sorting by offset makes "next in the fling direction" the neighbouring target.
        val targets = (anchors + hidden).sorted()
        // The threshold is inclusive: a velocity equal to flingVelocity counts as a fling.
        if (abs(velocity) >= flingVelocity) {
            return if (velocity > 0f) {
                // Positive velocity moves down. The 1 px margin makes a release resting on a
                // target move past it. Past the last target it falls back to hidden.
                targets.firstOrNull { it > offset + 1f } ?: hidden
            } else {
                // Moving up with nothing more than 1 px above stops at the smallest offset.
                targets.lastOrNull { it < offset - 1f } ?: targets.first()
            }
        }
        // Exact ties go to the earlier (smaller-offset) target.
        return targets.minBy { abs(it - offset) }
    }

    /**
     * How much of a pre-scroll the sheet consumes: an upward scroll first drags
     * the sheet up to offset zero, then the content scrolls.
     */
    fun preScrollConsumed(available: Float, offset: Float): Float =
        if (available < 0f && offset > 0f) max(available, -offset) else 0f

    /** A post-scroll (over-scroll) only ever drags down. */
    fun postScrollConsumed(available: Float): Float = if (available > 0f) available else 0f

    /**
     * Scrim strength for the drag position: proportional between the open
     * offset and the hidden offset, clamped to 0..1.
     */
    fun scrimProgress(offset: Float, openOffset: Float, hidden: Float): Float {
        val span = hidden - openOffset
        // If hidden is not below the open offset, the scrim stays full and no division by zero
        // occurs.
        if (span <= 0f) return 1f
        // Open 0, hidden 1000, offset 250 gives 0.75.
        return ((hidden - offset) / span).coerceIn(0f, 1f)
    }

    /** The side sheet's corner shape: rounded on the left edge only. */
    val sideShape: AbsoluteRoundedCornerShape = AbsoluteRoundedCornerShape(
        topLeft = 28.dp,
        topRight = 0.dp,
        bottomRight = 0.dp,
        bottomLeft = 28.dp,
    )
}
