/*
 * Renders one episode as a list row that can be swiped, tapped, right-clicked or opened through
 * its overflow menu. EpisodeRow gathers labels, callbacks and menu entries from ShowActions and
 * the download slot and builds one menu request from them. It wraps the row in a swipe box whose
 * confirm callback lets a swipe act at most once until the row settles again. It then hands
 * everything to episodeRowContent, which lays out the leading artwork or play ring, the clickable
 * text column with its accessibility actions, the trailing control, the menu button and a divider.
 * The same play-next and mark-played callbacks back the swipe, the menu and the accessibility
 * actions, so all three act alike.
 */
package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.LocalItemMenu
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.show.EpisodeState

// Size of the square lead artwork.
private val LEAD_ART = 82.dp

// Corner radius of the lead artwork.
private val LEAD_CORNER = 10.dp

/**
 * One episode in a list: the play ring (or, with a [lead], the show's artwork and a line above the
 * title), the title and its meta line, the download control and the overflow menu. A swipe from
 * the start plays the episode next, a swipe from the end marks it played (or unplayed).
 * [series] numbers the episodes by season and episode.
 */
@Composable
fun EpisodeRow(
    episode: CatalogEpisode,
    state: EpisodeState,
    series: Boolean,
    actions: ShowActions,
    lead: EpisodeLead? = null,
) {
    val colors = MaterialTheme.colorScheme
    val slot = LocalDetailSlots.current.downloads
    // A null item means the episode cannot be played; canPlay and every play and queue control
    // below follow from that one check.
    val playable = actions.item(episode)
    val canPlay = playable != null
    // A non-null result turns on the now band in the content and is passed as `now` to whichever
    // play ring is drawn.
    val railPlay = rememberRowPlay(actions.itemId(episode))
    val played = state == EpisodeState.Played
    val playNext = ocString(OcStr.queue_play_next)
    val addToQueue = ocString(OcStr.queue_add)
    val markPlayed = ocString(if (played) OcStr.show_page_mark_unplayed else OcStr.show_page_mark_played)
    // The download entry needs a slot, a playable item, and downloadable returning null for that
    // item; any one missing hides it.
    val canDownload = slot != null && playable != null && downloadable(playable) == null
    // Falls back to an empty label when there is no slot, no item or no entry for the id.
    val downloadLabel = slot?.entry(playable?.id)?.label.orEmpty()
    // Only resolved when there is a lead; the go-to-show menu row is added under the same
    // condition.
    val goToShow = lead?.let { ocString(OcStr.latest_go_to_show) }
    val removeSavedLabel = ocString(OcStr.saved_remove)
    val downloadText = slot?.stateText(playable?.id)
    val status = rowMetaLine(episode, state, series, downloadText, compactDate(episode.publishedAt))
    val onPlayNext = { actions.queueEpisode(episode, QueueWhere.NEXT) }
    val onAddToQueue = { actions.queueEpisode(episode, QueueWhere.END) }
    // Flips the current state, so a played episode is marked unplayed and the reverse.
    val onMarkPlayed = { actions.markPlayed(episode, !played) }
    val onDownload = { actions.toggleDownload(episode) }
    // Menu rows are added in a fixed order. For example, a playable, unplayed episode with no
    // share, lead or remove callback gets three rows: play next, add to queue, mark played.
    val extra = buildList {
        if (canPlay) {
            add(ItemExtraRow(ItemActionId.PLAY_NEXT, playNext, onClick = onPlayNext))
            add(ItemExtraRow(ItemActionId.ADD_TO_QUEUE, addToQueue, onClick = onAddToQueue))
        }
        // The mark row is always present, even for an episode that cannot be played.
        add(ItemExtraRow(if (played) ItemActionId.MARK_UNPLAYED else ItemActionId.MARK_PLAYED, markPlayed, onClick = onMarkPlayed))
        if (canDownload) add(ItemExtraRow(ItemActionId.DOWNLOAD, downloadLabel, onClick = onDownload))
        actions.shareEpisode?.let { share -> add(ItemExtraRow(ItemActionId.SHARE, ocString(OcStr.item_share)) { share(episode) }) }
        if (lead != null) add(ItemExtraRow(ItemActionId.GO_TO_SHOW, goToShow.orEmpty(), onClick = lead.goToShow))
        actions.removeSaved?.let { remove -> add(ItemExtraRow(ItemActionId.REMOVE, removeSavedLabel) { remove(episode) }) }
    }
    // Menu artwork prefers the episode's own image and falls back to the lead's artwork.
    val menuRequest = itemMenuRequest(ItemKind.EPISODE, playable, episode.title, extraRows = extra, artwork = episode.image ?: lead?.artwork, subtitle = lead?.line)
    val host = LocalItemMenu.current
    // With no menu host in the composition, this does nothing; the trailing Unit gives the lambda
    // the () -> Unit type that the content expects.
    val openMenu = { host?.open(menuRequest); Unit }
    // The swipe's callback outlives a composition, so it reads the row's latest state; the box asks
    // it again at each drag step past the threshold, so a swipe acts once until the row is at rest.
    val latestSwipe = rememberUpdatedState { value: SwipeToDismissBoxValue -> episodeRowSwipe(canPlay, onPlayNext, onMarkPlayed, value) }
    // Guards against repeat swipe actions and is kept across recompositions so the guard survives
    // a redraw mid-drag.
    val swiped = remember { mutableStateOf(false) }
    val swipe = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value != SwipeToDismissBoxValue.Settled && !swiped.value) {
                swiped.value = true
                latestSwipe.value(value)
            } else false
        },
        positionalThreshold = { episodeRowSwipeOffset(it) },
    )
    // Keyed on the swipe state, so a single collector clears the guard each time the drag
    // direction returns to Settled.
    LaunchedEffect(swipe) {
        snapshotFlow { swipe.dismissDirection }.collect { if (it == SwipeToDismissBoxValue.Settled) swiped.value = false }
    }
    SwipeToDismissBox(
        state = swipe,
        backgroundContent = { SwipeActionRow(swipe, playNext, markPlayed, colors) },
    ) {
        Row {
            // Arguments are positional and several share the String or () -> Unit type, so a
            // swapped pair still compiles; keep this order in step with the parameter list.
            episodeRowContent(
                colors, railPlay, openMenu, lead, canPlay, episode, state, actions, slot, playable, menuRequest,
                episode.title, ocString(OcStr.show_page_row_actions), actions.canOpen(episode), playNext, onPlayNext,
                addToQueue, onAddToQueue, markPlayed, onMarkPlayed, canDownload, downloadLabel, onDownload, goToShow,
                actions.removeSaved, removeSavedLabel, LocalDensity.current.fontScale, colors.onSurface,
                colors.onSurfaceVariant, status,
            )
        }
    }
}

