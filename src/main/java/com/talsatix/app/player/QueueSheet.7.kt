package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.player.RowSpan
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Content of one queue row: drag handle, tappable body with artwork and titles, and the menu button. */
@Composable
private fun RowScope.queueItemContent(
  colors: ColorScheme,
  latestRow: State<QueueRow>,
  latestCurrent: State<Int>,
  latestCount: State<Int>,
  latestSpans: State<() -> List<RowSpan>>,
  port: PlaybackPort,
  reorder: String,
  row: QueueRow,
  count: Int,
  current: Int,
  upLabel: String,
  downLabel: String,
  notNowLabel: String,
  removeLabel: String,
  actions: AutoUpNextActions?,
  request: ItemMenuRequest,
  dragging: MutableState<Boolean>,
  offset: MutableFloatState,
) {
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .background(colors.surfaceContainerLow)
        .padding(start = OcDimens.smallGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Drag handle: long-press and drag to reorder; the row lands where its centre is dropped.
    Box(
      modifier =
        Modifier.size(OcDimens.minTouch)
          .pointerInput(Unit) {
            // pointerInput(Unit) never restarts, so the drag callbacks read row, spans, count and
            // current through the latest* State holders rather than the parameters captured at
            // first composition.
            detectDragGesturesAfterLongPress(
              onDragStart = { dragging.value = true },
              onDrag = { change, amount ->
                change.consume()
                offset.floatValue += amount.y
              },
              onDragEnd = {
                val from = latestRow.value.index
                val spans = latestSpans.value()
                val span = spans.firstOrNull { it.index == from }
                if (span != null) {
                  // Example: a span from 100 to 180 dragged down by 90 gives a centre of 140 + 90
                  // = 230, which lands in whichever span covers 230.
                  val centre = (span.top + span.bottom) / 2f + offset.floatValue
                  // A centre that falls in no span, such as a gap or a spot past the list, keeps
                  // the row at its own index, so nothing moves.
                  val target = spans.firstOrNull { centre in it.top..it.bottom }?.index ?: from
                  // The upper bound is held at 0 or more because coerceIn throws when max is below
                  // min, which would happen with an empty queue.
                  val to = target.coerceIn(0, (latestCount.value - 1).coerceAtLeast(0))
                  if (to != from) port.move(from, to, QueueAction.DRAG)
                }
                dragging.value = false
                offset.floatValue = 0f
              },
              onDragCancel = {
                dragging.value = false
                offset.floatValue = 0f
              },
            )
          }
          .semantics {
            queueItemSemantics(reorder, row, count, current, upLabel, downLabel, notNowLabel, removeLabel, port, actions, this)
          },
      contentAlignment = Alignment.Center,
    ) {
      // The icon has no description because the handle's semantics already carries the reorder
      // label.
      Icon(ocIcon(OcIcon.drag_handle), contentDescription = null, tint = colors.onSurfaceVariant)
    }
    // Tapping the row body plays this row.
    Row(
      modifier =
        Modifier.weight(1f)
          .itemMenu(
            request = request,
            label = ocString(OcStr.queue_play, row.title),
            role = Role.Button,
            onClick = { port.playAt(row.index) },
          )
          .padding(vertical = OcDimens.smallGap),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
      // The artwork is decorative because the body's menu label already names the title.
      Artwork(
        row.artwork,
        null,
        Modifier.size(OcDimens.minTouch).clip(RoundedCornerShape(OcDimens.smallGap)),
      )
      Column(modifier = Modifier.weight(1f)) {
        Text(
          row.title,
          style = MaterialTheme.typography.titleMedium,
          color = colors.onBackground,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
        )
        // "Live" badge for a live-stream row, kept distinguishable from an episode.
        val live = PlayableKind.ofId(row.mediaId)?.isLive == true
        // An id that ofId does not recognise gives null, which counts as not live.
        if (live) {
          Text(ocString(OcStr.queue_live_badge), style = MaterialTheme.typography.labelMedium, color = colors.primary)
        }
        row.subtitle?.let {
          Text(
            it,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
    }
    ItemMenuButton(request)
  }
}

// Accessible alternatives to dragging: move up/down, not now and remove.
private fun queueItemSemantics(
  reorder: String,
  row: QueueRow,
  count: Int,
  current: Int,
  upLabel: String,
  downLabel: String,
  notNowLabel: String,
  removeLabel: String,
  port: PlaybackPort,
  actions: AutoUpNextActions?,
  semantics: SemanticsPropertyReceiver,
) {
  // The actions keep the index from when the semantics were built, and each returns true to report
  // the action as handled.
  val n = row.index
  semantics.contentDescription = reorder
  semantics.customActions =
    buildList {
      // Up is offered only when a row exists above, and down only when one exists below, so a move
      // never targets an index outside the queue.
      if (n > 0) add(CustomAccessibilityAction(upLabel) { port.move(n, n - 1, QueueAction.UP); true })
      if (n < count - 1) add(CustomAccessibilityAction(downLabel) { port.move(n, n + 1, QueueAction.DOWN); true })
      if (actions != null) add(CustomAccessibilityAction(notNowLabel) { actions.notNow(row.mediaId); true })
      add(CustomAccessibilityAction(removeLabel) { port.removeAt(n); true })
    }
}

/** Runs an Up Next menu entry: auto-queued rows use the auto actions, manual rows the queue actions. */
private fun runUpNextMenuItem(
  autoItem: PlayableItem?,
  item: QueueMenuItem,
  row: QueueRow,
  count: Int,
  current: Int,
  move: (Int, Int, QueueAction) -> Unit,
  remove: (Int) -> Unit,
  auto: AutoUpNextActions?,
) {
  // When the row is auto-queued but auto is null, the safe calls make "not now" and "mark played"
  // do nothing.
  if (autoItem != null) {
    runAutoMenuItem(
      item,
      row.index,
      { auto?.notNow(row.mediaId) },
      { auto?.markPlayed(row.mediaId) },
    )
  } else {
    runQueueMenuItem(item, row.index, count, current, move, remove)
  }
}
