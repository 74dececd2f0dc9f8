package com.talsatix.app.clip

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Constraints
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.clipQuoteStyle

/** Announces notice card changes politely. */
private fun noticeCardSemantics(semantics: SemanticsPropertyReceiver): Unit {
    semantics.liveRegion = LiveRegionMode.Polite
}

/** Describes the bars and announces changes politely. */
private fun barsSemantics(
    description: String,
    semantics: SemanticsPropertyReceiver,
): Unit {
    semantics.contentDescription = description
    semantics.liveRegion = LiveRegionMode.Polite
}

/** Paint bar [i]: full before [index], partly filled by progress at [index], empty after. */
private fun barFill(
    i: Int,
    index: Int,
    progress: State<Float>,
    fill: Color,
    drawBehind: DrawScope,
) {
    val share = when {
        i < index -> 1f
        // Clamping keeps the partial fill inside the bar's own width.
        i == index -> progress.value.coerceIn(0f, 1f)
        else -> 0f
    }
    if (share > 0f) {
        drawBehind.drawRect(fill, size = Size(drawBehind.size.width * share, drawBehind.size.height))
    }
}

/** True when [text] laid out against [widthPx] fits in [heightPx] at quote style [s]. */
private fun stageTextFits(
    measurer: TextMeasurer,
    text: String,
    widthPx: Int,
    heightPx: Int,
    s: Int,
): Boolean =
    measurer
        .measure(text, clipQuoteStyle(s), constraints = Constraints(maxWidth = widthPx))
        .size.height <= heightPx

/** Marks the stage title as a heading. */
private fun stageHeadingSemantics(semantics: SemanticsPropertyReceiver): Unit {
    semantics.heading()
}

private fun waveClearSemantics(clearAndSetSemantics: SemanticsPropertyReceiver): Unit {
}

/** Peak bars when [peaks] is non-empty, else a thin track spanning the full width. */
private fun drawWave(
    progress: State<Float>,
    peaks: List<Int>,
    rest: Color,
    played: Color,
    drawBehind: DrawScope,
) {
    val bar = with(drawBehind) { OcDimens.clipWaveBar.toPx() }
    val gap = with(drawBehind) { OcDimens.clipWaveGap.toPx() }
    val step = bar + gap
    // Clamping keeps the cut between 0 and the full width even if progress overshoots.
    val p = progress.value.coerceIn(0f, 1f)
    val cut = drawBehind.size.width * p
    if (peaks.isEmpty()) {
        // No peaks: draw a full-width track with the played part over it.
        val h = with(drawBehind) { OcDimens.clipWaveTrack.toPx() }
        val top = (drawBehind.size.height - h) / 2f
        drawBehind.drawRoundRect(
            rest,
            topLeft = Offset(0f, top),
            size = Size(drawBehind.size.width, h),
            cornerRadius = CornerRadius(h / 2f),
        )
        if (cut > 0f) {
            drawBehind.drawRoundRect(
                played,
                topLeft = Offset(0f, top),
                size = Size(cut, h),
                cornerRadius = CornerRadius(h / 2f),
            )
        }
    } else {
        // Bars across the width, each the max of its bucket of peaks.
        val n = maxOf(1, ((drawBehind.size.width + gap) / step).toInt())
        val minH = bar
        for (i in 0 until n) {
            // Peaks are split into n contiguous buckets; with 10 peaks and 4 bars they are [0,2),
            // [2,5), [5,7), [7,10). When there are fewer peaks than bars, to is at least from + 1,
            // so each bar still reads one peak: 3 peaks over 6 bars gives 0,0,1,1,2,2.
            val from = i * peaks.size / n
            val to = minOf(maxOf(from + 1, (i + 1) * peaks.size / n), peaks.size)
            var v = 0
            for (k in from until to) v = maxOf(v, peaks[k])
            // Peaks are read on a 0..255 scale, so 255 fills the full height. The floor of one bar
            // width keeps silent buckets visible as round dots.
            val h = maxOf(minH, drawBehind.size.height * (v.coerceIn(0, 255) / 255f))
            val x = i * step
            // A bar switches to the played colour once its centre reaches the cut, not its left
            // edge.
            val l = if (x + bar / 2f <= cut) played else rest
            val y = (drawBehind.size.height - h) / 2f
            drawBehind.drawRoundRect(
                l,
                topLeft = Offset(x, y),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

/** Semantics for the times row; sets no properties. */
private fun timesSemantics(semantics: SemanticsPropertyReceiver): Unit {
}
