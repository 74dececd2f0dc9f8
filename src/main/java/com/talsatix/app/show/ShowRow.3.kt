package com.talsatix.app.show

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// The "now playing" ring for a show row: a tappable circle that toggles
// playback, with a progress ring and halo on a canvas, and sound bars while
// playing or a play icon otherwise.
@Composable
private fun NowRing(
    title: String,
    now: RowPlay,
    modifier: Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val playback = LocalPlayback.current
    val accent = colors.primary
    val label = ocString(if (now.playing) OcStr.show_page_pause_item else OcStr.show_page_resume_item, title)
    // Progress jumps glide to the new fraction over 450 ms instead of snapping.
    val heard = animateFloatAsState(now.fraction, tween(450), label = "heard")
    // The pulse exists only while playing, so pausing drops the transition from composition and
    // the halo falls back to a fixed 0.08 alpha.
    val halo =
        if (now.playing) {
            rememberInfiniteTransition(label = "halo").animateFloat(
                initialValue = 0.10f,
                targetValue = 0.26f,
                animationSpec = infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "glow",
            ).value
        } else {
            0.08f
        }
    // Stroke width is in pixels, so the 3 dp is converted with the current density.
    val stroke = with(LocalDensity.current) { 3.dp.toPx() }
    Box(
        modifier =
            modifier
                .size(OcDimens.minTouch)
                .clip(CircleShape)
                .ocClickable(label, Role.Button, remember(playback) { { playback?.toggle() } })
                .ocTestId("show.row.now"),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Track ring, full perimeter, then the heard arc clockwise from 12
            // o'clock.
            val s = Stroke(width = stroke, cap = StrokeCap.Round)
            drawCircle(accent.copy(alpha = 0.15f), style = s)
            // No arc at zero progress; otherwise sweep is 360 times the fraction, so 0.25 ends at
            // 3 o'clock.
            if (heard.value > 0f) {
                drawArc(
                    color = accent,
                    startAngle = -90f,
                    sweepAngle = 360f * heard.value,
                    useCenter = false,
                    style = s,
                )
            }
            // Drawn last, so the translucent fill lies over both rings.
            drawCircle(accent.copy(alpha = halo))
        }
        if (now.playing) SoundBars(accent, Modifier.size(15.dp, 14.dp)) else {
            Icon(
                ocIcon(OcIcon.play),
                null,
                Modifier.size(OcDimens.icon * 2 / 3),
                tint = accent,
            )
        }
    }
}
