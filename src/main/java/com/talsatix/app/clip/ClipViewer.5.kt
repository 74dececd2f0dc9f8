package com.talsatix.app.clip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.clipTimeStyle

@Composable
private fun Wave(peaks: List<Int>, progress: State<Float>) {
    val colors = MaterialTheme.colorScheme
    val played = colors.tertiary
    val rest = colors.onBackground.copy(alpha = 0.30f)
    // Semantics are cleared, so accessibility services skip the waveform.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(OcDimens.clipWave)
            .clearAndSetSemantics { },
    ) {
        // Progress is read in the draw phase only, so moving playback repaints without recomposing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // With no peaks nothing is drawn, which also keeps the width division below
                    // from dividing by zero.
                    if (peaks.isEmpty()) return@drawBehind
                    val fraction = progress.value
                    val step = size.width / peaks.size
                    // Bars scale to the tallest peak, floored at 1, so all-zero peaks draw flat
                    // bars without dividing by zero.
                    val top = (peaks.maxOrNull() ?: 1).coerceAtLeast(1)
                    peaks.forEachIndexed { index, peak ->
                        val barHeight = size.height * peak / top
                        // A bar counts as played once progress reaches its centre. With 4 bars at
                        // 0.5, centres 0.125 and 0.375 are played and 0.625 is not. Each bar fills
                        // 60% of its slot and is centred vertically.
                        drawRect(
                            color = if ((index + 0.5f) / peaks.size <= fraction) played else rest,
                            topLeft = Offset(index * step, (size.height - barHeight) / 2),
                            size = Size(step * 0.6f, barHeight),
                        )
                    }
                },
        )
    }
}

@Composable
private fun Times(stories: ClipStories) {
    // Text recomposes only when the formatted string changes, not on every millisecond update.
    val elapsed by remember(stories) { derivedStateOf { clipClock(stories.ui.elapsedMs) } }
    val length by remember(stories) { derivedStateOf { clipClock(stories.ui.lengthMs) } }
    val clock = clipTimeStyle(MaterialTheme.typography.labelSmall)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = OcDimens.smallGap / 2)
            .semantics { },
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = elapsed,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = clock,
        )
        Text(
            text = length,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = clock,
        )
    }
}
