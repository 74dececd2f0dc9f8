package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.show.ShowActions
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.show.EpisodeState
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Lists the latest episode rows. When there are none it shows either a blank pane or the caught-up
 * message; otherwise latestBody fills a lazy list.
 */
@Composable
private fun LatestList(
    rows: List<LatestEpisode>,
    read: Boolean,
    states: Map<String, EpisodeState>,
    latest: LatestController,
    state: LazyListState,
    push: (Screen) -> Unit,
    markAll: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    if (rows.isEmpty()) {
        // No rows: a blank pane until `read` is set, then the "caught up" message.
        if (!read) {
            Box(Modifier.fillMaxSize())
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(OcDimens.screenPadding * 2),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    ocString(OcStr.latest_caught_up),
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onBackground,
                    textAlign = TextAlign.Center,
                )
                Text(
                    ocString(OcStr.latest_caught_up_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // Returning here skips building the lookup map and callbacks while the list is empty.
        return
    }

    val detailSlots = LocalDetailSlots.current
    val player = LocalPlayback.current
    // Updated state lets the remembered callbacks below read the current rows without rebuilding
    // ShowActions on every list change. A plain value would keep the rows from their first
    // composition. If two rows share an episode id, the later row wins.
    val rowsById = rememberUpdatedState(rows.associateBy { it.episode.id })
    // Rows are not a key here, so list changes reach the callbacks only through rowsById. When an
    // id is not in the current rows, the queue, play-next and download callbacks do nothing, and
    // the show title becomes empty.
    val actions = remember(latest, detailSlots, player, push) {
        // Row callbacks resolve the tapped episode back to its feed row by id.
        ShowActions(
            onTogglePlayed = {},
            onQueueToggle = { ep ->
                val row = rowsById.value[ep.id] ?: return@ShowActions
                player.toggleQueue(row.episode.toPlayableItem(row.showTitle))
            },
            onArt = { ep ->
                rowsById.value[ep.id]?.showId?.let { push(Screen.Show(it)) }
            },
            onPlayNext = { ep, where ->
                val row = rowsById.value[ep.id] ?: return@ShowActions
                player.playNext(row.episode.toPlayableItem(row.showTitle), where)
            },
            canMarkThrough = { false },
            onDeleteDownload = {},
            onShare = {},
            onMarkThrough = {},
            onSort = {},
            onRefresh = {},
            showTitleOf = { ep -> rowsById.value[ep.id]?.showTitle.orEmpty() },
            itemOf = { ep -> ep.toPlayableItem(rowsById.value[ep.id]?.showTitle.orEmpty()) },
            onDownloadHold = { ep, hold -> rowsById.value[ep.id]?.let { latest.holdDownload(it, hold) } },
            onDownload = { ep ->
                val row = rowsById.value[ep.id] ?: return@ShowActions
                detailSlots.download(row.episode)
            },
        )
    }

    // Only the bottom is padded, leaving a small gap under the last row.
    val contentPadding = PaddingValues(bottom = OcDimens.smallGap)
    LazyColumn(
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        latestBody(
            rows = rows,
            states = states,
            actions = actions,
            onMarkAllCaughtUp = markAll,
            onOpenSettings = { push(Screen.Settings) },
        )
    }
}
