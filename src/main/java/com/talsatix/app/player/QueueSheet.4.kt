package com.talsatix.app.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Builds the action sheet request for a row of the up-next queue; auto-added rows
// are shown with their playable item, others as a station or episode.
@Composable
fun upNextMenu(
    row: QueueRow,
    count: Int,
    current: Int,
    move: (from: Int, to: Int, action: QueueAction) -> Unit,
    remove: (Int) -> Unit,
    auto: AutoUpNextActions? = null,
): ItemMenuRequest {
    // An id that PlayableKind cannot resolve counts as not live.
    val isLive = PlayableKind.ofId(row.mediaId)?.isLive == true
    // Only auto-added rows look up a playable item; it stays null when no auto actions are passed
    // or the lookup finds nothing, and then the plain station or episode request below is built.
    val autoItem: PlayableItem? = if (row.auto) auto?.item(row.mediaId) else null
    val extras =
        queueMenuItems(row.index, count, current, autoItem != null, autoItem?.ref?.kind == RecordKind.EPISODE).map { item ->
            val id =
                when (item) {
                    QueueMenuItem.PLAY_NEXT -> ItemActionId.MOVE_NEXT
                    QueueMenuItem.MOVE_UP -> ItemActionId.MOVE_UP
                    QueueMenuItem.MOVE_DOWN -> ItemActionId.MOVE_DOWN
                    QueueMenuItem.REMOVE -> ItemActionId.REMOVE
                    QueueMenuItem.NOT_NOW -> ItemActionId.NOT_NOW
                    QueueMenuItem.MARK_PLAYED -> ItemActionId.MARK_PLAYED
                }
            // All inputs are remember keys, so the click lambda is rebuilt whenever the row,
            // count, position or callbacks change and never acts on a stale index.
            ItemExtraRow(id, ocString(menuLabel(item)), onClick = remember(autoItem, item, row, auto, count, current, move, remove) { { upNextMenuAction(autoItem, item, row, count, current, move, remove, auto) } })
        }
    return autoItem?.let {
        // Only podcast episodes show as episodes; every other playable kind shows as a chapter.
        itemMenuRequest(kind = if (it.kind == PlayableKind.PODCAST_EPISODE) ItemKind.EPISODE else ItemKind.CHAPTER, item = it, title = row.title, artwork = row.artwork, subtitle = row.subtitle, extras = extras)
    } ?: itemMenuRequest(
        kind = if (isLive) ItemKind.STATION else ItemKind.EPISODE,
        item = null,
        title = row.title,
        artwork = row.artwork,
        subtitle = row.subtitle ?: if (isLive) ocString(OcStr.queue_live_badge) else null,
        extras = extras,
    )
}

private fun menuLabel(item: QueueMenuItem): OcStr =
    when (item) {
        QueueMenuItem.PLAY_NEXT -> OcStr.queue_play_next
        QueueMenuItem.MOVE_UP -> OcStr.queue_move_up
        QueueMenuItem.MOVE_DOWN -> OcStr.queue_move_down
        QueueMenuItem.REMOVE -> OcStr.queue_remove
        QueueMenuItem.NOT_NOW -> OcStr.queue_not_now
        QueueMenuItem.MARK_PLAYED -> OcStr.show_page_mark_played
    }
