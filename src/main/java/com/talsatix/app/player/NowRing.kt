package com.talsatix.app.player

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.player.ringBlend
import com.talsatix.shared.player.ringCrestLevel
import com.talsatix.shared.player.ringSpectrumLength
import com.talsatix.shared.player.stepRing
import com.talsatix.shared.player.stepSpectrum
import com.talsatix.shared.player.stepSpectrumMix
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.ui.log.UiLog

import kotlin.math.min

private const val TAG = "OcNowPlaying"

/** Wall-clock cap on one animation step, so a long gap between frames can't produce a huge dt. */
private const val MAX_FRAME_S = 0.1f

/** Minimum interval between spectrum reads (~30 Hz). */
private const val SPECTRUM_READ_MS = 33L

/** Lowest alpha of a spectrum-lit bar. */
private const val SPECTRUM_ALPHA_MIN = 0.4f

// The bold variant scales the outline and the bar lengths.
private const val BOLD_STROKE = 1.75f
private const val BOLD_REST = 1.5f
private const val BOLD_PEAK = 2.0f

/** Level every bar starts at. */
private const val RING_IDLE = 0.05f

// REST reads as "at rest": the outline held low and dim.
private const val REST_ALPHA = 0.35f

// Alpha of the lit colour the loudest bars blend towards.
private const val HIGH_ALPHA = 0.7f

// SLOW is dimmer than OPENING.
private const val SLOW_ALPHA = 0.45f

// SLOW's crest runs at a reduced amplitude.
private const val SLOW_AMPLITUDE = 0.8f

/**
 * Picks the ring mode: reduced motion or a failed opening rest; an opening shows the crest
 * (SLOW in its slow phase); buffering also shows the crest; playback shows levels.
 */
fun nowRingMode(
    opening: Opening?,
    phase: OpenPhase?,
    playing: Boolean,
    reduced: Boolean,
    buffering: Boolean = false,
): NowRingMode = when {
    // Order matters: reduced motion wins over everything, and a failed opening rests before the
    // opening check can show a crest. Buffering only shows the crest when there is no opening.
    reduced -> NowRingMode.REST
    opening != null && opening.fail != null -> NowRingMode.REST
    opening != null -> if (phase == OpenPhase.SLOW) NowRingMode.SLOW else NowRingMode.OPENING
    buffering -> NowRingMode.OPENING
    playing -> NowRingMode.LEVELS
    else -> NowRingMode.REST
}

/**
 * Draws a ring of 84 bars around the art square, stepping outward from a rounded track.
 * LEVELS animates the bars (lifted by the captured spectrum when one is provided through
 * [LocalRingSpectrum]); OPENING and SLOW overlay a travelling crest; REST holds the ring still.
 * Animated by the frame clock in-composition.
 */
