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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.itemMenu
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.store.RecordKind
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.talsatix.app.playback.UpNextSwitchRow
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun QueueSheet(
    port: PlaybackPort,
    onDismiss: () -> Unit,
    onGoTo: (GoToTarget) -> Unit = {},
) {
    OcBottomSheet(onDismiss, true) {
        queueSheetContent(port = port, onGoTo = onGoTo, onDismiss = onDismiss)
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
                queueListContent(rows, firstAuto, wide, port, editing, current, count, spans, onGoTo, libraryMenu)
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
        OcBottomSheet(onDismissRequest = { libraryMenu.value = false }) {
            queueListLibraryContent(autoActions)
        }
    }
}

/**
 * The context row of the play-queue sheet: shows the context's artwork, a title naming the book
 * and how many items are left, with an item menu offering "Go to book" (when the context has a
 * book) and "Stop after context". Tapping the row goes to the book.
 */
@Composable
internal fun ContextRow(entry: QueueEntry.Context, port: PlaybackPort, onGoTo: (GoToTarget) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A missing subtitle becomes an empty string, so the title is still formatted, just without a
    // book name.
    val book = entry.first.subtitle ?: ""
    val hgContextTitle = ocString(OcStr.queue_context_title, book)
    // Only a count of exactly 1 uses the singular line. Every other count, including 0, goes
    // through the counted form.
    val hgContextLine = if (entry.count == 1) ocString(OcStr.queue_context_one) else ocString(OcStr.queue_context_left, entry.count)
    // Opens the context's book, if the context has one.
    val onGoToCtxBook = remember<() -> Unit>(port, onGoTo) {
        {
            // The slug is read when the tap happens, not at composition. If it is null by then,
            // the tap does nothing.
            port.contextBookSlug?.let { onGoTo(GoToTarget(GoToKind.BOOK, Screen.Book(it))) }
        }
    }
    // Tapping the context row goes to the book too.
    val onTapContext: () -> Unit = onGoToCtxBook
    // Menu extras: "Go to book" (only when the context has a book slug) and "Stop after context".
    val onStopCtx = remember(port) { port::dropContext }
    // The "Go to book" entry depends on the slug at composition time. The click itself re-reads
    // the slug, so a slug that later clears leaves an entry that does nothing.
    val ctxMenuExtras = buildList {
        if (port.contextBookSlug != null) {
            add(ItemExtraRow(ItemActionId.GO_TO, ocString(OcStr.go_to_book), onClick = onGoToCtxBook))
        }
        add(ItemExtraRow(ItemActionId.STOP_AFTER, ocString(OcStr.queue_context_stop), onClick = onStopCtx))
    }
    // The same request backs both the row's menu gesture and the trailing menu button, so both
    // show identical entries.
    val ctxMenuRequest = itemMenuRequest(
        ItemKind.CHAPTER,
        null,
        hgContextTitle,
        extraRows = ctxMenuExtras,
        artwork = entry.first.artwork,
        subtitle = hgContextLine,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceContainerLow)
            .padding(start = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row holds the tap and menu target. This keeps the trailing button
        // outside it, so pressing the button never also opens the book.
        Row(
            modifier = Modifier
                .weight(1f)
                .itemMenu(ctxMenuRequest, hgContextTitle, Role.Button, onClick = onTapContext)
                .padding(vertical = OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Artwork(
                entry.first.artwork,
                null,
                Modifier.size(OcDimens.minTouch).clip(RoundedCornerShape(OcDimens.smallGap)),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    hgContextTitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    hgContextLine,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ItemMenuButton(ctxMenuRequest)
    }
}

// Library divider row of the queue sheet: a title on the left and a more-options button on the right.
@Composable
private fun LibraryDivider(onMenu: () -> Unit) {
    // Read once so the visible title and the button's spoken label use the same text.
    val libraryTitle = ocString(OcStr.queue_library_title)
    Row(
        Modifier.fillMaxWidth().ocTestId("queue.library.divider")
            .padding(start = OcDimens.screenPadding, end = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title all remaining width and keeps the button at the right edge.
        Text(
            libraryTitle,
            Modifier.weight(1f).padding(vertical = OcDimens.smallGap),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The box, not the icon, sets the tap area to the minimum touch size and centres the icon.
        Box(
            Modifier.size(OcDimens.minTouch).ocClickable(
                label = ocString(OcStr.item_menu, libraryTitle),
                role = Role.Button,
                onClick = onMenu,
            ).ocTestId("queue.library.more"),
            contentAlignment = Alignment.Center,
        ) {
            // The clickable box carries the label, so the icon has no description and the button
            // is announced once.
            Icon(
                painter = ocIcon(OcIcon.more),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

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
            ItemExtraRow(id, ocString(menuLabel(item)), onClick = remember(autoItem, item, row, auto, count, current, move, remove) { { runUpNextMenuItem(autoItem, item, row, count, current, move, remove, auto) } })
        }
    return autoItem?.let {
        // Only podcast episodes show as episodes; every other playable kind shows as a chapter.
        itemMenuRequest(kind = if (it.kind == PlayableKind.PODCAST_EPISODE) ItemKind.EPISODE else ItemKind.CHAPTER, playable = it, title = row.title, artwork = row.artwork, subtitle = row.subtitle, extraRows = extras)
    } ?: itemMenuRequest(
        kind = if (isLive) ItemKind.STATION else ItemKind.EPISODE,
        playable = null,
        title = row.title,
        artwork = row.artwork,
        subtitle = row.subtitle ?: if (isLive) ocString(OcStr.queue_live_badge) else null,
        extraRows = extras,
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

/**
 * Builds the lazy column content of the queue list: the title row with its edit and
 * add controls, the empty placeholder, the queue entries and the library section.
 */
private fun LazyListScope.queueListContent(
    rows: List<QueueRow>,
    firstAuto: Int,
    wide: Boolean,
    port: PlaybackPort,
    editing: MutableState<Boolean>,
    current: Int,
    count: Int,
    spans: () -> List<RowSpan>,
    onGoTo: (GoToTarget) -> Unit,
    libraryMenu: MutableState<Boolean>,
) {
    // Header — "Up next" title plus edit / add controls.
    item(key = "title") {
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
                // Flipping editing also decides the clear button on wide layouts, so the two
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
            // The clear button shows on narrow layouts, and on wide ones only while editing.
            if (rows.isNotEmpty() && (!wide || editing.value)) {
                TextButton(onClick = QueueListClearUpNext(port), modifier = Modifier.heightIn(min = OcDimens.minTouch)) {
                    Text(
                        text = ocString(OcStr.queue_clear),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }

    // Placeholder when the queue has no rows.
    if (rows.isEmpty()) {
        // Stands in for the entries. The edit and clear buttons are both hidden while the queue is
        // empty, so only the title and this text remain.
        item(key = "empty") {
            Text(
                text = ocString(OcStr.queue_empty),
                modifier = Modifier.padding(vertical = OcDimens.itemGap),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    // Rows before the library section, with their context entries.
    items(items = queueEntries(rows.take(firstAuto)), key = { e ->
        if (e is QueueEntry.Row) "${e.row.index}:${e.row.mediaId}" else "context"
    }) { e ->
        when (e) {
            is QueueEntry.Row -> QueueRowItem(
                row = e.row,
                edit = QueueRowEdit(editing = !wide || editing.value, port = port, current = current, count = count, spans = spans, onGoTo = onGoTo),
            )
            is QueueEntry.Context -> ContextRow(e, port, onGoTo)
        }
    }

    // Library divider + everything after it.
    if (firstAuto < rows.size) {
        // Shown only when rows exist past firstAuto. A firstAuto at or beyond rows.size puts every
        // row in the section above and leaves this one out. firstAuto must not be negative,
        // because take and drop reject negative counts.
        item(key = "library") {
            LibraryDivider(onMenu = { libraryMenu.value = true })
        }
        // Keys combine index and mediaId, so the same media queued twice still gets distinct keys;
        // Compose lazy lists throw on duplicate keys. Reusing the key format of the entries above
        // is fine, since take and drop split rows without overlap. Library rows always have
        // editing off and no swipe-retire, whatever the toggle says.
        items(items = rows.drop(firstAuto), key = { "${it.index}:${it.mediaId}" }) { row ->
            // Library rows cannot be swipe-retired.
            QueueRowItem(row, QueueRowEdit(editing = false, port = port, current = current, count = count, spans = spans, canSwipeRetire = false))
        }
    }

}

/**
 * The auto-queue panel inside the sheet: the "library" heading above the up-next switch.
 */
@Composable
private fun ColumnScope.queueListLibraryContent(
    autoActions: AutoUpNextActions,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.screenPadding),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = ocString(OcStr.queue_library_title),
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
        )

        UpNextSwitchRow(autoActions)
    }
}

// ---------------------------------------------------------------------------------------------------
// Swipe-to-remove
// ---------------------------------------------------------------------------------------------------

/** Confirms an end-to-start swipe: an auto row is dismissed via notNow, any other row is removed from the port. */
private fun queueItemConfirmSwipe(
    autoActions: AutoUpNextActions?,
    port: PlaybackPort,
    latestRow: State<QueueRow>,
    value: SwipeToDismissBoxValue,
): Boolean {
    return if (value == SwipeToDismissBoxValue.EndToStart) {
        // Reading latestRow when the swipe is confirmed uses the row's current index and auto
        // flag, not those from when the dismiss box was set up.
        if (latestRow.value.auto) {
            // With no autoActions nothing is called, yet the swipe is still confirmed below.
            autoActions?.notNow(latestRow.value.mediaId)
        } else {
            port.removeAt(latestRow.value.index)
        }
        // True lets the box finish the dismissal; any other direction or Settled returns false and
        // the row springs back.
        true
    } else {
        false
    }
}

/** Shifts the row vertically by its current drag offset. */
private fun GraphicsLayerScope.queueItemTranslation(offset: MutableFloatState) {
    // Setting this inside the graphics layer means a change to the offset redraws the layer
    // without re-laying out the row.
    translationY = offset.floatValue
}

@Composable
private fun RowScope.queueItemSwipeBackground(colors: ColorScheme) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.errorContainer)
            .padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap, alignment = Alignment.End),
    ) {
        Text(
            text = ocString(OcStr.queue_swipe_remove),
            style = MaterialTheme.typography.labelLarge,
            color = colors.onErrorContainer,
        )
        Icon(
            painter = ocIcon(OcIcon.trash),
            contentDescription = null,
            tint = colors.onErrorContainer,
        )
    }
}

// ---------------------------------------------------------------------------------------------------
// Accessibility. Every reorderable row exposes its move up/down (the shared queueMenuItems set) and its
// remove / not now as custom accessibility actions, calling the same PlaybackPort operations as the
// visible controls.
// ---------------------------------------------------------------------------------------------------

/** Semantics for a row's reorder handle: its description plus the move and remove custom actions. */
private fun SemanticsPropertyReceiver.queueItemSemantics(
    reorder: String,
    row: QueueRow,
    count: Int,
    current: Int,
    upLabel: String,
    downLabel: String,
    notNowLabel: String,
    removeLabel: String,
    port: PlaybackPort,
    autoActions: AutoUpNextActions?,
) {
    contentDescription = reorder
    val actions = mutableListOf<CustomAccessibilityAction>()
    // Moves come from the same queueMenuItems set as the visible menu, so a screen reader gets
    // only the moves that menu would show for this index, count and current.
    val present = queueMenuItems(row.index, count, current)
    if (QueueMenuItem.MOVE_UP in present) {
        actions += CustomAccessibilityAction(upLabel) {
            runQueueMenuItem(QueueMenuItem.MOVE_UP, row.index, count, current, port::move, port::removeAt)
            // Reports the action as handled to the accessibility service.
            true
        }
    }
    if (QueueMenuItem.MOVE_DOWN in present) {
        actions += CustomAccessibilityAction(downLabel) {
            runQueueMenuItem(QueueMenuItem.MOVE_DOWN, row.index, count, current, port::move, port::removeAt)
            true
        }
    }
    // Unlike the moves, this action is always offered, whatever the row's position.
    actions += CustomAccessibilityAction(if (row.auto) notNowLabel else removeLabel) {
        // Same rule as the swipe: never call port.removeAt for an auto row.
        if (row.auto) autoActions?.notNow(row.mediaId) else port.removeAt(row.index)
        true
    }
    customActions = actions
}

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
                  val target = spans.firstOrNull { centre in it.top.toFloat()..it.bottom.toFloat() }?.index ?: from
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
            queueItemSemantics(reorder, row, count, current, upLabel, downLabel, notNowLabel, removeLabel, port, actions)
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

/** The sheet's body: the queue list, bounded by the sheet; a Go-to closes the sheet first. */
@Composable
private fun ColumnScope.queueSheetContent(
    port: PlaybackPort,
    onGoTo: (GoToTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    QueueList(
        port = port,
        modifier = Modifier.weight(1f, fill = false),
        onGoTo = { onDismiss(); onGoTo(it) },
    )
}

/**
 * How one queue row may be edited: [editing] rows can be swiped away when [canSwipeRetire];
 * [current], [count] and [spans] feed the move rules and the drag target.
 */
class QueueRowEdit(
    val editing: Boolean = true,
    val port: PlaybackPort,
    val current: Int,
    val count: Int,
    val spans: () -> List<RowSpan>,
    val onGoTo: (GoToTarget) -> Unit = {},
    val canSwipeRetire: Boolean = true,
)

/**
 * One queue row: swipe end-to-start to remove it (an auto row is set aside with "not now"), drag
 * its handle to reorder, tap it to play, or use its menu.
 */
@Composable
fun QueueRowItem(row: QueueRow, edit: QueueRowEdit) {
    val colors = MaterialTheme.colorScheme
    val port = edit.port
    val auto = port.autoUpNext
    // The drag and swipe callbacks outlive a composition, so they read the latest values.
    val latestRow = rememberUpdatedState(row)
    val latestCurrent = rememberUpdatedState(edit.current)
    val latestCount = rememberUpdatedState(edit.count)
    val latestSpans = rememberUpdatedState(edit.spans)
    val dragging = remember { mutableStateOf(false) }
    val offset = remember { mutableFloatStateOf(0f) }
    val request = upNextMenu(row, edit.count, edit.current, port::move, port::removeAt, auto)
    val swipe = rememberSwipeToDismissBoxState(
        confirmValueChange = { queueItemConfirmSwipe(auto, port, latestRow, it) },
    )
    SwipeToDismissBox(
        state = swipe,
        modifier = Modifier
            .zIndex(if (dragging.value) 1f else 0f)
            .graphicsLayer { queueItemTranslation(offset) },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = edit.editing && edit.canSwipeRetire,
        backgroundContent = { queueItemSwipeBackground(colors) },
    ) {
        queueItemContent(
            colors, latestRow, latestCurrent, latestCount, latestSpans, port,
            ocString(OcStr.queue_reorder), row, edit.count, edit.current,
            ocString(OcStr.queue_move_up), ocString(OcStr.queue_move_down),
            ocString(OcStr.queue_not_now), ocString(OcStr.queue_remove),
            auto, request, dragging, offset,
        )
    }
}
