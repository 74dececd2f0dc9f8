/*
 * The Library tab: its segments (stations, podcasts, audiobooks, saved episodes and bookmarks,
 * listening history, and the clips, downloads and recordings the platform provides), the More
 * picker for the segments past the first three, the guest offer, and the join card that stands
 * in for an empty segment while nobody is signed in.
 */
package com.talsatix.app.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import com.talsatix.app.player.JumpBack
import com.talsatix.app.store.AccountKind
import com.talsatix.app.store.LibraryController
import com.talsatix.app.store.LibraryView
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.JoinCard
import com.talsatix.app.ui.JoinHost
import com.talsatix.app.ui.JoinSurface
import com.talsatix.app.ui.LibraryEmpty
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.TestIds
import com.talsatix.app.ui.TextTabs
import com.talsatix.app.ui.Segment
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.decodePlayable
import com.talsatix.shared.station.stationHint
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.platform.LocalDeviceSettings
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The words of a Library segment. */
private fun labelOf(segment: Segment): OcStr = when (segment) {
    Segment.STATIONS -> OcStr.library_stations
    Segment.PODCASTS -> OcStr.library_podcasts
    Segment.BOOKS -> OcStr.library_books
    Segment.DOWNLOADS -> OcStr.downloads_segment
    Segment.CLIPS -> OcStr.library_clips
    Segment.HISTORY -> OcStr.library_history
    Segment.SAVED -> OcStr.saved_segment
    Segment.RECORDINGS -> OcStr.desktop_record_segment
}

/** The segments shown as tabs; the rest are reached through More. */
private const val TAB_SEGMENTS = 3

/**
 * The Library tab over [library]'s view. [play] is the host's player for one item; [signIn]
 * is offered where a segment needs an account; [joinHost], when set, puts a join card where a
 * segment is still empty.
 */