@Composable
internal fun NowRing(
    mode: NowRingMode,
    modifier: Modifier = Modifier,
    /** The text-only variant: heavier outline and longer bars. */
    bold: Boolean = false,
) {
    val levelsOn = mode == NowRingMode.LEVELS
    val crestOn = mode == NowRingMode.OPENING || mode == NowRingMode.SLOW
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Kept across mode changes, so bars continue from their current heights instead of snapping
    // back to idle.
    val levels = remember { FloatArray(84) { RING_IDLE } }
    val clock = remember { LongArray(1) } // [0] = frame clock (ms)
    var frame by remember { mutableIntStateOf(0) }
    val slow = mode == NowRingMode.SLOW
    val accent = MaterialTheme.colorScheme.primary.copy(alpha = if (slow) SLOW_ALPHA else HIGH_ALPHA)
    val resting = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = REST_ALPHA)

    // The captured spectrum, if any.
    val spectrum = LocalRingSpectrum.current
    // Raw spectrum reads.
    val lifts = remember { FloatArray(84) }
    // Targets the smoothed spectrum eases towards.
    val targets = remember { FloatArray(84) }
    // Smoothed spectrum per bar.
    val sp = remember { FloatArray(84) }
    // [0] = cross-fade amount from the decorative ring onto the spectrum.
    val mixes = remember { FloatArray(1) }
    val hot = MaterialTheme.colorScheme.primary

    // Spectrum capture runs only while levels are on and a spectrum is available.
    DisposableEffect(levelsOn, spectrum) {
        // Captured once so onDispose stops the capture only if this effect started it, even when
        // levelsOn or spectrum have since changed.
        val on = levelsOn && spectrum != null
        if (on) {
            spectrum.start()
            UiLog.i(TAG, "ring source=SPECTRUM")
        } else if (levelsOn) UiLog.i(TAG, "ring source=DECORATIVE")
        onDispose {
            if (on) {
                spectrum.stop()
            }
        }
    }
    // The frame loop: steps the levels and the spectrum each frame and invalidates the draw.
    // It stops once nothing moves, unless the crest is showing.
    LaunchedEffect(mode, spectrum) {
        UiLog.i(TAG, "ring mode=${mode.name} still=${mode == NowRingMode.REST}")
        var last = 0L
        // Sentinel that forces a read on the first live frame. It is tested explicitly because now
        // - Long.MIN_VALUE would overflow.
        var lastRead = Long.MIN_VALUE
        while (true) {
            val now = withFrameMillis { it }
            // Clamp the wall-clock step so a delayed frame can't jump the animation.
            val dtSeconds = if (last == 0L) 0.016f else ((now - last) / 1000f).coerceIn(0f, MAX_FRAME_S)
            last = now
            clock[0] = now // the crest derives each bar's level from this frame clock

            val live = levelsOn && spectrum != null
            // Frames between reads keep the previous targets, so the smoothed spectrum keeps
            // easing at full frame rate.
            if (live && (lastRead == Long.MIN_VALUE || now - lastRead >= SPECTRUM_READ_MS)) {
                lastRead = now
                spectrum.read(lifts, now)
                for (i in 0 until 84) {
                    targets[i] = lifts[i]
                }
            }

            var more = stepRing(levels, now, dtSeconds, levelsOn)
            if (spectrum != null) {
                if (!levelsOn) {
                    // With levels off, the targets drop to zero so the smoothed bars sink while
                    // the mix fades out.
                    targets.fill(0f)
                }
                mixes[0] = stepSpectrumMix(mixes[0], levelsOn, dtSeconds)
                val moving = stepSpectrum(sp, targets, dtSeconds)
                // Once fully faded, stale values are cleared so the next fade-in starts from zero.
                if (mixes[0] <= 0f) {
                    sp.fill(0f)
                }
                more = more || mixes[0] > 0f || moving
            }
            frame++
            if (!more && !crestOn) return@LaunchedEffect
        }
    }
    Canvas(modifier) {
        frame // read state so each frame redraws
        val pad = OcDimens.nowRingPad.toPx()
        // The ring sits nowRingGap outside the art square, and its corners widen by the same gap
        // to stay concentric.
        val half = min(size.width, size.height) / 2 - pad + OcDimens.nowRingGap.toPx()
        val corner = OcDimens.nowArtCorner.toPx() + OcDimens.nowRingGap.toPx()
        val stroke = OcDimens.nowRingStroke.toPx() * (if (bold) BOLD_STROKE else 1f)
        val rest = OcDimens.nowRingRest.toPx() * (if (bold) BOLD_REST else 1f)
        val peak = OcDimens.nowRingPeak.toPx() * (if (bold) BOLD_PEAK else 1f)
        // Hard cap on bar length, for example a peak of 8 px allows at most 20 px.
        val maxLen = peak * 2.5f
        val mix = if (spectrum != null) mixes[0] else 0f

        val center = Offset(size.width / 2, size.height / 2)
        val track = RoundedTrack(half, corner)

        for (i in 0 until 84) {
            // The crest is laid over the settled levels; SLOW runs on a slower clock at a
            // reduced amplitude.
            val level = if (crestOn) {
                maxOf(
                    levels[i],
                    ringCrestLevel(
                        i,
                        84,
                        clock[0],
                        if (slow) 3200L else 1600L,
                        rtl,
                        if (slow) SLOW_AMPLITUDE else 1f,
                    ),
                )
            } else {
                levels[i]
            }
            // i / 84 runs from 0 to 83/84 and never reaches 1, so no bar lands on top of the
            // first.
            val (point, nx, ny) = track.at(i / 84f)
            val lift = sp[i]
            val length = ringSpectrumLength(level, lift, mix, rest, peak, maxLen)
            val from = center + Offset(point.x, point.y)
            // The decorative resting ↔ accent blend, then the cross-fade onto the spectrum colour.
            val base = lerp(resting, accent, ringBlend(level))
            val color = if (mix <= 0f) {
                base
            } else {
                // Spectrum alpha is 0.4 + 0.6 × max(lift, 0.12). A silent bar gets 0.472, a lift
                // of 0.5 gets 0.7, and a lift of 1 gets full opacity.
                lerp(
                    base,
                    hot.copy(alpha = SPECTRUM_ALPHA_MIN + 0.6f * maxOf(lift, 0.12f)),
                    mix,
                )
            }
            drawLine(
                color = color,
                start = from,
                end = from + Offset(nx * length, ny * length),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
