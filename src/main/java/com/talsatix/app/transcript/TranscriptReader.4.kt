package com.talsatix.app.transcript

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptSource
import com.talsatix.shared.transcript.matchRanges
import com.talsatix.shared.transcript.showJumpToNow
import com.talsatix.shared.transcript.stepHit
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

internal fun setFollow(controller: TranscriptController, following: MutableState<Boolean>, on: Boolean, reason: FollowReason) {
    // Returning early keeps a repeated request from logging a follow change that did not happen.
    if (following.value == on) return
    following.value = on
    controller.logFollow(on, reason)
}

/** Scrolls so the line sits a third of the way down the viewport. */
suspend fun scrollToLine(listState: LazyListState, lead: Int, index: Int) {
    val viewport = listState.layoutInfo.viewportSize.height
    // The negative offset pulls the item down from the top edge, so with a 900 px viewport it
    // lands 300 px below the top. `lead` skips the rows above the first line.
    listState.animateScrollToItem(lead + index, scrollOffset = -(viewport / 3))
}

private fun step(
    hits: List<Int>,
    controller: TranscriptController,
    hitAt: MutableIntState,
    following: MutableState<Boolean>,
    forward: Boolean,
) {
    if (hits.isEmpty()) return
    hitAt.intValue = stepHit(hits, hitAt.intValue, forward)
    // The position is logged 1-based.
    controller.logStep(forward, hitAt.intValue + 1, hits.size)
    // Stepping through search hits turns following off.
    setFollow(controller, following, on = false, reason = FollowReason.SEARCH)
}

private fun jumpToNow(controller: TranscriptController, following: MutableState<Boolean>) {
    setFollow(controller, following, on = true, reason = FollowReason.JUMP)
}

@Composable
private fun ReaderIcon(icon: OcIcon, label: String, turned: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(OcDimens.minTouch).ocClickable(label, Role.Button, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label is set on the clickable box, so the icon itself has no description.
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
    // Subtracting `lead` turns list indices into line indices. With no visible items, `last`
    // becomes `-lead`.
    val first = listState.firstVisibleItemIndex - lead
    val last = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) - lead
    // Touch exploration counts as not following, so the jump control is judged as if following
    // were off.
    return showJumpToNow(following.value && !(touchExploring.value), current.value, first, last)
}

private fun onQueryChange(query: MutableState<String>, it: String) {
    query.value = it
}

private fun highlighted(text: String, query: String, mark: Color): AnnotatedString {
    val ranges = matchRanges(text, query)
    if (ranges.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        var at = 0
        for (r in ranges) {
            append(text.substring(at, r.first))
            withStyle(SpanStyle(background = mark)) {
                // Ranges are inclusive, so `last + 1` is the exclusive end. For "abcab" with query
                // "ab", both "ab" runs get the mark and "c" stays plain.
                append(text.substring(r.first, r.last + 1))
            }
            at = r.last + 1
        }
        append(text.substring(at))
    }
}

@Composable
private fun LazyItemScope.sourceNote(transcript: Transcript) =
    Note(
        ocString(
            if (transcript.source == TranscriptSource.FEED) OcStr.transcript_provided else OcStr.transcript_generated,
        ),
    )
