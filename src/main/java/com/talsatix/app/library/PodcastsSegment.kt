package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.store.AccountKind
import com.talsatix.app.store.LibraryView
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private val TILE_GAP = 10.dp
private val BADGE_HEIGHT = 24.dp

/**
 * The Podcasts segment of the library: an empty state when nothing is followed, otherwise the
 * Latest and Shows tabs, plus the add-podcast sheet and the mark-all-read confirmation.
 */
@Composable
fun PodcastsSegment(
    view: LibraryView,
    latest: LatestController,
    listState: LazyListState,
    gridState: LazyGridState,
    push: (Screen) -> Unit,
    unfollow: (LibraryRow) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val ui = latest.ui
    val shows = view.podcasts
    // Runs on first composition and again each time the account changes.
    LaunchedEffect(view.account) { latest.onShown() }
    // Personal (private) feeds are only shown for an account.
    val personal = latest.personal.takeIf { view.account == AccountKind.ACCOUNT }
    val privates = personal?.ui?.rows ?: emptyList()
    // Reload the private feeds whenever the account changes.
    LaunchedEffect(view.account) { personal?.reload() }

    // Saveable, so an open add sheet stays open across configuration changes.
    var adding by rememberSaveable { mutableStateOf(false) }
    // The player's current episode; a change refreshes the episode states.
    val port = LocalPlayback.current
    val playingId = port?.playingId
    LaunchedEffect(playingId) { latest.refreshStates() }

    // The empty state needs both the followed shows and the private feeds to be empty; one private
    // feed alone is enough to show the tabs.
    if (shows.isEmpty() && privates.isEmpty()) {
        Column(
            Modifier.fillMaxSize().padding(OcDimens.screenPadding * 2),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                ocString(OcStr.latest_empty_none), color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = { push(Screen.PodcastHub) },
                modifier = Modifier.sizeIn(minHeight = OcDimens.minTouch),
            ) { Text(ocString(OcStr.latest_browse)) }
            if (personal != null) {
                TextButton(
                    onClick = { adding = true },
                    modifier = Modifier
                        .sizeIn(minHeight = OcDimens.minTouch)
                        .ocTestId("library.podcasts.add"),
                ) { Text(ocString(OcStr.personal_add_row)) }
            }
        }
        // The early return below skips the sheet at the end, so the empty state has to show it
        // here too.
        if (adding && personal != null) {
            AddPodcastSheet(personal, { adding = false })
        }
        return
    }

    // Which tab the library shows; saved by name so it survives navigation.
    var tabName by rememberSaveable { mutableStateOf(PodcastTab.LATEST.name) }
    // tabName must hold a PodcastTab constant's name, since valueOf throws on any other string.
    val tab = PodcastTab.valueOf(tabName)
    // Minute-quantized, so the rows are rebuilt at most once a minute besides changes to ui.
    val nowMs = ocNowMs()
    // Whole minutes since the epoch, e.g. 125_000 ms gives 2 and stays 2 until 180_000 ms, so only
    // a new minute or a new ui rebuilds rows.
    val nowMinute = nowMs / 60_000
    val rows = remember(ui, nowMinute) { latest.rows() }
    // Saveable, so a pending mark-all-read confirmation survives configuration changes.
    var confirm by rememberSaveable { mutableStateOf(false) }
    val viewMode = rememberViewMode(ViewSegment.SHOWS)
    // Logs the view once the latest episodes have loaded.
    LaunchedEffect(ui.loaded, rows.size, shows.size, tab) {
        if (ui.loaded) latest.logView(rows.size, shows.size, tab.log)
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TabRow(
            tab,
            ocString(OcStr.library_latest_tab, rows.size),
            ocString(OcStr.library_shows_tab, shows.size),
            viewMode,
            { tabName = it.name },
        )
        if (ui.outage) Text(
            ocString(OcStr.latest_offline),
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
        )
        if (personal != null) TextButton(
            onClick = { adding = true },
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = OcDimens.minTouch)
                .padding(horizontal = OcDimens.smallGap)
                .ocTestId("library.podcasts.add"),
        ) { Text(ocString(OcStr.personal_add_row), color = colors.onSurfaceVariant) }

        when (tab) {
            PodcastTab.LATEST -> LatestList(
                rows, ui.read, ui.states,
                latest, listState, push,
                { confirm = true },
            )
            else -> {
                // The private rows come from personal, and privates is empty whenever personal is
                // null.
                val removePrivate: (PersonalRow) -> Unit = { row -> personal!!.delete(row) }
                if (viewMode.mode == ListMode.GRID) {
                    ShowsGrid(view, latest, gridState, push, unfollow, privates, removePrivate)
                } else {
                    ShowsList(view, latest, push, unfollow, privates, removePrivate)
                }
            }
        }
    }
    if (adding && personal != null) {
        AddPodcastSheet(personal, { adding = false })
    }

    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { Button(onClick = { latest.markAllRead(rows) ; confirm = false }) {
            Text(ocString(OcStr.latest_mark_all_confirm))
        } },
        dismissButton = { TextButton(onClick = { confirm = false }) {
            Text(ocString(OcStr.actions_cancel))
        } },
        title = { Text(ocString(OcStr.latest_mark_all_title)) },
        text = { Text(ocString(OcStr.latest_mark_all_message, rows.size)) },
    )
}
