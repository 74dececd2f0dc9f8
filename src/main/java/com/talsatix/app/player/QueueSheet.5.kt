package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Builds the lazy column content of the queue list: the title row with its edit and
 * add controls, the empty placeholder, the queue entries and the library section.
 */
private fun queueListContent(
    rows: List<QueueRow>,
    firstAuto: Int,
    wide: Boolean,
    port: PlaybackPort,
    editing: MutableState<Boolean>,
    current: Int,
    count: Int,
    spans: () -> Unit,
    onGoTo: (Int) -> Unit,
    libraryMenu: MutableState<Boolean>,
    lazyColumn: LazyListScope,
) {
    // Header — "Up next" title plus edit / add controls.
    lazyColumn.item(key = "title") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = OcDimens.screenPadding, end = OcDimens.smallGap),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (wide) {
                    // Only rows outside the auto-filled context are counted.
                    val upNext = rows.count { !it.context }
                    // Example: five rows, two of them context rows, give a count of 3.
                    ocString(OcStr.np_in_up_next, upNext)
                } else {
                    ocString(OcStr.player_up_next)
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = OcDimens.smallGap),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
            // The edit toggle is shown only on wide layouts with a non-empty queue.
            if (wide && rows.isNotEmpty()) {
                // Flipping editing also decides the add button on wide layouts, so the two
                // controls change together.
                TextButton(onClick = { editing.value = !editing.value },
                    modifier = Modifier.heightIn(min = OcDimens.minTouch)
                        .ocTestId("np.upnext.edit")) {
                    Text(
                        text = if (editing.value) ocString(OcStr.np_up_next_done) else ocString(OcStr.np_up_next_edit),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // The add button shows on narrow layouts, and on wide ones only while editing.
            if (rows.isNotEmpty() && (!wide || editing.value)) {
                TextButton(onClick = port::queueSheetClick, modifier = Modifier.heightIn(min = OcDimens.minTouch)) {
                    Text(
                        text = ocString(OcStr.queue_add),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }

    // Placeholder when the queue has no rows.
    if (rows.isEmpty()) {
        // Stands in for the entries. The edit and add buttons are both hidden while the queue is
        // empty, so only the title and this text remain.
        lazyColumn.item(key = "empty") {
            Text(
                text = ocString(OcStr.queue_empty),
                modifier = Modifier.padding(vertical = OcDimens.itemGap),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Rows before the library section, with their context entries.
    lazyColumn.items(items = queueEntries(rows.take(firstAuto)), key = { e ->
        if (e is QueueEntry.Row) "${e.row.index}:${e.row.mediaId}" else "context"
    }) { e ->
        when (e) {
            is QueueEntry.Row -> QueueRowItem(
                row = e.row,
                edit = QueueRowEdit(port = port, current = current, count = count, spans = spans, onGoTo = onGoTo),
            )
            is QueueEntry.Context -> QueueContextRow(label = e.text)
        }
    }

    // Library divider + everything after it.
    if (firstAuto < rows.size) {
        // Shown only when rows exist past firstAuto. A firstAuto at or beyond rows.size puts every
        // row in the section above and leaves this one out. firstAuto must not be negative,
        // because take and drop reject negative counts.
        lazyColumn.item(key = "library") {
            LibraryDivider(onMenu = { libraryMenu.value = true })
        }
        // Keys combine index and mediaId, so the same media queued twice still gets distinct keys;
        // Compose lazy lists throw on duplicate keys. Reusing the key format of the entries above
        // is fine, since take and drop split rows without overlap. Library rows always have
        // editing off and no swipe-retire, whatever the toggle says.
        lazyColumn.items(items = rows.drop(firstAuto), key = { "${it.index}:${it.mediaId}" }) { row ->
            // Library rows cannot be swipe-retired.
            QueueRowItem(row, QueueRowEdit(editing = false, port = port, current = current, count = count, spans = spans, canSwipeRetire = false))
        }
    }

}
