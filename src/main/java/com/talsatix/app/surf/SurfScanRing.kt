package com.talsatix.app.surf

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.car.CarScanArtSpec
import com.talsatix.shared.car.carScanStep
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.ocPlural

/**
 * Milliseconds left until the auto-advance, or -1 when there is no countdown. While running, the time
 * elapsed since the advance's stamp is taken off the remaining time.
 */
internal fun scanLeftMs(advance: SurfAdvanceUi, nowMs: Long): Long =
    if (advance.remainingMs < 0L) {
        -1L
    } else {
        // A running countdown loses the time since its stamp. A stamp later than now counts as
        // zero elapsed, so the time left never grows. For example, remaining 8000, stamp 1000 and
        // now 3500 leave 5500.
        val gone = if (advance.running) (nowMs - advance.stampMs).coerceAtLeast(0L) else 0L
        (advance.remainingMs - gone).coerceAtLeast(0L)
    }

/**
 * The boundary is inclusive: exactly warningMs left already shows the warning look, and so does
 * zero.
 */
internal fun scanWarning(leftMs: Long, warningMs: Long): Boolean = leftMs <= warningMs

/** The fraction of the track swept: remaining time under normal motion, the car-scan art's steps under reduced motion. */
internal fun scanFraction(leftMs: Long, totalMs: Long, warningMs: Long, reducedMotion: Boolean): Float =
    when {
        // This guards the division below against a zero or negative total, which shows an empty
        // ring.
        totalMs <= 0L -> 0f
        !reducedMotion -> (leftMs.toFloat() / totalMs).coerceIn(0f, 1f)
        else -> {
            val spec = CarScanArtSpec.of(carScanStep(leftMs, totalMs, warningMs))
            // An alert step fills the whole ring whatever its sweepDegrees says.
            if (spec.alert) 1f else spec.sweepDegrees / 360f
        }
    }

/** The arc color, single-sourced from the shared car-scan art spec. */
internal fun scanArcColor(warning: Boolean): Long =
    CarScanArtSpec.of(if (warning) 4 else 0).ringColor

/** The warning brightness: a soft breathe under normal motion, steady under reduced motion. */
internal fun scanPulse(nowMs: Long, reducedMotion: Boolean): Float =
    if (reducedMotion) 1f else 0.775f + 0.225f * sin(2.0 * PI * (nowMs % 1_000L) / 1_000.0).toFloat()

/** The whole seconds announced, rounded UP to 5s steps and never less than 5. */
internal fun scanSpokenSeconds(leftMs: Long): Int = (((leftMs + 4_999L) / 5_000L).toInt().coerceAtLeast(1)) * 5

/** Announces the time left until the advance as the ring's content description. */
@Composable
internal fun Modifier.scanRingSemantics(advance: SurfAdvanceUi, nowMs: () -> Long): Modifier {
    // With no countdown, -1 is clamped to 0, which still announces 5 seconds. For example, 7200 ms
    // rounds up to 10.
    val seconds = scanSpokenSeconds(scanLeftMs(advance, nowMs()).coerceAtLeast(0L))
    val spoken = ocPlural(OcPlural.surf_next_in, seconds, seconds)
    return this.semantics { contentDescription = spoken }
}

/**
 * A countdown ring around the Now Art that drains as the auto-advance gets closer and switches to the
 * warning look once the time left reaches [warningMs].
 */
@Composable
internal fun SurfScanRing(advance: SurfAdvanceUi, warningMs: Long, nowMs: () -> Long, modifier: Modifier = Modifier) {
    val reduced = LocalReducedMotion.current
    // Read-side frame tick: the sweep and pulse advance only while the countdown runs, and under
    // reduced motion the ticks only move the ring between its steps; every other pose is a static
    // picture painted once.
    var frame by remember { mutableLongStateOf(0L) }
    val moving = advance.running
    LaunchedEffect(moving) {
        // `moving` is the effect key, so a change cancels this loop and relaunches it. When it is
        // false the loop never runs, and no frames are requested.
        while (moving) withFrameMillis { frame = it }
    }
    Canvas(modifier = modifier) {
        // Reading the state here invalidates only this draw, not the composition.
        frame // read so the ring redraws on every frame tick
        val now = nowMs()
        val left = scanLeftMs(advance, now)
        if (left < 0L) return@Canvas // no countdown to show
        val warning = scanWarning(left, warningMs)
        // A thin track plus a thin arc whose colour carries the urgency; the track sits just outside
        // the art plate, offset by half the ring padding.
        val strokePx = 6.dp.toPx()
        val inset = OcDimens.nowRingPad.toPx() / 2f
        // For example, a 200×180 px canvas with an inset of 8 px gives half = 82.
        val half = minOf(size.width, size.height) / 2f - inset
        // The corner radius grows by the same inset, so the track's corners stay concentric with
        // the plate's.
        val track = roundedFromTop(half, OcDimens.nowArtCorner.toPx() + inset)
        drawPath(track, color = Color(CarScanArtSpec.of(0).trackColor), style = Stroke(width = strokePx))
        val fraction = scanFraction(left, advance.totalMs, warningMs, reduced)
        // At zero only the track is drawn.
        if (fraction <= 0f) return@Canvas // the ring has nothing left to sweep at zero and holds there
        // Sweep a portion of the SAME rounded path from the top: 0..1 traverses it in equal steps of its
        // real length, so the draining arc tracks the corners and the flanks exactly.
        val measure = PathMeasure().apply { setPath(track, false) }
        val arc = Path()
        // The segment starts at distance 0, which is the path's top-centre moveTo, so the arc
        // drains from 12 o'clock clockwise.
        measure.getSegment(0f, measure.length * fraction, arc, true)
        val pulse = if (warning) scanPulse(now, reduced) else 1f
        drawPath(
            arc,
            color = Color(scanArcColor(warning)),
            alpha = pulse,
            style = Stroke(width = strokePx, cap = StrokeCap.Round),
        )
    }
}

/**
 * The ring's track path: a square of side 2*[half] centred in the canvas with corners rounded at
 * [corner], starting at the top centre and running clockwise.
 */
private fun DrawScope.roundedFromTop(half: Float, corner: Float): Path {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // At r == half the straight runs have zero length and the track is a circle.
    val r = corner.coerceAtMost(half) // never rounder than the semicircular limit
    val d = 2 * r
    val left = cx - half
    val right = cx + half
    val top = cy - half
    val bottom = cy + half
    return Path().apply {
        moveTo(cx, top)
        lineTo(right - r, top)
        // Angles are y-down, so -90 to 0 sweeps clockwise through the top-right corner.
        arcTo(Rect(Offset(right - d, top), Size(d, d)), startAngleDegrees = -90f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(right, bottom - r)
        arcTo(Rect(Offset(right - d, bottom - d), Size(d, d)), startAngleDegrees = 0f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(left + r, bottom)
        arcTo(Rect(Offset(left, bottom - d), Size(d, d)), startAngleDegrees = 90f, sweepAngleDegrees = 90f, forceMoveTo = false)
        lineTo(left, top + r)
        arcTo(Rect(Offset(left, top), Size(d, d)), startAngleDegrees = 180f, sweepAngleDegrees = 90f, forceMoveTo = false)
        close()
    }
}
