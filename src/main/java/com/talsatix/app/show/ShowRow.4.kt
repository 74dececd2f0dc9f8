package com.talsatix.app.show

import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.talsatix.shared.show.EpisodeState

// Drawing helpers and swipe handling used by the show row: the now-playing band,
// the sound bars, the play ring, the now ring and the swipe callbacks.

/** Accent gradient wash with a rounded stripe on the leading edge. */
@Suppress("MagicNumber", "LongParameterList")
internal fun DrawScope.drawNowBand(accent: Color) {
    val rtl = layoutDirection == LayoutDirection.Rtl
    drawRect(
        Brush.horizontalGradient(
            listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0.03f)).let {
                // In RTL the strong end moves to the right, keeping it on the leading edge.
                if (rtl) it.reversed() else it
            },
        ),
    )
    val stripe = 3.dp.toPx()
    // The stripe covers the middle 64% of the height, leaving 18% above and below.
    drawRoundRect(
        color = accent,
        topLeft = Offset(if (rtl) size.width - stripe else 0f, size.height * 0.18f),
        size = Size(stripe, size.height * 0.64f),
        cornerRadius = CornerRadius(stripe / 2),
    )
}

/** Equalizer bars, each scaled by its column's current normalized height. */
@Suppress("MagicNumber")
internal fun DrawScope.drawSoundBars(
    heights: List<State<Float>>,
    color: Color,
) {
    // Bars sit at x = 0, 2w and 4w with w = width / 5, so three bars and two gaps fill the width
    // exactly. A fourth bar would start at 6/5 of the width, outside the bounds.
    val barWidth = size.width / 5f
    heights.forEachIndexed { index, h ->
        val barHeight = size.height * h.value
        drawRoundRect(
            color = color,
            topLeft = Offset(barWidth * 2 * index, size.height - barHeight),
            size = Size(barWidth, barHeight),
            cornerRadius = CornerRadius(barWidth / 2),
        )
    }
}

/** Track circle, progress arc and, once played, a check mark. */
@Suppress("MagicNumber")
internal fun DrawScope.drawPlayRing(
    stroke: Float,
    track: Color,
    fraction: Float,
    arc: Color,
    state: EpisodeState,
    mark: Color,
) {
    // Half the stroke plus 3dp keeps the stroke inside the bounds. For example, with a 4px stroke,
    // 6px for 3dp and a 48px box, the inset is 8px and the arc box is 32px.
    val inset = stroke / 2f + 3.dp.toPx()
    val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
    drawCircle(
        color = track,
        radius = arcSize.width / 2f,
        style = Stroke(width = stroke),
    )
    if (fraction > 0f) {
        drawArc(
            color = arc,
            startAngle = -90f, // clock position: 12 o'clock
            sweepAngle = 360f * fraction,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
    if (state == EpisodeState.Played) {
        // Width is used for both axes, so the check mark assumes a square canvas.
        val side = size.width
        val check = Path().apply {
            moveTo(side * 0.32f, side * 0.52f)
            lineTo(side * 0.45f, side * 0.65f)
            lineTo(side * 0.69f, side * 0.38f)
        }
        drawPath(
            path = check,
            color = mark,
            style = Stroke(width = stroke * 0.8f, cap = StrokeCap.Round),
        )
    }
}

/** Now-playing ring: a progress arc that always shows at least 2%. */
@Suppress("MagicNumber")
internal fun DrawScope.drawNowRing(
    stroke: Float,
    accent: Color,
    halo: Float,
    shown: State<Float>,
) {
    val inset = stroke / 2f + 3.dp.toPx()
    val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
    // Soft halo fill plus a steady tonal ring under the progress arc.
    drawCircle(
        color = accent.copy(alpha = halo),
        radius = arcSize.width / 2f - stroke / 2f,
    )
    drawCircle(
        color = accent.copy(alpha = 0.28f),
        radius = arcSize.width / 2f,
        style = Stroke(width = stroke),
    )
    // The 0.02 floor gives at least 7.2 degrees of arc, so progress shows even at the start.
    // Values above 1 are not clamped.
    drawArc(
        color = accent,
        startAngle = -90f, // clock position: 12 o'clock
        sweepAngle = 360f * shown.value.coerceAtLeast(0.02f),
        useCenter = false,
        topLeft = Offset(inset, inset),
        size = arcSize,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

/** Runs the swipe action and returns false so the row is never dismissed. */
internal fun episodeRowSwipe(
    playable: Boolean,
    latestPlayNext: () -> Unit,
    latestMark: () -> Unit,
    value: SwipeToDismissBoxValue,
): Boolean {
    when (value) {
        // A non-playable episode ignores this swipe direction, but the row still springs back.
        SwipeToDismissBoxValue.StartToEnd -> if (playable) latestPlayNext()
        SwipeToDismissBoxValue.EndToStart -> latestMark()
        SwipeToDismissBoxValue.Settled -> {}
    }
    // Returning false rejects the new value, so the box springs back to Settled and the row stays
    // in the list.
    return false
}

/** Scales the swipe distance to 30%. */
internal fun episodeRowSwipeOffset(distance: Float): Float = distance * 0.3f
