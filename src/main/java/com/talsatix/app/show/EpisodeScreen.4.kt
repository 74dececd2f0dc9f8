package com.talsatix.app.show

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Metadata line under an episode: the episode's meta line with its publish date, plus the
 * played or minutes-left status, drawn as text when it is not empty.
 */
@Composable
private fun EpisodeMeta(
    record: EpisodeRecord,
    state: EpisodePageState,
    progress: EpisodePlace?,
) {
    val episode = record.episode
    val locale = LocalOcLocale.current
    val base = episodeMetaLine(episode, locale.mediumDate(record.episode.publishedAt))
    // Playback progress's duration wins when positive; otherwise the episode's own seconds are
    // scaled to ms, and zero or negative values count as unknown.
    val durationMs = progress?.durationMs?.takeIf { it > 0 }
        ?: record.episode.durationSeconds?.takeIf { it > 0 }?.let { it * 1000L }
    val tail = when (state) {
        EpisodePageState.PLAYED -> ocString(OcStr.episode_page_played)
        EpisodePageState.IN_PROGRESS -> {
            // Remaining time in whole minutes, rounded up.
            val minsLeft = if (durationMs != null && progress != null) {
                ((durationMs - progress.positionMs).coerceAtLeast(0L) + 60000L - 1L) / 60000L
            } else {
                null
            }
            // For example, 90,001 ms left gives 2 minutes. A position at or past the end gives 0,
            // which shows no status rather than "0 min left".
            minsLeft?.takeIf { it > 0 }?.let { ocString(OcStr.episode_page_min_left, it.toString()) }
        }
        EpisodePageState.UNPLAYED -> null
    }
    // With both parts absent the line is empty and nothing is drawn.
    val line = listOfNotNull(base, tail).joinToString(" · ")
    if (line.isNotEmpty()) {
        Text(
            text = line,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        )
    }
}
