/*
 * Builds the saved-library screen, a two-tab view that switches between saved episodes and saved
 * bookmarks, each tab showing either a list or an empty-state message. SavedSegment reads the
 * controller's ui snapshot, starts loading and state refreshes through effects, and passes the
 * episodes to SavedEpisodes and the bookmark rows to SavedBookmarks. SavedEpisodes adapts saved
 * items to the ShowActions callbacks by looking them up by episode id. The episode list scrolls
 * with the caller's list state, while the bookmark list keeps a state of its own. Choosing a
 * bookmark to edit opens a NoteSheet; saving writes the note through the controller and closes the
 * sheet.
 */
package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.player.JumpBack
import com.talsatix.app.show.ShowActions
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.BookmarkRow
import com.talsatix.shared.library.SavedEpisode
import com.talsatix.shared.library.timeLabel
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.show.EpisodeState
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
fun SavedSegment(
    saved: SavedController,
    jumpBack: JumpBack,
    schedule: (Long, () -> Unit) -> Unit,
    listState: LazyListState,
    push: (Screen) -> Unit,
) {
    val ui = saved.ui
    // Keyed on the controller, so load runs once per controller instance and runs again only if a
    // different controller is passed in.
    LaunchedEffect(saved) { saved.load() }
    // Refresh episode states when the playing episode or the number of saved episodes changes.
    val playback = LocalPlayback.current
    val playingId = playback?.playingId
    // Reruns whenever the playing id or the saved count changes. With no playback provider,
    // playingId stays null, so only count changes trigger a refresh.
    LaunchedEffect(playingId, ui.saved.size) { saved.refreshStates() }
    // Stored as the enum name so rememberSaveable can restore it. The valueOf call below throws if
    // a restored name no longer matches any SavedTab constant.
    var tabName by rememberSaveable { mutableStateOf(SavedTab.EPISODES.name) }
    // Switch to the Bookmarks tab when the controller asks for it.
    LaunchedEffect(saved.wantBookmarks) {
        // The effect reruns each time wantBookmarks changes, but the tab moves only when
        // takeBookmarksTab returns true.
        if (saved.takeBookmarksTab()) tabName = SavedTab.BOOKMARKS.name
    }
    val tab = SavedTab.valueOf(tabName)
    // Recomputed only when ui changes by equality, not on every recomposition, so both the tab
    // label count and the list share one rows list.
    val rows = remember(ui) { ui.rows() }
    // One scroll position per tab, kept as the tabs swap the lists below.
    val bookmarkState = rememberLazyListState()

    // The bookmark being annotated — null while the note sheet is closed.
    var editing by remember { mutableStateOf<Bookmark?>(null) }

    Column(Modifier.fillMaxSize()) {
        // The label list is indexed by SavedTab ordinal, and onPick maps the index back through
        // entries. Labels must stay in enum order.
        TextTabs(
            labels = listOf(
                ocString(OcStr.saved_episodes_tab, ui.saved.size),
                ocString(OcStr.saved_bookmarks_tab, rows.size)
            ),
            selected = tab.ordinal,
            group = ocString(OcStr.saved_views),
            onPick = { tabName = SavedTab.entries[it].name },
        )
        if (tab == SavedTab.EPISODES) {
            // The empty message waits for loaded, so a not-yet-loaded empty list shows the list
            // view rather than "no episodes".
            if (ui.loaded && ui.saved.isEmpty()) EmptyNote(OcStr.saved_empty_episodes)
            else SavedEpisodes(ui.saved, ui.states, saved, listState, push)
        } else {
            if (ui.loaded && rows.isEmpty()) EmptyNote(OcStr.saved_empty_bookmarks)
            else SavedBookmarks(rows, saved, jumpBack, schedule, bookmarkState) { editing = it }
        }
    }

    // Note editor for the bookmark being edited.
    editing?.let { bookmark ->
        NoteSheet(
            positionMs = bookmark.positionMs,
            initial = bookmark.note,
            onSave = { note ->
                saved.setNote(bookmark.id, note)
                editing = null
            },
            onDismiss = { editing = null },
        )
    }
}

@Composable
private fun EmptyNote(text: OcStr) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(OcDimens.screenPadding * 2),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = ocString(text),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Uses the catalog ref's id when there is one, else the item id. The slug is empty without a ref.
 * Duration is integer-divided, so 90_500 ms becomes 90 s, and a null duration stays null.
 */
internal fun catalogOf(s: SavedEpisode): CatalogEpisode =
    CatalogEpisode(
        id = s.item.ref?.id ?: s.item.id,
        slug = s.item.ref?.episodeSlug.orEmpty(),
        title = s.item.title,
        audioUrl = s.item.source,
        image = s.item.artwork,
        durationSeconds = s.item.durationMs?.let { it / 1_000 },
    )

