package com.talsatix.app.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.RowSpan

class QueueListItemContent(
    private val items: List<QueueEntry>,
    private val current: Int,
    private val count: Int,
    private val port: PlaybackPort,
    private val spans: () -> List<RowSpan>,
    private val onGoTo: (Int) -> Unit,
) {
    @Composable
    fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, otherwise List.get throws.
        val entry = items[index]
        when (entry) {
            is QueueEntry.Row -> {
                // Every Row gets the same current, count and spans, which the drag target needs.
                QueueItem(
                    row = entry.row,
                    current = current,
                    count = count,
                    port = port,
                    spans = spans,
                )
            }
            is QueueEntry.Context -> {
                // Only Context rows get onGoTo; they do not get queue position or spans.
                ContextRow(entry = entry, port = port, onGoTo = onGoTo)
            }
        }
    }
}
