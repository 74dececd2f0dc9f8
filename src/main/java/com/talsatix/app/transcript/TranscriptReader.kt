/*
 * Renders a transcript as a lazy list that can follow the playback position, search its lines and
 * jump back to the line now playing. A polling effect keeps a position state current, the current
 * line is derived from it, and a follow effect scrolls that line into view until a drag, a search
 * or a hit step turns following off. Search text becomes a list of hit line indices plus a cursor
 * into it, and each move of the cursor scrolls to that hit. The controller both receives commands
 * (search, step, jump) and is given a `ReaderView` snapshot and follow, search, step and seek
 * logs. List item indices are line indices shifted by `lead`, the count of note items placed ahead
 * of the first line.
 */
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
import com.talsatix.ui.platform.LocalTouchExploration
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.talsatix.app.ui.reportTextFocus
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import com.talsatix.ui.strings.ocTexts
import androidx.compose.foundation.background
import androidx.compose.runtime.State
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocReadingStyle
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.ui.locale.LocalOcLocale
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.talsatix.shared.transcript.TranscriptSource
import com.talsatix.shared.transcript.matchRanges
import com.talsatix.shared.transcript.showJumpToNow
import com.talsatix.shared.transcript.stepHit
import com.talsatix.ui.icons.ocIcon
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import com.talsatix.ui.strings.OcTexts