@Composable
private fun SavedEpisodes(
    list: List<SavedEpisode>,
    states: Map<String, EpisodeState>,
    saved: SavedController,
    state: LazyListState,
    push: (Screen) -> Unit,
) {
    val slots = LocalDetailSlots.current
    val playback = LocalPlayback.current
    // Keys by the same ref-id-else-item-id rule as catalogOf, so ep.id lookups hit. When two items
    // share a key, associateBy keeps the last. Wrapping it in rememberUpdatedState lets the
    // remembered actions read the newest map without being rebuilt when the list changes.
    val byEpisode = rememberUpdatedState(list.associateBy { it.item.ref?.id ?: it.item.id })
    // Saved episodes reuse ShowActions; callbacks that don't apply to saved episodes do nothing.
    val actions = remember(saved, slots, playback, push) {
        // Every callback looks up the saved episode by ep.id and silently does nothing on a miss.
        // The empty lambdas cover show-page actions that a saved list has no use for.
        ShowActions(
            playHero = { },
            playEpisode = { ep -> byEpisode.value[ep.id]?.let { playback?.playNow(it.item) } },
            openEpisode = { ep ->
                val slug = byEpisode.value[ep.id]?.item?.ref?.podcastSlug
                if (slug != null && isCatalogSlug(ep.slug)) push(Screen.Episode(slug, ep.slug))
            },
            queueEpisode = { ep, where -> byEpisode.value[ep.id]?.let { episode ->
                    playback?.enqueue(episode.item, where) { r ->
                        slots.enqueued(r, where)
                    }
                } },
            canOpen = { ep -> isCatalogSlug(ep.slug) && byEpisode.value[ep.id]?.item?.ref?.podcastSlug != null },
            openWeb = { },
            openSite = { },
            loadMore = { },
            setSort = { },
            retry = { },
            itemId = { ep ->
                    byEpisode.value[ep.id]?.item?.id
                },
            item = { ep ->
                    byEpisode.value[ep.id]?.item
                },
            markPlayed = { ep, on -> byEpisode.value[ep.id]?.item?.let { saved.markPlayed(it, on) } },
            toggleDownload = { ep -> slots.downloads?.let { d -> byEpisode.value[ep.id]?.item?.let { d.toggle(it) } } },
            removeSaved = { ep ->
                    byEpisode.value[ep.id]?.item?.let { saved.removeSaved(it.id) }
                },
        )
    }
    // Uses the state passed in by the caller, so episode scroll position is owned outside this
    // screen.
    LazyColumn(
        Modifier.fillMaxSize(),
        state,
        PaddingValues(bottom = OcDimens.smallGap),
    ) {
        // Keyed by item.id rather than the ref id. LazyColumn rejects duplicate keys, so item ids
        // must be unique within the list.
        items(
            list,
            key = { it.item.id },
            contentType = { "saved" },
        ) { episode ->
            SavedEpisodeItem(episode, push, states, actions)
        }
    }
}

@Composable
private fun SavedBookmarks(
    rows: List<BookmarkRow>,
    saved: SavedController,
    jumpBack: JumpBack,
    schedule: (Long, () -> Unit) -> Unit,
    state: LazyListState,
    edit: (Bookmark) -> Unit,
) {
    val playback = LocalPlayback.current
    // Scrolls with bookmarkState from SavedSegment, so switching tabs and back keeps the bookmark
    // position.
    LazyColumn(
        Modifier.fillMaxSize(),
        state,
        PaddingValues(bottom = OcDimens.smallGap),
    ) {
        // Keyed by bookmark id.
        items(
            rows,
            key = { it.bookmark.id },
            contentType = { "bookmark" },
        ) { row ->
            SavedBookmarkItem(row, playback, saved, jumpBack, schedule, edit)
        }
    }
}

/** One saved bookmark as a library row, with its menu for editing and removing. */
@Composable
internal fun BookmarkLibraryRow(
    row: BookmarkRow,
    onPlay: () -> Unit,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val bookmark = row.bookmark
    val time = timeLabel(bookmark.positionMs)
    // This same text is shown in the row and included in the spoken label.
    val note = noteOrDefault(bookmark)
    // Falls back to the item subtitle when the row has no show title, and may still be null.
    val showTitle = row.showTitle ?: row.item.subtitle
    val episodeTitle = row.item.title
    // Skips null parts, so an episode "Ep 5" with no show gives "Ep 5", and two nulls give an
    // empty string.
    val where = listOfNotNull(episodeTitle, showTitle).joinToString(" · ")
    // The whole row is one button, so it is spoken as a single label.
    val spoken = ocString(
        OcStr.saved_row_spoken,
        time,
        note,
        episodeTitle,
        row.showTitle ?: row.item.subtitle.orEmpty(),
    )
    // Remembered per row. Because the list items are keyed by bookmark id, an open menu stays with
    // its bookmark when rows reorder.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Box {
            // A tap plays through onPlay, and a long press only opens the menu. Editing and
            // removing are reached through the menu callbacks.
            Row(
                Modifier
                    .fillMaxWidth()
                    .ocClickable(
                        label = spoken,
                        longLabel = ocString(OcStr.saved_bookmark_more),
                        onLongClick = { menu = true }, role = Role.Button, onClick = onPlay,
                    )
                    .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = time,
                    style = MaterialTheme.typography.titleSmall,
                    color = colors.primary,
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The note is capped at three lines and the location line at two, with
                    // ellipsis, so long notes cannot stretch a row indefinitely.
                    Text(
                        text = note,
                        style = MaterialTheme.typography.bodyLarge,
                        color = colors.onBackground,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = where,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Drawn inside the same Box as the row. Its dismiss callback clears the menu flag, and
            // onEdit and onRemove are passed through unchanged.
            BookmarkMenu(menu, { menu = false }, onEdit, onRemove)
        }
        // Inset by the screen padding so the divider lines up with the row content rather than the
        // screen edges.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
            color = colors.outlineVariant,
        )
    }
}
