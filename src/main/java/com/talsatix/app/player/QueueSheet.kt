package com.talsatix.app.player

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.RowSpan

@Composable
fun QueueSheet(
    port: PlaybackPort,
    onDismiss: () -> Unit,
    onGoTo: (GoToTarget) -> Unit = {},
) {
    OcBottomSheet(onDismiss, true) {
        queueSheetContent(port = port, onGoTo = onGoTo, onDismiss = onDismiss, scope = this)
    }
}

/**
 * The queue, including the auto up-next tail, as a self-scrolling list.
 */
@Composable
fun QueueList(
    port: PlaybackPort,
    modifier: Modifier = Modifier,
    wide: Boolean = false,
    onGoTo: (GoToTarget) -> Unit = {},
) {
    val tail = port.tailIds()
    val ctxIds = port.contextIds()
    val all = port.queue
    val rows =
        if (tail.isEmpty() && ctxIds.isEmpty()) {
            // With both id sets empty, the rows keep the flags the queue gives them and are not
            // copied.
            all
        } else {
            all.map { r ->
                r.copy(
                    auto = tail.contains(r.mediaId),
                    context = ctxIds.contains(r.mediaId),
                )
            }
        }
    val autoActions = port.autoUpNext
    // Index where the auto up-next tail starts, one past the last non-auto row. Flags [F,F,T,T]
    // give 2, and all-auto rows give 0. With no tail or no auto actions it equals rows.size, so
    // the list has no auto section.
    val firstAuto = if (tail.isEmpty() || autoActions == null) rows.size else rows.indexOfLast { !it.auto } + 1
    // Open flag for the auto up-next library selector sheet.
    val libraryMenu = remember { mutableStateOf(false) }
    // Edit mode flag.
    val editing = remember { mutableStateOf(false) }
    val current = port.queueCurrent
    val count = port.queueCount
    val listState = rememberLazyListState()
    // On-screen spans of the visible rows, matched by the list item keys.
    val spans = remember(rows, listState) {
        {
            // Keys must use the same "index:mediaId" form as the list items. mapNotNull skips
            // visible items with no matching row.
            val byKey = rows.associateBy { "${it.index}:${it.mediaId}" }
            listState.layoutInfo.visibleItemsInfo.mapNotNull { vi ->
                byKey[vi.key]?.let { RowSpan(it.index, vi.offset, vi.offset + vi.size) }
            }
        }
    }
    val content =
        remember(rows, firstAuto, wide, port, current, count, spans, onGoTo) {
            val scope: LazyListScope.() -> Unit = {
                queueListContent(rows, firstAuto, wide, port, editing, current, count, spans, onGoTo, libraryMenu, this)
            }
            scope
        }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
        content = content,
    )
    // Selector de biblioteca del auto up-next.
    if (libraryMenu.value && autoActions != null) {
        OcBottomSheet(onDismiss = { libraryMenu.value = false }) {
            queueListAutoSheet(autoActions, scope = this)
        }
    }
}