/**
 * Divisor for the follow scroll offset: `height * -(THIRD - 1) / THIRD` places the current line
 * two thirds down the viewport, so for a 900 px viewport the offset is -1800 / 3 = -600.
 */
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
    // Line indices used everywhere below (current line, hits, taps) index into this list; the
    // LazyColumn adds `lead` to them.
    val lines = transcript.lines
    val listState = rememberLazyListState()
    // Follow starts per mode: timed follows the audio, plain stays where it was put. A change
    // of transcript (another episode) starts from that episode's mode.
    val following = remember(transcript) { mutableStateOf(transcript.timed) }
    val searching = remember(transcript) { mutableStateOf(false) }
    val query = remember(transcript) { mutableStateOf("") }
    val queryText = query.value
    // Recomputed only when the transcript or the query text changes; holds the indices of matching
    // lines in the order that stepping walks them.
    val hits = remember(transcript, queryText) { searchLines(transcript, queryText) }
    // Keyed on `hits`, so every recomputed hit list resets the cursor: to 0 when there are
    // matches, or to -1 when there are none, which the guards below treat as "no hit".
    val hitAt = remember(hits) { mutableIntStateOf(if (hits.isEmpty()) -1 else 0) }
    // Last known playback position, refreshed by the polling effect below.
    val position = remember { mutableLongStateOf(positionMs()) }
    // Its `.value` is read inside snapshot flows and derived state below, so a change in touch
    // exploration re-triggers follow scrolling and the jump button check.
    val touchExploring = LocalTouchExploration.current()

    // Items the list shows ahead of the first line: one more when the transcript is not timed.
    val lead = 1 + (if (transcript.timed) 0 else 1)

    // The current line: the cue at the playback position while active, -1 otherwise.
    val current = remember(transcript, active) {
        // Recomputes only when the position state changes, and observers are told only when the
        // resulting index differs, so rows and effects do not react to every poll.
        derivedStateOf { if (active) lineAt(transcript, position.longValue) else -1 }
    }

    // Report the open once per transcript; a timed one starts out following.
    LaunchedEffect(transcript) {
        controller.logOpen(from, transcript)
        if (transcript.timed) controller.logFollow(true, FollowReason.START)
    }
    // Read the playback position now, then every 250 ms while active and playing.
    LaunchedEffect(active, playing) {
        // Read once before the loop so that a paused or inactive reader still picks up the current
        // position. A change to either key cancels this run, delay included, and starts a new one.
        position.longValue = positionMs()
        while (active && playing) {
            delay(250)
            position.longValue = positionMs()
        }
    }
    // A drag on the list stops following.
    LaunchedEffect(listState, transcript) {
        // Only the start of a drag counts; `setFollow` ignores repeats once following is already
        // off, so a long drag logs one change.
        listState.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) {
                setFollow(controller, following, on = false, FollowReason.DRAG)
            }
        }
    }
    // While following, keep the current line in view; re-runs when the line, following or
    // touch exploration changes.
    LaunchedEffect(transcript, current) {
        // The flow emits again when any of the three values changes, so turning following back on
        // or ending touch exploration scrolls at once without a new line. Follow uses the instant
        // `scrollToItem`, not the animated scroll.
        snapshotFlow { Triple(current.value, following.value, touchExploring.value) }
            .collect { (line, follow, exploring) ->
                if (follow && line >= 0 && !exploring) {
                    val height = listState.layoutInfo.viewportSize.height
                    // Integer math truncates: a 1000 px viewport gives 1000 * -2 / 3 = -666.
                    listState.scrollToItem(line + lead, height * -(THIRD - 1) / THIRD)
                }
            }
    }

    // Report searches of two or more characters; a search with hits stops following.
    LaunchedEffect(hits) {
        // Uses the trimmed length, so "  a " counts as 1 and is not logged, matching the
        // two-character threshold in the search header.
        val length = query.value.trim().length
        if (length >= 2) controller.logSearch(hits.size, length)
        if (hits.isNotEmpty()) setFollow(controller, following, on = false, FollowReason.SEARCH)
    }
    LaunchedEffect(hits, hitAt.intValue) {
        // Runs after each hit list change and each cursor move; the `indices` check skips the -1
        // cursor of an empty result.
        if (hitAt.intValue in hits.indices) scrollToLine(listState, lead, hits[hitAt.intValue])
    }
    // Bumped on each jump to now; every bump scrolls to the current line.
    val jumpTick = remember { mutableIntStateOf(0) }

    // The tick starts at 0, so the first run scrolls nothing; each later bump relaunches this
    // effect and scrolls to the current line, but only when there is one (index >= 0).
    LaunchedEffect(jumpTick.intValue) {
        if (jumpTick.intValue > 0 && current.value >= 0) {
            scrollToLine(listState, lead, current.value)
        }
    }
    // Commands sent to the reader from outside: open a search, step through hits, jump to now.
    val stepHits = rememberUpdatedState(hits)
    val stepHitAt = rememberUpdatedState(hitAt)
    LaunchedEffect(transcript) {
        // Each command is handled in turn while this effect lives; a new transcript cancels the
        // loop and starts a new one.
        for (command in controller.commands) {
            when (command) {
                is ReaderCommand.Search -> {
                    // Opening the field and setting the query recomputes `hits`, which resets the
                    // cursor and, via the effect above, scrolls to the first hit.
                    searching.value = true
                    query.value = command.query
                }
                is ReaderCommand.Step -> step(stepHits.value, controller, stepHitAt.value, following, command.forward)
                // Turns following on, then bumps the tick so the current line is scrolled to even
                // when following was already on and the follow flow would not emit.
                ReaderCommand.Jump -> {
                    jumpToNow(controller, following)
                    jumpTick.intValue = jumpTick.intValue + 1
                }
            }
        }
    }

    // Publish the reader's view to the controller; the updated states hand it the latest hits
    // and cursor without restarting the effect.
    val hitsNow = rememberUpdatedState(hits)
    // Holds the cursor value itself, so `hitAtNow.value + 1` below is 1-based and comes out as 0
    // when there is no hit.
    val hitAtNow = rememberUpdatedState(hitAt.intValue)

    // Each emitted view replaces `controller.view`; the flow emits whenever the current line,
    // position, follow flag, hit count or cursor changes.
    LaunchedEffect(transcript, current) {
        snapshotFlow {
            ReaderView(
                current.value,
                position.longValue,
                following.value,
                hitsNow.value.size,
                hitAtNow.value + 1,
            )
        }.collect { controller.view = it }
    }

    // Whether to offer the jump-to-now button.
    val showJump by remember(transcript, current) {
        derivedStateOf {
            // Reads the list's first visible index and layout info, which are snapshot state, so
            // the flag is recomputed as the list scrolls.
            computeShowJump(listState, lead, touchExploring, current, following)
        }
    }

    // A Box so the jump button can float over the bottom of the list.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            SearchHeader(
                searching = searching.value,
                query = query.value,
                hitCount = hits.size,
                hitAt = hitAt.intValue,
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
                // The order of the items emitted here fixes `lead`; adding or removing a leading
                // item means changing `lead` as well.
                transcriptItems(
                    transcript, lines, hits, following, controller, active, playing, onTap,
                    current, query, hitAt, position,
                )
            }
        }
        if (showJump) {
            // Same effect as a `Jump` command: following on, then a tick bump that scrolls to the
            // current line.
            FilledTonalButton(
                onClick = { jumpClicked(jumpTick, controller, following) },
                Modifier.align(Alignment.BottomCenter).padding(bottom = OcDimens.screenPadding),
            ) { Text(ocString(OcStr.transcript_jump_to_now)) }
        }
    }
}