@Composable
fun LibraryScreen(
    library: LibraryController,
    latest: LatestController,
    saved: SavedController,
    jumpBack: JumpBack,
    schedule: (Long, () -> Unit) -> Unit,
    push: (Screen) -> Unit,
    play: (PlayableItem) -> Unit,
    signIn: () -> Unit,
    modifier: Modifier = Modifier,
    joinHost: JoinHost? = null,
) {
    val slots = LocalLibrarySlots.current
    LaunchedEffect(library) { library.invalidate() }
    var segmentKey by rememberSaveable { mutableStateOf(Segment.STATIONS.log) }
    val segment = Segment.entries.first { it.log == segmentKey }
    // Requests from elsewhere (a follow, a saved bookmark, a recording) open their segment.
    LaunchedEffect(library) {
        when {
            library.takePodcasts() -> segmentKey = Segment.PODCASTS.log
            library.takeBookmarks() -> segmentKey = Segment.SAVED.log
            library.takeRecordings() -> segmentKey = Segment.RECORDINGS.log
        }
    }
    var picking by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    val view = library.view

    Column(modifier.fillMaxSize()) {
        // A segment picked from More stands as a fourth tab; More itself is never the selected
        // tab, so a tap on it opens the sheet again.
        val shown = Segment.entries.take(TAB_SEGMENTS) + listOfNotNull(segment.takeIf { it.ordinal >= TAB_SEGMENTS })
        TextTabs(
            labels = shown.map { ocString(labelOf(it)) } + ocString(OcStr.library_more),
            selected = shown.indexOf(segment),
            group = ocString(OcStr.library_segments),
            testIds = shown.map { "library.tab.${it.log}" } + "library.tab.more",
        ) { i -> if (i < shown.size) segmentKey = shown[i].log else picking = true }
        if (library.syncing) {
            Text(
                ocString(OcStr.library_syncing),
                modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (view == null) return@Column
        when (segment) {
            Segment.STATIONS -> StationsPane(library, view, listState, gridState, push, joinHost)
            Segment.PODCASTS -> if (view.podcasts.isEmpty() && joinHost != null) {
                JoinCard(JoinSurface.PODCASTS, joinHost)
            } else {
                PodcastsSegment(view, latest, listState, gridState, push) { row ->
                    library.toggle(LibraryList.SUBSCRIPTION, recordOf(RecordKind.SHOW, row), row.slug, on = false)
                    slots.onUnfollow(row)
                }
            }
            Segment.BOOKS -> RowsPane(
                view.books, ViewSegment.BOOKS, JoinSurface.BOOKS, OcStr.library_empty_books, gridState, listState, joinHost,
            ) { row -> row.slug?.let { push(Screen.Book(it)) } }
            Segment.SAVED -> if (joinHost != null && saved.ui.loaded && saved.ui.saved.isEmpty() && saved.ui.bookmarks.isEmpty()) {
                JoinCard(JoinSurface.SAVED, joinHost)
            } else {
                SavedSegment(saved, jumpBack, schedule, listState, push)
            }
            Segment.HISTORY -> HistoryPane(library, view, listState, push, play, joinHost)
            Segment.CLIPS -> if (view.account == AccountKind.GUEST) {
                Notice(ocString(OcStr.library_clips_sign_in), ocString(OcStr.you_sign_in), signIn)
            } else {
                val playback = LocalPlayback.current
                slots.clips?.invoke(listState, { playback?.now?.mediaId?.startsWith("episode:") == true }, push)
            }
            Segment.DOWNLOADS -> slots.downloads?.invoke(listState)
            Segment.RECORDINGS -> slots.recordings?.invoke(listState)
        }
    }

    if (picking) {
        // Only the segments this platform can show are offered.
        val offered = Segment.entries.drop(TAB_SEGMENTS).filter {
            when (it) {
                Segment.CLIPS -> slots.clips != null
                Segment.DOWNLOADS -> slots.downloads != null
                Segment.RECORDINGS -> slots.recordings != null
                else -> true
            }
        }
        LibraryMoreSheet(
            offered.map { Triple(it.log, ocString(labelOf(it)), slots.moreCount(it.log)) },
            onPick = { key -> picking = false; segmentKey = key },
            onDismiss = { picking = false },
        )
    }

    view?.offer?.let {
        AlertDialog(
            onDismissRequest = { library.answerOffer(false) },
            title = { Text(ocString(OcStr.library_offer_title)) },
            text = { Text(ocString(OcStr.library_offer_message)) },
            confirmButton = { TextButton(onClick = { library.answerOffer(true) }) { Text(ocString(OcStr.library_offer_add)) } },
            dismissButton = { TextButton(onClick = { library.answerOffer(false) }) { Text(ocString(OcStr.library_offer_later)) } },
        )
    }
}

/** Favourite stations, or the most played ones, as a grid or a list. */
@Composable
private fun StationsPane(
    library: LibraryController,
    view: LibraryView,
    listState: LazyListState,
    gridState: LazyGridState,
    push: (Screen) -> Unit,
    joinHost: JoinHost?,
) {
    // The picked tab is kept in the device settings, so it stands when the Library opens again.
    val settings = LocalDeviceSettings.current
    val tabs = remember(settings) {
        StationsTabState(stationsTab(runCatching { settings.get(STATIONS_TAB_SETTING) }.getOrNull()), "stored") { wire ->
            runCatching { settings.put(STATIONS_TAB_SETTING, wire) }
        }
    }
    library.takeJump()?.let { tabs.show(it, "jump") }
    // Most played only counts once there is something to rank.
    val tab = effectiveStationsTab(tabs.tab, view.yours.isNotEmpty())
    if (view.yours.isNotEmpty()) {
        TextTabs(
            labels = listOf(ocString(OcStr.yours_favourites_tab), ocString(OcStr.yours_played_tab)),
            selected = tab.ordinal,
            group = ocString(OcStr.yours_library_tabs),
            divider = false,
            testIds = listOf(TestIds.LIBRARY_STATIONS_TAB_FAVOURITES, TestIds.LIBRARY_STATIONS_TAB_PLAYED),
        ) { tabs.pick(StationsTab.entries[it]) }
    }
    if (tab == StationsTab.PLAYED) {
        val mode = rememberViewMode(ViewSegment.STATIONS)
        if (mode.mode == ListMode.GRID) MostPlayedGrid(view.yours, gridState, push) else MostPlayedList(view.yours, listState, push)
        return
    }
    RowsPane(view.stations, ViewSegment.STATIONS, JoinSurface.STATIONS, OcStr.library_empty_stations, gridState, listState, joinHost) { row ->
        row.slug?.let { push(Screen.PlayStation(it, stationHint(row.title, row.artwork))) }
    }
}

/** One shelf of library rows: its count and view toggle over a grid or a list; a note or the join card when empty. */
@Composable
private fun RowsPane(
    rows: List<LibraryRow>,
    segment: ViewSegment,
    surface: JoinSurface,
    empty: OcStr,
    gridState: LazyGridState,
    listState: LazyListState,
    joinHost: JoinHost?,
    open: (LibraryRow) -> Unit,
) {
    if (rows.isEmpty()) {
        if (joinHost != null) JoinCard(surface, joinHost) else LibraryEmpty(null, ocString(empty))
        return
    }
    val mode = rememberViewMode(segment)
    val unavailable = ocString(OcStr.library_unavailable)
    Column {
        CountHeader(segment, rows.size, mode)
        if (mode.mode == ListMode.GRID) {
            RowsGrid(rows, segment.key, gridState, segment == ViewSegment.STATIONS, unavailable, open)
        } else {
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = OcDimens.smallGap)) {
                items(rows, key = { it.id }) { row ->
                    OcRow(
                        title = row.title ?: row.slug ?: unavailable,
                        meta = row.subtitle,
                        artwork = row.artwork,
                        fit = segment == ViewSegment.STATIONS,
                        onClick = { open(row) },
                        markSlug = if (segment == ViewSegment.STATIONS) row.slug else null,
                    )
                }
            }
        }
    }
}

