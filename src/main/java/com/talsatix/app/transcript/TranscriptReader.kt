package com.talsatix.app.transcript

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocReadingMaxWidth
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.lineAt
import com.talsatix.shared.transcript.searchLines
import com.talsatix.ui.platform.localTouchExploration

import kotlinx.coroutines.delay

private val THIRD: Int = 3

/**
 * The transcript reader, with search, follow and jump-to-now. [from] is reported with the open,
 * [onTap] is handed to the line items. The reader owns its own scroll, search and follow state,
 * and drives the scrolling itself from the controller's state and commands.
 */
@Composable
fun TranscriptReader(
    transcript: Transcript,
    from: TranscriptFrom,
    active: Boolean,
    playing: Boolean,
    positionMs: () -> Long,
    onTap: (Int, Long) -> Unit,
    controller: TranscriptController,
    modifier: Modifier = Modifier,
) {
    val lines = transcript.lines
    val listState = rememberLazyListState()
    // Follow starts per mode: timed follows the audio, plain stays where it was put. A change
    // of transcript (another episode) starts from that episode's mode.
    val following = remember(transcript) { mutableStateOf(transcript.timed) }
    // Keyed on transcript, so another episode opens with search closed and an empty query.
    val searching = remember(transcript) { mutableStateOf(false) }
    val query = remember(transcript) { mutableStateOf("") }
    val queryText = query.value
    val hits = remember(transcript, queryText) { searchLines(transcript, queryText) }
    // Keyed on hits, so every new result list puts the cursor back on its first hit, or on -1 when
    // there are none.
    val hitAt = remember(hits) { mutableIntStateOf(if (hits.isEmpty()) -1 else 0) }
    // Last known playback position, refreshed by the polling effect below.
    val position = remember { mutableLongStateOf(positionMs()) }
    val touchExploring = localTouchExploration.current()

    // Items the list shows ahead of the first line: one more when the transcript is not timed.
    val lead = 1 + (if (transcript.timed) 0 else 1)

    // The current line: the cue at the playback position while active, -1 otherwise.
    val current = remember(transcript, active) {
        // Keyed on active, so the derivation is rebuilt when it flips, and it recomputes only when
        // the polled position changes.
        derivedStateOf { if (active) lineAt(transcript, position.longValue) else -1 }
    }

    // Report the open once per transcript; a timed one starts out following.
    LaunchedEffect(transcript) {
        controller.logOpen(from, transcript)
        if (transcript.timed) controller.logFollow(true, FollowReason.START)
    }
    // Read the playback position now, then every 250 ms while active and playing.
    LaunchedEffect(active, playing) {
        // Reading once up front keeps the position fresh even when the effect starts inactive or
        // paused and the loop never runs.
        position.longValue = positionMs()
        // active and playing are fixed for this run; a change to either cancels it and starts a
        // new one.
        while (active && playing) {
            delay(250)
            position.longValue = positionMs()
        }
    }
    // A drag on the list stops following.
    LaunchedEffect(listState, transcript) {
        // Runs for the whole effect; only a drag start stops following, other interactions are
        // ignored.
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                setFollow(controller, following, value = false, FollowReason.MANUAL)
            }
        }
    }
    // While following, keep the current line in view; re-runs when the line, following or
    // touch exploration changes.
    LaunchedEffect(transcript) {
        // snapshotFlow only emits when the triple differs from the last one, so an unchanged line,
        // follow flag and exploring flag never re-scroll.
        snapshotFlow { Triple(current.value, following.value, touchExploring.value) }
            .collect { (line, follow, exploring) ->
                if (follow && line >= 0 && !exploring) {
                    val height = listState.layoutInfo.viewportSize.height
                    // Puts the current line about two thirds down the viewport. A negative offset
                    // leaves the item that many pixels below the top: a 900 px viewport gives 900
                    // * -2 / 3 = -600, so the line starts 600 px down. The index is shifted by
                    // lead to skip the items ahead of the first line.
                    listState.scrollToItem(line + lead, height * -(THIRD - 1) / THIRD)
                }
            }
    }

    // Report searches of two or more characters; a search with hits stops following.
    LaunchedEffect(hits) {
        // Trimmed length, so surrounding spaces do not count toward the two-character minimum.
        val length = query.value.trim().length
        if (length >= 2) controller.logSearch(hits.size, length)
        if (hits.isNotEmpty()) setFollow(controller, following, value = false, FollowReason.SEARCH)
    }
    LaunchedEffect(hits, hitAt.intValue) {
        // Skips the -1 cursor, so an empty result list never scrolls.
        if (hitAt.intValue in hits.indices) scrollToLine(listState, lead, hits[hitAt.intValue])
    }
    // Bumped on each jump to now; every bump scrolls to the current line.
    val jumpTick = remember { mutableIntStateOf(0) }

    LaunchedEffect(jumpTick.intValue) {
        // The tick starts at 0, so nothing scrolls on first composition, only after a jump. An
        // inactive reader (current -1) never scrolls.
        if (jumpTick.intValue > 0 && current.value >= 0) {
            scrollToLine(listState, lead, current.value)
        }
    }
    // Commands sent to the reader from outside: open a search, step through hits, jump to now.
    LaunchedEffect(transcript) {
        for (command in controller.commands) {
            when (command) {
                is ReaderCommand.Search -> {
                    searching.value = true
                    query.value = command.query
                }
                is ReaderCommand.Step -> step(hits, controller, hitAt, following, command.forward)
                ReaderCommand.Jump -> {
                    jumpToNow(controller, following)
                    // Every jump gets a new key, so the jump effect runs again even when the
                    // current line has not moved.
                    jumpTick.intValue = jumpTick.intValue + 1
                }
            }
        }
    }

    // Publish the reader's view to the controller; the updated states hand it the latest hits
    // and cursor without restarting the effect.
    val hitsNow = rememberUpdatedState(hits)
    val hitAtNow = rememberUpdatedState(hitAt.intValue)

    LaunchedEffect(transcript) {
        snapshotFlow {
            ReaderView(
                current.value,
                position.longValue,
                following.value,
                hitsNow.value.size,
                hitAtNow.value + 1,
            )
        }.collect(controller::publish)
    }

    // Whether to offer the jump-to-now button.
    val showJump by remember(transcript) {
        derivedStateOf {
            jumpVisible(listState, lead, touchExploring, current, following)
        }
    }

    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            SearchHeader(
                searching = searching.value,
                query = query.value,
                hitCount = hits.size,
                hitIndex = hitAt.intValue,
                onOpen = { searching.value = true },
                onClose = {
                    searching.value = false
                    query.value = ""
                },
                onQuery = { query.value = it },
                onStep = { forward -> step(hits, controller, hitAt, following, forward) },
            )
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(OcDimens.screenPadding),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                transcriptItems(
                    transcript, lines, hits, following, controller, active, playing, onTap,
                    current, query, hitAt, position,
                )
            }
        }
        if (showJump) {
            FilledTonalButton(
                onClick = { jumpFromButton(jumpTick, controller, following) },
                Modifier.align(Alignment.BottomCenter).padding(bottom = OcDimens.screenPadding),
            ) { JumpLabel() }
        }
    }
}

private val BarWidth = 3.dp

private val LinePad = 8.dp

@Composable
internal fun Note(text: String) {
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .widthIn(max = ocReadingMaxWidth)
            .padding(horizontal = OcDimens.screenPadding),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
