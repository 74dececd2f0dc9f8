package com.talsatix.app.player

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.Opening

/** Duration of one full turn of the ring, in milliseconds. */
private const val LIVE_TURN_MS = 8_000
private const val BUFFER_TURN_MS = 900

// Fixed sweep angles for LIVE and BUFFERING rings.
private const val LIVE_SWEEP = 100f
private const val BUFFER_SWEEP = 80f

/** Picks the ring mode from the current playback state. */
fun ringMode(now: NowState): RingMode =
    if (now.buffering) {
        // Buffering is checked first, so it wins over live and restored.
        RingMode.BUFFERING
    } else if (now.restored && now.kind.isLive) {
        // A restored live stream shows no arc.
        RingMode.REST
    } else if (now.kind.isLive) {
        RingMode.LIVE
    } else {
        // Anything not live carries a finite timeline.
        RingMode.PROGRESS
    }

/**
 * The ring mode at the disc. An [Opening] in flight outranks the playback state; a failed
 * opening reads rest.
 */
fun discRingMode(o: Opening?, now: NowState): RingMode =
    when {
        o == null -> ringMode(now)
        // A failed opening is checked before the in-flight case, so it never shows buffering.
        o.fail != null -> RingMode.REST
        else -> RingMode.BUFFERING
    }

/**
 * The disc: the station artwork inside a ring that shows progress, a live stream or buffering.
 */
@Composable
fun DiscRing(
    artwork: String?,
    mode: RingMode,
    progress: Float?,
    modifier: Modifier = Modifier,
) {
    val track = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.20f)
    val indicator = MaterialTheme.colorScheme.primary
    val still = LocalReducedMotion.current

    val spin = rememberInfiniteTransition(label = "disc")
    // The duration follows the mode: 900 ms per turn while buffering, 8 s when live.
    val turn by
        spin.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec =
                infiniteRepeatable(
                    tween(
                        if (mode == RingMode.BUFFERING) BUFFER_TURN_MS else LIVE_TURN_MS,
                        easing = LinearEasing,
                    ),
                    RepeatMode.Restart,
                ),
            label = "turn",
        )

    // The ring only spins for LIVE and BUFFERING, and never under reduced motion.
    val rotation = if (still || mode == RingMode.PROGRESS || mode == RingMode.REST) 0f else turn

    Box(modifier.size(OcDimens.disc)) {
        Artwork(
            url = artwork,
            fallbackUrl = stationLogoFallback(artwork),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().padding(OcDimens.discRing * 2).clip(CircleShape),
        )
        Canvas(
            Modifier
                .fillMaxSize()
                .rotate(rotation),
        ) {
            val stroke = OcDimens.discRing.toPx()
            // The stroke is centred on the arc path, so insetting by half a stroke keeps it inside
            // the canvas. For example, a 200 px canvas with an 8 px stroke gives a 192 px arc at
            // (4, 4).
            val inset = stroke / 2
            val arc = Size(size.width - stroke, size.height - stroke)
            val corner = Offset(inset, inset)
            // The track is drawn without a cap.
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = corner,
                size = arc,
                style = Stroke(width = stroke),
            )
            val sweep =
                when (mode) {
                    // A null progress draws no arc, and 0.25 sweeps 90 degrees.
                    RingMode.PROGRESS -> 360f * (progress ?: 0f)
                    // Under reduced motion the ring does not turn, so a full circle replaces the
                    // moving arc.
                    RingMode.LIVE -> if (still) 360f else LIVE_SWEEP
                    RingMode.BUFFERING -> if (still) 360f else BUFFER_SWEEP
                    RingMode.REST -> 0f
                }
            // REST and zero progress skip the indicator, so only the track shows.
            if (sweep > 0f) {
                // -90 degrees starts the arc at the top of the circle.
                drawArc(
                    color = indicator,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = corner,
                    size = arc,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}
