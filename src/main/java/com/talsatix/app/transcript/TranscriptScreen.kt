package com.talsatix.app.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.home.SectionHeading
import com.talsatix.app.show.seekOrPlay
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptSource
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wires [TranscriptReader] to the shared playback session: `currentMs` reads `LocalPlayback`, and a tap
 * on a line hands the episode and the line's start to [seekOrPlay]. Without playback the reader only
 * highlights.
 */
@Composable
fun TranscriptScreen(
    controller: TranscriptController,
    podcastSlug: String,
    episodeSlug: String,
    modifier: Modifier = Modifier,
) {
    // Playback may be null. Then active and playing stay false and currentMs reads 0.
    val playback = LocalPlayback.current
    val uiScope = rememberCoroutineScope()
    // Keyed on the controller and both slugs, so changing any of them closes the old controller
    // session before forEpisode runs for the new episode. Leaving the screen also closes it.
    DisposableEffect(controller, podcastSlug, episodeSlug) {
        controller.forEpisode(podcastSlug, episodeSlug)
        onDispose { controller.close() }
    }
    val ui = controller.state
    val transcript = ui.transcript
    if (transcript == null) {
        // Before loading finishes, show the skeleton. A finished load with no transcript is
        // reported as episode not found. The return means the reader never receives a null
        // transcript.
        if (!ui.loaded) DetailSkeleton(modifier) else DetailNotice(null, ocString(OcStr.episode_not_found), null, modifier)
        return
    }
    val item = ui.item
    // Active/playing reflect the EPISODE's timeline only — never some other queued item's.
    val active = item != null && playback?.playingId == item.id
    val playing = active && playback?.now?.playing == true
    TranscriptReader(
        transcript = transcript,
        from = TranscriptFrom.EPISODE,
        active = active,
        playing = playing,
        positionMs = { playback?.positionMs() ?: 0L },
        onTap = { _, startMs ->
            if (item != null && playback != null) {
                // Delayed steps from seekOrPlay run on the composition's scope, so they are
                // cancelled once the screen leaves. Taps do nothing while the item or playback is
                // missing.
                seekOrPlay(playback, item, startMs) { wait, task -> uiScope.launch { delay(wait); task() } }
            }
        },
        controller = controller,
        modifier = modifier,
    )
}

/** Lines shown in the transcript preview before it ellipsizes. */
private const val PREVIEW_MAX_LINES = 3

/**
 * Episode detail transcript preview: a section heading, a label for locally generated transcripts, the
 * first lines as preview text, and a button below it that opens the full reader.
 */
@Composable
internal fun TranscriptSection(transcript: Transcript, onRead: () -> Unit) {
    // Keyed on the transcript, so the preview text is rebuilt only when the transcript changes,
    // not on every recomposition.
    val preview = remember(transcript) { previewText(transcript.lines) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // A section heading, not a card.
        SectionHeading(title = ocString(OcStr.transcript_title))
        // GENERATED label (only when it's a locally-generated transcript).
        if (transcript.source == TranscriptSource.GENERATED) {
            Text(
                text = ocString(OcStr.transcript_generated),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
            )
        }
        // The preview text (first few lines).
        Text(
            text = preview,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = PREVIEW_MAX_LINES,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
        )
        // The full-reader button, a sibling of the preview text rather than nested in it.
        TextButton(
            onClick = onRead,
            modifier = Modifier.padding(horizontal = OcDimens.smallGap),
        ) {
            Text(ocString(OcStr.transcript_read))
        }
    }
}
