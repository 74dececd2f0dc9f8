/*
 * Renders one lazy-list item, chosen by its index into items. A Row entry becomes a QueueRowItem
 * whose edit helper carries the port, the current position, the count and spans. A Context entry
 * becomes a ContextRow that receives the port and can call onGoTo.
 */
package com.talsatix.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.RowSpan

class QueueListItemContent(
    private val items: List<QueueEntry>,
    private val current: Int,
    private val count: Int,
    private val port: PlaybackPort,
    private val spans: () -> List<RowSpan>,
    private val onGoTo: (GoToTarget) -> Unit,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        when (entry) {
            is QueueEntry.Row -> {
                // A new QueueRowEdit is built on every call, from the current, count and spans
                // values this object was constructed with.
                QueueRowItem(
                    row = entry.row,
                    edit = QueueRowEdit(port = port, current = current, count = count, spans = spans),
                )
            }
            is QueueEntry.Context -> {
                ContextRow(entry = entry, port = port, onGoTo = onGoTo)
            }
        }
    }
}