/** What was played, newest first; a tap opens or plays it again, the menu removes it from the history. */
@Composable
private fun HistoryPane(
    library: LibraryController,
    view: LibraryView,
    listState: LazyListState,
    push: (Screen) -> Unit,
    play: (PlayableItem) -> Unit,
    joinHost: JoinHost?,
) {
    if (view.history.isEmpty()) {
        if (joinHost != null) JoinCard(JoinSurface.HISTORY, joinHost)
        else LibraryEmpty(null, ocString(OcStr.library_empty_history))
        return
    }
    // Titles come from the library rows the history points at, else from the row's stored record.
    val known = remember(view) { (view.stations + view.podcasts + view.books).associateBy { it.id } }
    val remove = ocString(OcStr.library_remove_history)
    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(bottom = OcDimens.smallGap)) {
        items(view.history, key = { "${it.kind}:${it.id}" }) { h ->
            val row = known[h.id]
            OcRow(
                title = row?.title ?: h.record?.title ?: row?.slug ?: h.id,
                meta = dateLabel(h.playedAtMs),
                artwork = row?.artwork ?: h.record?.artwork,
                fit = h.kind == RecordKind.STATION,
                onClick = {
                    val slug = row?.slug
                    when {
                        h.kind == RecordKind.EPISODE -> decodePlayable(h.record?.json)?.let(play)
                        slug == null -> Unit
                        h.kind == RecordKind.STATION -> push(Screen.PlayStation(slug, stationHint(row.title, row.artwork)))
                        h.kind == RecordKind.BOOK -> push(Screen.Book(slug))
                        else -> push(Screen.Show(slug))
                    }
                },
                trailing = { TextButton(onClick = { library.removeHistory(h) }) { Text(remove) } },
            )
        }
    }
}

/** A note with one action. */
@Composable
private fun Notice(text: String, action: String, onAction: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(OcDimens.screenPadding * 2)) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = onAction) { Text(action) }
    }
}

/** The stored record of a library row, for a list change. */
private fun recordOf(kind: RecordKind, row: LibraryRow) =
    entityRecordOf(kind, row.id, row.slug ?: "", row.title ?: row.slug ?: "", row.subtitle, row.artwork)
