package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.talsatix.app.playback.UpNextSwitchRow
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    autoActions: AutoUpNextActions?,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = reorder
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
    semantics.customActions = actions
}
