package com.talsatix.app.transcript

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls to the current line while following, unless the list is being touched or there is no line. */
private class ScrollFollowCollector(
    private val listState: LazyListState,
    private val lead: Int,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val (line, following, dragging) = value
        // A negative line means no current line, and skipping while dragging keeps the scroll from
        // fighting the touch.
        if (following && !dragging && line >= 0) scrollToLine(listState, lead, line)
    }
}