/**
 * Width of the marker bar that `drawCurrentBar` paints.
 */
private val BarWidth = 3.dp

/**
 * Vertical padding inside each line row.
 */
private val LinePad = 8.dp

@Composable
internal fun Note(text: String) {
    // Full width, but capped at the reading width and padded, so notes line up with the transcript
    // rows.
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

@Composable
private fun SearchHeader(
    searching: Boolean,
    query: String,
    hitCount: Int,
    hitAt: Int,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onQuery: (String) -> Unit,
    onStep: (Boolean) -> Unit,
) {
    /* Resting, only a search button shows at the end of the row. Searching, the
     * field takes the row, with the match count and hit navigation below it. */
    val openSearchLabel = ocString(OcStr.transcript_search)
    if (!searching) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ReaderIcon(OcIcon.search, openSearchLabel, onClick = onOpen)
        }
        // Returning here drops the field and its focus effect from composition, so they are built
        // anew each time search opens.
        return
    }

    /* The field takes focus as soon as the search bar appears. */
    val focus = remember { FocusRequester() }
    // Keyed on `Unit`, yet it runs on each opening because the early return above removes it while
    // the bar is closed.
    LaunchedEffect(Unit) { focus.requestFocus() }

    val closeSearchLabel = ocString(OcStr.transcript_close_search)
    val nextLabel = ocString(OcStr.transcript_next)
    val previousLabel = ocString(OcStr.transcript_previous)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Pressing the keyboard's search action steps forward, the same as the next button.
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(focus).reportTextFocus(),
            placeholder = { Text(openSearchLabel, style = MaterialTheme.typography.bodyLarge) },
            trailingIcon = {
                IconButton(onClick = onClose) {
                    Icon(ocIcon(OcIcon.close), contentDescription = closeSearchLabel, modifier = Modifier.size(OcDimens.iconMedium))
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onStep(true) }),
            singleLine = true,
        )
        // Below two trimmed characters no count row is shown, the same threshold used for logging
        // searches.
        if (query.trim().length >= 2) {
            val texts = ocTexts()
            // The cursor is passed 1-based, along with formatters for the count, the many-matches
            // text and the no-match text; `matchesLabel` picks among them.
            val matches =
                matchesLabel(
                    hitAt + 1,
                    hitCount,
                    { c, n -> texts.get(OcStr.transcript_matches, c, n) },
                    { c -> texts.get(OcStr.transcript_many_matches, c) },
                    texts.get(OcStr.transcript_no_matches),
                )
            Row(
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    matches,
                    modifier =
                        Modifier.weight(1f).semantics(mergeDescendants = false) {
                            // A polite live region lets screen readers announce a new count
                            // without interrupting speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                    style = MaterialTheme.typography.labelLarge,
                )
                // Stepping buttons appear only when there is something to step through.
                if (hitCount > 0) {
                    // "Previous" reuses the down chevron turned 180 degrees through `turned`.
                    ReaderIcon(OcIcon.chevron_down, previousLabel, turned = true) { onStep(false) }
                    ReaderIcon(OcIcon.chevron_down, nextLabel) { onStep(true) }
                }
            }
        }
    }
}

