package com.talsatix.app.show

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.show.EpisodeState
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Three animated bars, each starting its bounce at a different offset.
 */
@Composable
private fun SoundBars(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "bars")
    // Start offsets of 0, 180 and 360 ms stagger the bars so they never peak together. Each rises
    // from 30% to full height in 520 ms, then falls back, for a 1040 ms cycle.
    val heights = listOf(0, 180, 360).map { offset ->
        transition.animateFloat(
            0.3f,
            1f,
            infiniteRepeatable(tween(520, easing = FastOutSlowInEasing), RepeatMode.Reverse, StartOffset(offset)),
            label = "bar",
        )
    }
    Canvas(modifier = modifier) {
        drawSoundBars(heights, color)
    }
}

/** Round play button for a row; shows the now-playing ring instead when [now] is set. */
@Composable
fun PlayRing(
    title: String,
    state: EpisodeState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    now: RowPlay? = null,
) {
    val colors = MaterialTheme.colorScheme
    // The now-playing ring replaces the whole button, so [state] and [onClick] go unused here.
    if (now != null) {
        NowRing(title, now, modifier)
        return
    }
    // An in-progress episode with no known time left falls back to the plain play label.
    val label = when (state) {
        EpisodeState.Unplayed -> ocString(OcStr.home_play_item, title)
        is EpisodeState.InProgress ->
            state.leftMs?.let { ocString(OcStr.show_page_play_left, title, leftText(it)) }
                ?: ocString(OcStr.home_play_item, title)
        EpisodeState.Played -> ocString(OcStr.show_page_play_again, title)
    }
    val track = if (state == EpisodeState.Played) colors.outlineVariant else colors.outline
    val arc = colors.primary
    val mark = if (state == EpisodeState.Played) colors.onSurfaceVariant else colors.onBackground
    // Only in-progress episodes draw an arc; unplayed and played ones show an empty track.
    val progress = (state as? EpisodeState.InProgress)?.fraction ?: 0f
    // Canvas draws in pixels, so the 3 dp stroke is converted first.
    val stroke = with(LocalDensity.current) { 3.dp.toPx() }
    Box(
        modifier = modifier
            .size(OcDimens.minTouch)
            .clip(CircleShape)
            .ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            drawPlayRing(stroke, track, progress, arc, state, mark)
        }
        // A played episode shows only the dimmed ring, with no play mark.
        if (state != EpisodeState.Played) {
            // The box already carries [label], so the icon has no description of its own.
            Icon(ocIcon(OcIcon.play), null, Modifier.size(OcDimens.icon * 2 / 3), mark)
        }
    }
}
