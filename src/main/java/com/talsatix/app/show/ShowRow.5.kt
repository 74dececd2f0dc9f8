package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/** The row content revealed behind a swipe: secondary container in the start→end (play next)
 *  swipe direction and tertiary container for end→start (mark played), label at the corresponding
 *  end with the matching action icon. */
@Composable
private fun RowScope.SwipeActionRow(
    swipe: SwipeToDismissBoxState,
    playNext: String,
    markLabel: String,
    colors: ColorScheme,
) {
    // Any direction other than StartToEnd, including the settled state, gets the mark-played
    // styling, so only a start-to-end swipe shows play next.
    val startToEnd = swipe.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    Row(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    if (startToEnd) colors.secondaryContainer else colors.tertiaryContainer,
                ).padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement =
            Arrangement.spacedBy(
                OcDimens.smallGap,
                alignment = if (startToEnd) Alignment.Start else Alignment.End,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each container colour is paired with its own on-container colour so the text and icon
        // contrast with whichever background is shown.
        val onContainer = if (startToEnd) colors.onSecondaryContainer else colors.onTertiaryContainer
        // The icon comes before the label for a start-to-end swipe and after it for end-to-start,
        // keeping it at the edge the swipe uncovers. Icons carry no description because the label
        // already says the action.
        if (startToEnd) {
            Icon(ocIcon(OcIcon.queue), contentDescription = null, tint = onContainer)
        }
        Text(
            if (startToEnd) playNext else markLabel,
            color = onContainer,
            style = MaterialTheme.typography.labelLarge,
        )
        if (!startToEnd) {
            Icon(ocIcon(OcIcon.check_filled), contentDescription = null, tint = onContainer)
        }
    }
}

/** Custom accessibility actions for an episode row. Play next and add to queue are offered only
 *  when the episode is [playable]; download only when [canDownload]; [goToShow] only when a
 *  [lead] is present; remove-from-saved only when [removeSaved] is given. */
private fun SemanticsPropertyReceiver.episodeActions(
    playable: Boolean,
    playNext: String,
    addQueue: String,
    markLabel: String,
    canDownload: Boolean,
    downloadLabel: String,
    lead: EpisodeLead?,
    goToShow: String,
    removeSaved: ((CatalogEpisode) -> Unit)?,
    removeSavedLabel: String,
    onPlayNext: () -> Unit,
    onAdd: () -> Unit,
    onMark: () -> Unit,
    onDownload: () -> Unit,
    episode: CatalogEpisode,
) {
    // List order is the order the actions are offered. Mark played is the one action that is
    // always present.
    customActions =
        buildList {
            if (playable) {
                // Each handler returns true to report the action as handled.
                add(CustomAccessibilityAction(playNext) { onPlayNext(); true })
                add(CustomAccessibilityAction(addQueue) { onAdd(); true })
            }
            add(CustomAccessibilityAction(markLabel) { onMark(); true })
            if (canDownload) {
                add(CustomAccessibilityAction(downloadLabel) { onDownload(); true })
            }
            if (lead != null) add(CustomAccessibilityAction(goToShow) { lead.goToShow(); true })
            if (removeSaved != null) {
                // The row's own episode is passed, so the callback needs no other lookup.
                add(CustomAccessibilityAction(removeSavedLabel) { removeSaved(episode); true })
            }
        }
}