/** One line: optional speaker label, body text, clean search highlight, tap-to-seek. */
@Composable
private fun LineRow(
    line: TranscriptLine,
    speakerShown: Boolean,
    timed: Boolean,
    isCurrent: State<Boolean>,
    query: String,
    activeHit: Boolean,
    onTap: () -> Unit,
) {
    // Composes a single transcript row; reading `isCurrent.value` here means only rows whose
    // current flag flips recompose when the playing line moves.
    val colors = MaterialTheme.colorScheme
    val current = isCurrent.value
    val barColor = colors.primary
    val texts = ocTexts()
    // The whole-line spoken/reported label: the speaker prefix and the line text.
    val label =
        remember(line, texts) {
            lineDescription(line) { speaker, text ->
                if (speaker == null) text else lineText(texts, speaker, text)
            }
        }
    // Decides between the two semantics shapes below.
    val playable = hasPlayAction(line, timed)
    // Base stays click-free; the click and the semantic node are added once, in the `node =` chain.
    val base =
        Modifier
            .fillMaxWidth()
            .widthIn(max = ocReadingMaxWidth)
            .background(if (current) colors.surfaceVariant else Color.Transparent)
            .drawBehind {
                // Paints a full-height bar of `OcDimens.cueBar` width at the left edge, behind the
                // content, only on the current line.
                if (current) {
                    drawRect(
                        color = barColor,
                        topLeft = androidx.compose.ui.geometry.Offset(0f, 0f),
                        size =
                            androidx.compose.ui.geometry
                                .Size(OcDimens.cueBar.toPx(), size.height),
                    )
                }
            }
    // A playable line is one tap target whose semantics carry the play instruction;
    // any other line reports its full label on one merged node.
    val node =
        if (playable) {
            val locale = LocalOcLocale.current
            // A line without a start time is clocked as 0 here.
            val playLabel = ocString(OcStr.transcript_play_from, locale.clock(line.startMs ?: 0L))
            base
                .ocClickable(onClick = onTap, label = label, role = Role.Button)
                .semantics {
                    // The semantic click invokes the same tap handler and returns true to report
                    // the action as handled.
                    onClick { onTap(); true }
                    stateDescription = playLabel
                }
        } else {
            // Merging descendants makes the speaker and body texts one focusable node read as
            // `label`.
            base
                .semantics(mergeDescendants = true) {
                    contentDescription = label
                }
        }
    val hitColor = colors.secondaryContainer
    val activeColor = colors.primaryContainer
    // Rebuilt only when the text, query or active-hit flag changes; the hit at the cursor gets the
    // primary container color, other matches the secondary one.
    val body =
        remember(line.text, query, activeHit) {
            highlighted(line.text, query, if (activeHit) activeColor else hitColor)
        }
    Column(
        modifier =
            node
                .padding(horizontal = OcDimens.screenPadding, vertical = LinePad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The speaker label is shown only when the caller asks for it.
        if (speakerShown) {
            // A missing speaker shows as empty text.
            Text(
                text = line.speaker.orEmpty(),
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
        }
        Text(text = body, style = ocReadingStyle, color = colors.onSurface)
    }
}

/**
 * Changes the follow flag and logs it only on a real change, so repeated stop or start requests
 * (for example one per drag) give a single log entry.
 */
internal fun setFollow(controller: TranscriptController, following: MutableState<Boolean>, on: Boolean, reason: FollowReason) {
    if (following.value == on) return
    following.value = on
    controller.logFollow(on, reason)
}

/** Scrolls so the line sits a third of the way down the viewport. */
suspend fun scrollToLine(listState: LazyListState, lead: Int, index: Int) {
    val viewport = listState.layoutInfo.viewportSize.height
    listState.animateScrollToItem(lead + index, scrollOffset = -(viewport / 3))
}

private fun step(
    hits: List<Int>,
    controller: TranscriptController,
    hitAt: MutableIntState,
    following: MutableState<Boolean>,
    forward: Boolean,
) {
    // With no hits there is no cursor to move and nothing is logged.
    if (hits.isEmpty()) return
    hitAt.intValue = stepHit(hits, hitAt.intValue, forward)
    // Logs the new cursor 1-based together with the hit count.
    controller.logStep(forward, hitAt.intValue + 1, hits.size)
    // Stepping through hits always leaves follow mode so the list stays on the hit.
    setFollow(controller, following, on = false, reason = FollowReason.SEARCH)
}

private fun jumpToNow(controller: TranscriptController, following: MutableState<Boolean>) {
    // Only sets the flag; the scroll itself comes from the tick bump done by each caller.
    setFollow(controller, following, on = true, reason = FollowReason.JUMP)
}

@Composable
private fun ReaderIcon(icon: OcIcon, label: String, turned: Boolean = false, onClick: () -> Unit) {
    // The label and click live on the Box, sized to the minimum touch target, so the icon inside
    // has no description of its own.
    Box(
        modifier = Modifier.size(OcDimens.minTouch).ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = ocIcon(icon),
            contentDescription = null,
            modifier = if (turned) Modifier.rotate(180f) else Modifier,
        )
    }
}

private fun computeShowJump(
    listState: LazyListState,
    lead: Int,
    touchExploring: State<Boolean>,
    current: State<Int>,
    following: MutableState<Boolean>,
): Boolean {
    val first = listState.firstVisibleItemIndex - lead
    // An empty visible list falls back to item 0, giving a last line of -lead.
    val last = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) - lead
    // Following is treated as off while touch exploration is on, since the follow effect does not
    // scroll then.
    return showJumpToNow(following.value && !(touchExploring.value), current.value, first, last)
}

