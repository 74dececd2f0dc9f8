package com.talsatix.app.theme

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Shared **book-cover** text sizing, derived from the tile WIDTH.
 *
 * Roles: [monogram] (~half the tile, bold), [author] (small, normal weight), [title]/[fittedTitle]
 * (the bold title).
 */
object BookCoverType {
    fun monogram(base: TextStyle, w: Dp) =
        base.copy(fontSize = (w.value * 0.50f).sp, fontWeight = FontWeight.Bold)

    fun author(base: TextStyle, w: Dp) =
        base.copy(fontSize = (w.value * 0.075f).coerceIn(9f, 16f).sp, fontWeight = FontWeight.Normal)

    private fun title(base: TextStyle, size: Float) = base.copy(
        fontSize = size.sp, fontWeight = FontWeight.Bold,
        lineHeight = (size * 1.12f).sp,
    )

    /**
     * Fit-aware title: start at ~16% of the tile width (clamped 11…34 sp) and SHRINK ×0.9 until
     * the title measures without visual overflow in [lines] at [widthPx] device pixels, floored at
     * max(9, w×0.09). Each step is one synchronous `TextMeasurer` pass.
     */
    fun fittedTitle(
        measurer: TextMeasurer, text: String, base: TextStyle,
        w: Dp, lines: Int, widthPx: Int,
    ): TextStyle {
        // The floor grows with the tile: 100dp gives max(9, 9) = 9sp. Past about 378dp the floor
        // exceeds the 34sp cap, so the loop never runs and the floor size itself is returned
        // unmeasured.
        val floorSp = maxOf(9f, w.value * 0.09f)
        var size = (w.value * 0.16f).coerceIn(11f, 34f)
        while (size > floorSp) {
            val r = measurer.measure(
                text = text,
                style = title(base, size),
                maxLines = lines,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                constraints = Constraints(maxWidth = widthPx),
            )
            if (!r.hasVisualOverflow) return title(base, size)
            // From 100dp the sizes 16, 14.4, 12.96, 11.66, 10.5 and 9.45 are measured, then 8.5
            // ends the loop and 9sp is returned.
            size *= 0.9f
        }
        return title(base, floorSp)
    }
}
