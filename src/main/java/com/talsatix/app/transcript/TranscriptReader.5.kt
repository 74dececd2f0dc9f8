package com.talsatix.app.transcript

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.OcTexts

private const val NoteTag = "note"

private const val LineTag = "line"

private const val LineKey = "line:"

/**
 * The reader's list: the provided note, the untimed note when the lines carry no times,
 * then one row per line.
 */
private fun transcriptItems(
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
    lazyColumn: LazyListScope,
) {
    lazyColumn.item("provided", NoteTag) { transcriptNoteItem(transcript, this) }
    if (!transcript.timed) {
        lazyColumn.item("untimed", NoteTag) { Note(transcriptUntimedNotice()) }
    }
    // Row keys are the index with the LineKey prefix, so "line:0" can never collide with the
    // "provided" and "untimed" note keys in the same list.
    lazyColumn.items(
        count = lines.size,
        key = { LineKey + it },
        contentType = { LineTag },
    ) { i ->
        val line = lines[i]
        // Each row derives its own flag, so a change of current line only recomposes the rows
        // whose flag flips, not every row.
        val rowCurrent = remember(i) { derivedStateOf { (current.value == i) } }
        val showSpeaker = showSpeaker(lines, i)
        val timed = transcript.timed
        val s = query.value
        val q = s
        val size = hits.size
        val hitIndex = hitAt.intValue
        // A hit index outside 0 until hits.size, such as -1 or one left over from a shorter result
        // list, highlights no row.
        val activeHit = hitIndex in 0 until size &&
            hits[hitIndex] == i
        // The tap handler is rebuilt whenever a captured value changes, so a seek never logs a
        // stale active or playing state.
        val onTapLine = remember(line, following, controller, i, active, playing, onTap) { {
            val startMs = line.startMs
            // Lines without a start time ignore taps, so untimed transcripts cannot seek.
            if (startMs != null) {
                val start = startMs
                // Tapping a line turns following back on before seeking to it.
                if (!following.value) {
                    following.value = true
                    controller.logFollow(true, FollowReason.TAP)
                }
                controller.logSeek(
                    lineIndex = i,
                    toMs = start,
                    wasPlaying = active && playing,
                )
                // The shared position moves to the line start before onTap runs.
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
    jumpToNow(controller, following)
    // The tick rises on every click, so observers see a new value even when jumping to the same
    // spot twice.
    jumpTick.intValue += 1
}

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

private fun searchMatches(
    texts: OcTexts,
    c: Int,
    n: Int,
) = texts.get(OcStr.transcript_matches, c.toString(), n.toString())

private fun searchManyMatches(texts: OcTexts, c: Int) = texts.get(OcStr.transcript_many_matches, c.toString())

private fun searchLiveRegion(semantics: SemanticsPropertyReceiver) {
    semantics.liveRegion = LiveRegionMode.Polite
}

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
    semantics.customActions = listOf(CustomAccessibilityAction(playLabel) {
        onTap()
        // Returning true reports the action as handled.
        true
    },)
}

private fun lineDescription(
    label: String,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = label
}
