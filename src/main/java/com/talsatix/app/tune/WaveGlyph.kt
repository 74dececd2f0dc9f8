/*
 * Builds a rounded-square wave icon whose gradient background is looked up by id in WaveColors and
 * falls back to the "pulse" pair. Over it, a padded Canvas draws a line motif chosen by the same
 * id on a 100-unit grid, using the theme's text color. Any id without its own branch gets the
 * pulse motif, so unknown ids still render consistently.
 */
package com.talsatix.app.tune

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.shared.theme.WaveColors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Gradient for a wave, by its semantic id. */
fun waveBrush(id: String?): Brush {
    // A null or unknown id falls back to the "pulse" pair; getValue throws if that key is also
    // absent.
    val pair = WaveColors.byId[id] ?: WaveColors.byId.getValue("pulse")
    return Brush.linearGradient(
        listOf(
            Color(pair.first),
            Color(pair.second),
        ),
    )
}

/**
 * One icon for a wave: the color pair carries the identity, a line motif
 * per subject on top, drawn in the theme's text color.
 */
@Composable
fun WaveGlyph(id: String, size: Dp, modifier: Modifier = Modifier) {
    val ink = Color(LocalOcColors.current.text)
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(waveBrush(id))
            // Decorative: hidden from accessibility services.
            .clearAndSetSemantics { },
    ) {
        // Padding of 22% on each side leaves 56% of the glyph for the canvas; for a 100px glyph
        // that is 56px, and the stroke comes to 56 × 0.06 / 0.56 = 6px.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(size * 0.22f),
        ) {
            // The canvas is 56% of the glyph after padding; the stroke is 6% of the full glyph.
            motif(id, ink, strokeWidthPx = this.size.minDimension * 0.06f / 0.56f)
        }
    }
}

/** Line art on a 100×100 design grid, scaled to the canvas. */
private fun DrawScope.motif(id: String, ink: Color, strokeWidthPx: Float) {
    // One grid unit is a hundredth of the smaller canvas side, so every motif coordinate below
    // lies in 0..100.
    val u = size.minDimension / 100f
    fun p(x: Float, y: Float) = Offset(x * u, y * u)
    val stroke = Stroke(width = strokeWidthPx, cap = StrokeCap.Round, join = StrokeJoin.Round)

    when (id) {
        "voices" -> {
            // A filled dot with two concentric rings, all centred on the grid.
            drawCircle(ink, radius = 8f * u, center = p(50f, 50f))
            drawCircle(ink, radius = 26f * u, center = p(50f, 50f), style = stroke)
            drawCircle(ink, radius = 46f * u, center = p(50f, 50f), style = stroke)
        }
        "roots" -> {
            // The head's bottom edge sits at y 50, exactly where the stem starts.
            drawCircle(ink, radius = 12f * u, center = p(50f, 38f))
            drawLine(ink, p(50f, 50f), p(50f, 82f), strokeWidthPx, StrokeCap.Round)
            // Both ovals are centred at x 50 and y 86, nested inside each other.
            drawOval(ink, topLeft = p(22f, 78f), size = Size(56f * u, 16f * u), style = stroke)
            drawOval(ink, topLeft = p(6f, 74f), size = Size(88f * u, 24f * u), style = stroke)
        }
        "flow" -> {
            val path = Path()
            // 41 samples at x = 0, 2.5 … 100 trace one full sine period. Screen y grows downward,
            // so at i = 10 (x 25) the curve peaks upward at y 22.
            for (i in 0..40) {
                val x = i * 2.5f
                val y = 50f - 28f * sin(i / 40f * 2f * PI.toFloat())
                if (i == 0) path.moveTo(x * u, y * u) else path.lineTo(x * u, y * u)
            }
            drawPath(path, ink, style = stroke)
        }
        "hype" -> {
            // Bars sit at x 10, 30, 50, 70, 90 and are centred on y 50; the 100-unit middle bar
            // spans the whole grid.
            val heights = listOf(30f, 60f, 100f, 60f, 30f)
            heights.forEachIndexed { i, h ->
                val x = 10f + i * 20f
                drawLine(ink, p(x, 50f - h / 2f), p(x, 50f + h / 2f), strokeWidthPx, StrokeCap.Round)
            }
        }
        "passport" -> {
            // An outline globe: a rim, an equator, and a meridian oval centred at x 50.
            drawCircle(ink, radius = 46f * u, center = p(50f, 50f), style = stroke)
            drawLine(ink, p(4f, 50f), p(96f, 50f), strokeWidthPx, StrokeCap.Round)
            drawOval(ink, topLeft = p(30f, 4f), size = Size(40f * u, 92f * u), style = stroke)
        }
        "uncharted" -> {
            // 10-point burst, outer 48 / inner 20, starting at the top.
            val path = Path()
            for (i in 0 until 10) {
                // Even points are outer tips, odd points inner notches. Steps of 36° cover the
                // full circle, and i = 0 lands at (50, 4).
                val r = if (i % 2 == 0) 48f else 20f
                val a = (-90f + i * 36f) * PI.toFloat() / 180f
                val x = 50f + r * cos(a)
                val y = 52f + r * sin(a)
                if (i == 0) path.moveTo(x * u, y * u) else path.lineTo(x * u, y * u)
            }
            // Closing joins the last notch back to the top tip.
            path.close()
            drawPath(path, ink, style = stroke)
        }
        else -> { // pulse
            val path = Path()
            // A flat baseline at y 50, with a spike up to y 20 and down to y 84 before returning.
            val pts = listOf(0f to 50f, 22f to 50f, 32f to 20f, 46f to 84f, 58f to 36f, 66f to 50f, 100f to 50f)
            pts.forEachIndexed { i, (x, y) ->
                if (i == 0) path.moveTo(x * u, y * u) else path.lineTo(x * u, y * u)
            }
            drawPath(path, ink, style = stroke)
        }
    }
}