/**
 * Content of one episode row: lead artwork or play ring, the title block and
 * the menu button, above a divider.
 */
@Composable
private fun RowScope.episodeRowContent(
    colors: ColorScheme,
    railPlay: RowPlay?,
    openMenu: () -> Unit,
    lead: EpisodeLead?,
    canPlay: Boolean,
    episode: CatalogEpisode,
    state: EpisodeState,
    actions: ShowActions,
    slot: DownloadSlots?,
    playable: PlayableItem?,
    menuRequest: ItemMenuRequest,
    what: String,
    rowActions: String,
    canNavigate: Boolean,
    playNext: String,
    onPlayNext: () -> Unit,
    addToQueue: String,
    onAddToQueue: () -> Unit,
    markPlayed: String,
    onMarkPlayed: () -> Unit,
    canDownload: Boolean,
    moreInfo: String,
    onDownload: () -> Unit,
    goToShow: String?,
    removeSaved: ((CatalogEpisode) -> Unit)?,
    removeSavedLabel: String,
    fontScale: Float,
    onSurface: Color,
    onSurfaceVariant: Color,
    status: String?,
) {
    // The opaque background hides the swipe background until the row is dragged. A secondary click
    // opens the same menu as the button.
    Column(
        Modifier.fillMaxWidth().background(colors.background)
            .nowBand(railPlay != null, colors.primary)
            .onSecondaryClick(openMenu),
    ) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading slot: lead artwork, else the play ring, else an empty touch-sized box so titles
        // stay aligned with rows that have a ring.
        if (lead != null) {
            Artwork(lead.artwork, null, Modifier.size(LEAD_ART).clip(RoundedCornerShape(LEAD_CORNER)), true)
        } else if (canPlay) {
            PlayRing(episode.title, state, { actions.playEpisode(episode) }, now = railPlay)
        } else {
            Box(Modifier.size(OcDimens.minTouch))
        }
        // The whole text column is the row's tappable region — everything except
        // the play ring and the menu button, which are themselves controls.
        Box(Modifier.weight(1f)) {
        // A tap opens the episode only when canOpen allowed it; otherwise it does nothing.
        // openMenu is passed alongside as the column's second action.
        Column(
            Modifier.fillMaxWidth().ocClickable(
                what, Role.Button, rowActions, openMenu,
            ) { if (canNavigate) actions.openEpisode(episode) }
                .semantics(mergeDescendants = false) {
                    // Exposes the menu's actions to accessibility services on the text column, so
                    // they stay reachable without the swipe or the menu button.
                    episodeActions(
                        canPlay, playNext, addToQueue, markPlayed,
                        canDownload, moreInfo, lead, goToShow.orEmpty(), removeSaved, removeSavedLabel,
                        onPlayNext, onAddToQueue, onMarkPlayed, onDownload,
                        episode,
                    )
                },
            verticalArrangement = Arrangement.Center,
        ) {
            // The lead line only appears in lead mode and shows the same text as the menu
            // subtitle.
            if (lead != null) {
                Text(
                    lead.line,
                    style = MaterialTheme.typography.bodySmall,
                    color = onSurfaceVariant,
                    maxLines = if (fontScale > 1f) Int.MAX_VALUE else 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Above the default font scale the title wraps freely. At scale 1.0 it stops at two
            // lines with an ellipsis, at 1.3 it shows in full.
            Text(
                episode.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = if (fontScale > 1f) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
                color = onSurface,
            )
            // A null meta line leaves no empty gap under the title.
            status?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = onSurfaceVariant)
            }
        }
        }
        // With a lead, the artwork takes the leading slot, so the play ring moves to the trailing
        // side. Without a lead, the trailing slot holds the download button when there is a slot.
        if (lead != null && canPlay) {
            PlayRing(episode.title, state, { actions.playEpisode(episode) }, now = railPlay)
        } else if (slot != null && playable != null && canPlay) {
            slot.Button(playable, true, Modifier)
        }
        ItemMenuButton(menuRequest)
    }
        // The divider sits inside the swiped column, so it moves with the row rather than staying
        // behind it.
        HorizontalDivider(Modifier.padding(horizontal = OcDimens.screenPadding), color = colors.outlineVariant)
    }
}
