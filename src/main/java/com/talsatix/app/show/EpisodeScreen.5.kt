package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// The play block: the button that starts, resumes or replays an episode, and the
// progress bar shown while it is in progress.
@Composable
private fun PlayBlock(
    state: EpisodePageState,
    progress: EpisodePlace?,
    linkStart: Long?,
    play: () -> Unit,
    playingNow: Boolean = false,
    pause: () -> Unit = {},
) {
    val label =
        when {
            // A deep-link start time outranks the played and in-progress states, so a link always
            // opens at its own position.
            linkStart != null -> ocString(OcStr.episode_page_play_from, clockText(linkStart))
            state == EpisodePageState.PLAYED -> ocString(OcStr.episode_page_play_again)
            // The saved position is cut to whole seconds before formatting, e.g. 95500 ms gives
            // 95; with no saved place it shows 0.
            state == EpisodePageState.IN_PROGRESS ->
                ocString(OcStr.episode_page_resume, clockText((progress?.positionMs ?: 0L) / 1000))
            else -> ocString(OcStr.episode_page_play)
        }
    Column(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        if (playingNow) {
            // While this episode plays, the button pauses it.
            val nowPlaying = ocString(OcStr.show_page_now_playing)
            PrimaryPlayButton(
                label = nowPlaying,
                contentDescription = nowPlaying,
                onClick = pause,
                isPlaying = true,
            )
        } else {
            PrimaryPlayButton(label = label, contentDescription = label, onClick = play)
        }
        // A zero or negative duration becomes null and hides the bar, which also avoids dividing
        // by zero below.
        val duration = progress?.durationMs?.takeIf { it > 0 }
        if (state == EpisodePageState.IN_PROGRESS && progress != null && duration != null) {
            // A position past the end is held at 1, e.g. 30000 of 120000 ms gives 0.25.
            val fraction = (progress.positionMs.toFloat() / duration).coerceIn(0f, 1f)
            // The percentage truncates, so 0.999 reads as 99, not 100.
            val spoken = ocString(OcStr.episode_page_progress, (fraction * 100).toInt().toString())
            LinearProgressIndicator(
                progress = { fraction },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .semantics { contentDescription = spoken },
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                gapSize = 0.dp,
                // No stop indicator at the end of the track.
                drawStopIndicator = {},
            )
        }
    }
}