private fun onQueryChange(query: MutableState<String>, it: String) {
    query.value = it
}

/**
 * Expects `matchRanges` to give inclusive ranges in ascending, non-overlapping order inside the
 * text; otherwise `substring` throws. For "abcabc" with ranges 0..1 and 3..4 the result is marked
 * "ab", "c", marked "ab", "c".
 */
private fun highlighted(text: String, query: String, mark: Color): AnnotatedString {
    val ranges = matchRanges(text, query)
    // No match returns the plain text without building spans.
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        var at = 0
        for (r in ranges) {
            append(text.substring(at, r.first))
            withStyle(SpanStyle(background = mark)) {
                append(text.substring(r.first, r.last + 1))
            }
            // Moves past the inclusive end so the next plain slice starts after the match.
            at = r.last + 1
        }
        append(text.substring(at))
    }
}

/**
 * Feed-sourced transcripts get the provided note; every other source gets the generated note.
 */
@Composable
private fun LazyItemScope.sourceNote(transcript: Transcript) =
    Note(
        ocString(
            if (transcript.source == TranscriptSource.FEED) OcStr.transcript_provided else OcStr.transcript_generated,
        ),
    )

private const val NoteTag = "note"

private const val LineTag = "line"

/**
 * Row keys are this prefix plus the line index, so keys follow position, not line content.
 */
private const val LineKey = "line:"

/**
 * The reader's list: the provided note, the untimed note when the lines carry no times,
 * then one row per line.
 */
private fun LazyListScope.transcriptItems(
    transcript: Transcript,
    lines: List<TranscriptLine>,
    hits: List<Int>,
    following: MutableState<Boolean>,
    controller: TranscriptController,
    active: Boolean,
    playing: Boolean,
    onTap: (Int, Long) -> Unit,
    current: State<Int>,
    query: MutableState<String>,
    hitAt: MutableIntState,
    position: MutableLongState,
) {
    // Always the first item, so `lead` is at least 1.
    item("provided", NoteTag) { sourceNote(transcript) }
    if (!transcript.timed) {
        item("untimed", NoteTag) { Note(ocString(OcStr.transcript_untimed)) }
    }
    items(
        count = lines.size,
        key = { LineKey + it },
        contentType = { LineTag },
    ) { i ->
        val line = lines[i]
        // Remembered per index; the derived flag only notifies when this row's comparison result
        // changes.
        val rowCurrent = remember(i) { derivedStateOf { (current.value == i) } }
        val showSpeaker = showSpeaker(lines, i)
        val timed = transcript.timed
        val s = query.value
        val q = s
        val size = hits.size
        val hitIndex = hitAt.intValue
        // True only for the row the cursor points at; a -1 cursor or an empty list gives false for
        // every row.
        val activeHit = hitIndex in 0 until size &&
            hits[hitIndex] == i
        // Lines without a start time ignore taps entirely: no follow change, no log, no seek.
        val onTapLine = remember(line, following, controller, i, active, playing, onTap) { {
            val startMs = line.startMs
            if (startMs != null) {
                val start = startMs
                // Tapping a line turns following back on before seeking to it.
                if (!following.value) {
                    following.value = true
                    controller.logFollow(true, FollowReason.TAP)
                }
                controller.logSeek(
                    line = i,
                    ms = start,
                    playing = active && playing,
                )
                // Writing the position at once moves the current line to the tapped one before the
                // next poll confirms it.
                position.longValue = start
                onTap(i, start)
            }
        } }
        LineRow(line, showSpeaker, timed, rowCurrent, q, activeHit, onTapLine)
    }
}

private fun jumpClicked(
    jumpTick: MutableIntState,
    controller: TranscriptController,
    following: MutableState<Boolean>,
) {
    // Same order as the `Jump` command: following on first, then the tick bump that triggers the
    // scroll.
    jumpToNow(controller, following)
    jumpTick.intValue += 1
}

/**
 * Builds a keyboard action that always steps forward.
 */
private fun searchStepAction(onStep: (Boolean) -> Unit): KeyboardActionScope.() -> Unit = { onStep(true) }

@Composable
private fun searchLabelText(searchLabel: String) = Text(searchLabel)

@Composable
private fun searchCloseButton(
    onClose: () -> Unit,
    closeLabel: String,
) {
    IconButton(onClick = onClose) { Icon(painter = ocIcon(OcIcon.close), contentDescription = closeLabel) }
}

/**
 * Both counts are passed as strings to the `transcript_matches` template.
 */
private fun searchMatches(
    texts: OcTexts,
    c: Int,
    n: Int,
) = texts.get(OcStr.transcript_matches, c.toString(), n.toString())

private fun searchManyMatches(texts: OcTexts, c: Int) = texts.get(OcStr.transcript_many_matches, c.toString())

private fun searchLiveRegion(semantics: SemanticsPropertyReceiver) {
    semantics.liveRegion = LiveRegionMode.Polite
}

/**
 * Fills the `transcript_line` template with the speaker and the line text for the spoken label.
 */
private fun lineText(
    texts: OcTexts,
    speaker: String,
    text: String,
) = texts.get(OcStr.transcript_line, speaker, text)

/** Draws the marker bar along the left edge of the current line. */
private fun drawCurrentBar(
    current: Boolean,
    barColor: Color,
    drawScope: DrawScope,
) {
    // Draws nothing for rows that are not current; the bar spans the row's full height at
    // `BarWidth`.
    if (current) {
        val width = with(drawScope) { BarWidth.toPx() }
        drawScope.drawRect(color = barColor, size = Size(width, drawScope.size.height))
    }
}

private fun lineSemantics(
    playLabel: String,
    onTap: () -> Unit,
    semantics: SemanticsPropertyReceiver,
) {
    // Offers playback as a named custom accessibility action; the lambda runs the tap and returns
    // true as handled.
    semantics.customActions = listOf(CustomAccessibilityAction(playLabel) {
        onTap()
        true
    },)
}

private fun lineDescription(
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    // Sets the node's spoken description to the given label.
    semantics.contentDescription = label
}
