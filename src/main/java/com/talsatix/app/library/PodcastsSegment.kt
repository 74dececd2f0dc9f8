/*
 * Renders the podcast part of the library in Compose. It shows an empty state when there are no
 * followed shows and no private feeds, and otherwise a Latest/Shows tab strip. The Latest tab
 * lists recent episodes; their play, open, queue, mark and download callbacks find each catalog
 * episode's latest row through an updated-state map keyed by episode id, and they do nothing when
 * no row matches. The Shows tab orders followed shows with unplayed counts and pin flags, draws
 * them as list rows or grid tiles, and adds private feed rows after them. Saveable flags hold the
 * open add sheet, the selected tab and the mark-all dialog.
 */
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
import com.talsatix.app.ui.TextTabs
import com.talsatix.app.ui.ViewModeState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.rememberUpdatedState
import com.talsatix.app.show.ShowActions
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.show.EpisodeState
import androidx.compose.foundation.lazy.items
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.library.orderShows
import com.talsatix.shared.library.unplayedByShow
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.ocDaysBetween
import com.talsatix.ui.platform.ocIsoUtc
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.store.RecordKind
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.library.badgeText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.ViewToggle
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.sources.isPersonalId
import com.talsatix.shared.sources.isSourceLocalId
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import kotlin.Triple
import com.talsatix.app.show.EpisodeLead
import com.talsatix.app.show.EpisodeRow

/**
 * Minimum width and height of the unplayed badge; half of it is the corner radius, so a one-digit
 * badge is round and a wider count becomes a pill.
 */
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
    // Keyed on the account, so onShown runs on first composition and again each time the account
    // kind changes.
    LaunchedEffect(view.account) { latest.onShown() }
    // Personal (private) feeds are only shown for an account.
    val personal = latest.personal.takeIf { view.account == AccountKind.ACCOUNT }
    // Without an account, or without personal rows, this is empty, and the segment then depends
    // only on view.podcasts.
    val privates = personal?.ui?.rows ?: emptyList()
    // Reload the private feeds whenever the account changes.
    LaunchedEffect(view.account) { personal?.reload() }

    // Saveable, so an open add-podcast sheet stays open across configuration changes.
    var adding by rememberSaveable { mutableStateOf(false) }
    // The player's current episode; a change refreshes the episode states.
    val port = LocalPlayback.current
    // Null when no playback port is provided, which still counts as a key change for the effect
    // below.
    val playingId = port?.playingId
    LaunchedEffect(playingId) { latest.refreshStates() }

    // Both lists must be empty for the empty state; one followed show or one private feed is
    // enough to show the tabs.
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
            // The add button only appears when private feeds are available, that is, for an
            // account.
            if (personal != null) {
                TextButton(
                    onClick = { adding = true },
                    modifier = Modifier
                        .sizeIn(minHeight = OcDimens.minTouch)
                        .ocTestId("library.podcasts.add"),
                ) { Text(ocString(OcStr.personal_add_row)) }
            }
        }
        // The sheet is drawn here as well because this branch returns before the sheet further
        // down.
        if (adding && personal != null) {
            AddPodcastSheet(personal, { adding = false })
        }
        return
    }

    // Which tab the library shows; saved by name so it survives navigation.
    var tabName by rememberSaveable { mutableStateOf(PodcastTab.LATEST.name) }
    // valueOf throws if the saved name matches no PodcastTab entry, so saved names must come from
    // PodcastTab names.
    val tab = PodcastTab.valueOf(tabName)
    // Minute-quantized, so the rows are rebuilt at most once a minute besides changes to ui.
    val nowMs = ocNowMs()
    val nowMinute = nowMs / 60_000
    // Example: 119_999 ms and 120_000 ms give minutes 1 and 2, so the second call rebuilds the
    // rows even if ui is unchanged.
    val rows = remember(ui, nowMinute) { latest.rows() }
    var confirm by rememberSaveable { mutableStateOf(false) }
    val viewMode = rememberViewMode(ViewSegment.SHOWS)
    // Logs the view once the latest episodes have loaded.
    LaunchedEffect(ui.loaded, rows.size, shows.size, tab) {
        // Nothing is logged before loading finishes; after that, each change in row count, show
        // count or tab logs again.
        if (ui.loaded) latest.logView(rows.size, shows.size, tab.log)
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Both tab labels include their counts, so they update as rows load or shows change.
        TabRow(
            tab,
            ocString(OcStr.library_latest_tab, rows.size),
            ocString(OcStr.library_shows_tab, shows.size),
            viewMode,
            { tabName = it.name },
        )
        // The outage note sits above the panels and does not hide the rows that are already
        // loaded.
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

        // The else branch is the Shows tab; it uses the grid or the list according to the Shows
        // view mode.
        when (tab) {
            PodcastTab.LATEST -> LatestList(
                rows, ui.read, ui.states,
                latest, listState, push,
                { confirm = true },
            )
            else -> {
                val removePrivate: (PersonalRow) -> Unit = { row -> personal!!.remove(row) }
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

    // The confirm button marks the rows list from this composition, then closes the dialog.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        confirmButton = { Button(onClick = { latest.markPlayed(rows) ; confirm = false }) {
            Text(ocString(OcStr.latest_mark_all_confirm))
        } },
        dismissButton = { TextButton(onClick = { confirm = false }) {
            Text(ocString(OcStr.actions_cancel))
        } },
        title = { Text(ocString(OcStr.latest_mark_all_title)) },
        text = { Text(ocString(OcStr.latest_mark_all_message, rows.size)) },
    )
}

@Composable
private fun TabRow(
    tab: PodcastTab,
    latestLabel: String,
    showsLabel: String,
    view: ViewModeState,
    onPick: (PodcastTab) -> Unit,
) {
    // The cover/list toggle hangs off the end of the tab strip, and only shows on the Shows panel.
    val trailing: (@Composable () -> Unit)? = if (tab == PodcastTab.SHOWS) {
        { ViewToggle(view.mode, view::set) }
    } else null
    // The selected index is the enum ordinal, and a tap maps the index back through entries, so
    // the label order must match PodcastTab's declaration order: Latest first, Shows second.
    TextTabs(
        labels = listOf(latestLabel, showsLabel),
        selected = tab.ordinal,
        group = ocString(OcStr.library_podcast_views),
        trailing = trailing,
        testIds = listOf("library.podcasts.tab.latest", "library.podcasts.tab.shows"),
    ) { onPick(PodcastTab.entries[it]) }
}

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
    // With no rows, the list and its mark-all row are skipped entirely.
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
        return
    }

    val detailSlots = LocalDetailSlots.current
    val player = LocalPlayback.current
    // Updated state lets the remembered callbacks below read the current rows without rebuilding
    // ShowActions on every list change. If two rows share an episode id, the later row wins.
    val rowsById = rememberUpdatedState(rows.associateBy { it.episode.id })
    // Rows are not a key here, so list changes reach the callbacks only through rowsById. When an
    // id is not in the current rows, the play, queue and download callbacks do nothing.
    val actions = remember(latest, detailSlots, player, push) {
        // Only the play, open, queue, item, mark and download slots do work here; the hero,
        // paging, sort, retry and web slots are left empty.
        ShowActions(
            playHero = {},
            playEpisode = { ep -> playNowIfFound(rowsById, player, ep) },
            openEpisode = { ep -> pushEpisodeIfCatalog(rowsById, push, ep) },
            queueEpisode = { ep, where -> enqueueLatest(rowsById, player, detailSlots, ep, where) },
            canOpen = ::hasCatalogSlug,
            openWeb = ::ignoreStringOne,
            openSite = ::ignoreStringTwo,
            loadMore = {},
            setSort = ::ignoreSort,
            retry = {},
            itemId = { ep -> latestPlayableId(rowsById, ep) },
            item = { ep -> playableFor(rowsById, ep) },
            markPlayed = { ep, played -> markLatestPlayed(rowsById, latest, ep, played) },
            toggleDownload = { ep -> toggleLatestDownload(detailSlots, rowsById, ep) },
        )
    }

    val contentPadding = PaddingValues(bottom = OcDimens.smallGap)
    LazyColumn(
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
    ) {
        // The mark-all row comes first, then one item per latest episode.
        latestListContent(rows, markAll, push, states, actions)
    }
}

/** Display label for an episode's publish time: Today / Yesterday /
 *  weekday name (within a week) / short date. Re-runs when the locale changes. */
@Composable
fun dateLabel(publishedMs: Long): String {
    // Example: an episode published three days ago gives days = 3, which falls in 2..6, so its
    // weekday name is shown; eight days gives a short date.
    val days = ocDaysBetween(publishedMs, ocNowMs())
    return when {
        days == 0L -> ocString(OcStr.latest_today)
        days == 1L -> ocString(OcStr.latest_yesterday)
        days in 2..6L -> LocalOcLocale.current.weekday(publishedMs)
        else -> LocalOcLocale.current.shortDate(ocIsoUtc(publishedMs), ocNowMs()) ?: ""
    }
}

/** Order the followed shows via [orderShows] with each tile's unplayed badge + pinned flag.
 *  Memoized so it is computed once per episode/catalog change, not per recomposition. */
@Composable
private fun rememberShowTiles(
    view: LibraryView,
    latest: LatestController,
): List<Triple<FollowedShow, Int, Boolean>> {
    val ui = latest.ui
    // Time stays in the keys (per minute) so the unplayed counts advance as time progresses.
    val now = ocNowMs()
    return remember(view.podcasts, ui, now / 60_000) {
        // The title falls back to the slug, then to "", so it is never null. Private feeds are
        // drawn as their own rows, so their library rows make no tile.
        val shows = view.podcasts.filterNot { isPersonalId(it.id) }.map { FollowedShow(it.id, it.slug, it.title ?: it.slug ?: "", it.artwork) }
        // The newest publish time of each show, used by orderShows. Example: episodes of show A at
        // 100 and 300 leave A mapped to 300.
        val newestPublished = HashMap<String, Long>()
        for (e in ui.all) {
            // Long.MIN_VALUE as the missing value means the first episode of a show is always
            // recorded.
            if ((newestPublished[e.showId] ?: Long.MIN_VALUE) < e.publishedMs) {
                newestPublished[e.showId] = e.publishedMs
            }
        }
        val counts = unplayedByShow(ui.all, ui.followed, now, ui.played)
        // A show with no unplayed entry gets a count of 0, and the pin flag comes from ui.pins so
        // it matches the order used.
        orderShows(shows, ui.pins, newestPublished).map { show ->
            Triple(show, counts[show.id] ?: 0, ui.pins.contains(show.id))
        }
    }
}

@Composable
private fun ShowsList(
    view: LibraryView,
    latest: LatestController,
    push: (Screen) -> Unit,
    unfollow: (LibraryRow) -> Unit,
    privateRows: List<PersonalRow>,
    removePrivate: (PersonalRow) -> Unit,
) {
    val tiles = rememberShowTiles(view, latest)
    // Followed-show rows come first and private feed rows after them, both in one lazy column.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.smallGap),
    ) {
        showsListContent(tiles, privateRows, push, latest, removePrivate)
    }
}

@Composable
private fun PrivateRow(row: PersonalRow, push: (Screen) -> Unit, remove: (PersonalRow) -> Unit) {
  val label = ocString(OcStr.personal_remove)
  // Opening a private row pushes a show id built from "pf-" and the feed id; for example feed id
  // 42 opens "pf-42". Its menu offers only the remove action on top of the item menu.
  OcRow(
    title = row.title, meta = ocString(OcStr.personal_private_label), artwork = row.artwork,
    modifier = Modifier.ocTestId("library.podcasts.private"),
    menu = itemMenuRequest(
      kind = ItemKind.SHOW, playable = null, title = row.title, artwork = row.artwork,
      subtitle = ocString(OcStr.personal_private_label),
      extraRows = listOf(ItemExtraRow(ItemActionId.REMOVE, label) { remove(row) })),
    onClick = { push(Screen.Show("pf-${row.feedId}")) },
    trailing = { Icon(Icons.Filled.Lock, contentDescription = null) },
  )
}

/**
 * Horizontal gap between grid tiles when the grid is not wide; the vertical gap then uses
 * OcDimens.gap.
 */
private val TILE_GAP = 0.dp

/** The "…" menu for a grid show tile: pin/unpin on top of the standard entity options. */

@Composable
private fun showTileMenu(show: FollowedShow, pinned: Boolean, pinLabel: String, onPin: () -> Unit) =
  entityMenu(
    RecordKind.SHOW, show.id, show.slug, show.title, show.artwork,
    extraRows = listOf(ItemExtraRow(if (pinned) ItemActionId.UNPIN else ItemActionId.PIN, pinLabel, onClick = onPin)),
  )

@Composable
private fun ShowsGrid(
  view: LibraryView, latest: LatestController, state: LazyGridState, push: (Screen) -> Unit,
  unfollow: (com.talsatix.shared.library.LibraryRow) -> Unit,
  privateRows: List<PersonalRow>, removePrivate: (PersonalRow) -> Unit,
) {
  // The font scale is passed to each tile, which lets titles wrap without a line limit when text
  // is enlarged.
  val scale = LocalDensity.current.fontScale
  // A fixed column count read when the grid composes; the tiles share the width equally.
  val cols = com.talsatix.app.ui.gridColumnsNow()
  val tiles = rememberShowTiles(view, latest)
  LazyVerticalGrid(
    columns = GridCells.Fixed(cols), state = state,
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(OcDimens.screenPadding, OcDimens.gap, OcDimens.screenPadding, OcDimens.screenPadding),
    horizontalArrangement = Arrangement.spacedBy(if (com.talsatix.app.ui.LocalWideGrid.current) com.talsatix.app.ui.WIDE_GAP else TILE_GAP),
    verticalArrangement = Arrangement.spacedBy(if (com.talsatix.app.ui.LocalWideGrid.current) com.talsatix.app.ui.WIDE_GAP else OcDimens.gap),
  ) {
    showsGridContent(tiles, privateRows, scale, push, latest, removePrivate)
  }
}

// The tile that presents one followed show, with its artwork, unplayed badge, title and pin menu.
@Composable
internal fun ShowTile(
  show: FollowedShow,
  unplayed: Int,
  pinned: Boolean,
  scale: Float,
  onOpen: () -> Unit,
  onPin: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  // badgeText can return null; then no badge is drawn.
  val badge = badgeText(unplayed)
  val number = unplayed.toString()
  // Example: a pinned show with 3 unplayed episodes uses the pinned-unplayed string with "3"; a
  // show that is neither pinned nor unplayed is announced by its title alone.
  val spoken = when {
    pinned && unplayed > 0 -> ocString(OcStr.latest_tile_pinned_unplayed, show.title, number)
    pinned -> ocString(OcStr.latest_tile_pinned, show.title)
    unplayed > 0 -> ocString(OcStr.latest_tile_unplayed, show.title, number)
    else -> show.title
  }
  val menu = showTileMenu(
    show = show,
    pinned = pinned,
    pinLabel = ocString(if (pinned) OcStr.latest_unpin else OcStr.latest_pin),
    onPin = onPin,
  )
  Box {
    Column(
      // The whole tile is one button target, described by the spoken summary.
      modifier = Modifier.fillMaxWidth().itemMenu(menu, spoken, Role.Button, remember(onOpen) { { onOpen() } }),
      verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
      Box(
        Modifier
          .fillMaxWidth()
          .aspectRatio(1f)
          .clip(RoundedCornerShape(OcDimens.cardCorner))
          .background(colors.surfaceVariant),
      ) {
        // The artwork has no content description; the tile's spoken summary already names the
        // show.
        Artwork(show.artwork, null, Modifier.fillMaxSize())
        if (badge != null) {
          // The unplayed count sits on the artwork's top-end corner.
          Box(
            Modifier
              .align(Alignment.TopEnd)
              .padding(6.dp)
              .sizeIn(minWidth = BADGE_HEIGHT, minHeight = BADGE_HEIGHT)
              .clip(RoundedCornerShape(BADGE_HEIGHT / 2))
              .background(colors.tertiary)
              .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = badge,
              style = MaterialTheme.typography.labelMedium,
              fontWeight = FontWeight.Bold,
              color = colors.onTertiary,
              maxLines = 1,
            )
          }
        }
      }
      Text(
        text = show.title,
        style = MaterialTheme.typography.labelLarge,
        color = colors.onBackground,
        overflow = TextOverflow.Ellipsis,
        // Two lines normally; unbounded when scaled up, so a long title wraps instead of truncating.
        maxLines = if (scale > 1f) Int.MAX_VALUE else 2,
      )
    }
  }
}

// State accessors for the segment's "adding" flag, selected tab name and confirm dialog.

private fun readAdding(it: MutableState<Boolean>): Boolean =
    it.value

/**
 * Writes through to the saveable state, so the next recomposition sees the new value.
 */
private fun writeAdding(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

private fun readTabName(it: MutableState<String>): String =
    it.value

private fun writeTabName(it: MutableState<String>, value: String) {
    it.value = value
}

// The selected tab is kept by enum name.
private fun selectTab(tabName: MutableState<String>, t: PodcastTab) {
    // Stores the enum name, which is how the segment's tab selection is saved.
    writeTabName(tabName, t.name)
}

/**
 * Does nothing when there is no personal feeds controller, that is, without an account.
 */
private fun removePersonal(personal: PersonalFeedsController?, it: PersonalRow) {
    when {
        personal != null -> personal.remove(it)
        true -> Unit
    }
}

private fun readConfirm(it: MutableState<Boolean>): Boolean =
    it.value

private fun writeConfirm(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

@Composable
private fun ConfirmMarkAllButton(
    confirm: MutableState<Boolean>,
    latest: LatestController,
    rows: List<LatestEpisode>,
) {
    // Closes the dialog first and then marks the given rows as played.
    TextButton(onClick = {
        confirm.value = false
        latest.markPlayed(rows)
    }) { Text(ocString(OcStr.latest_mark_all_confirm)) }
}

@Composable
private fun ConfirmDismissButton(confirm: MutableState<Boolean>) {
    TextButton(onClick = { confirm.value = false }) { Text(ocString(OcStr.actions_cancel)) }
}

@Composable
private fun MarkAllMessage(rows: List<LatestEpisode>) {
    // The message takes the row count as a string.
    Text(ocString(OcStr.latest_mark_all_message, rows.size.toString()))
}

@Composable
private fun TabRowViewToggle(trunkView: ViewModeState) {
    // Passes the current mode and the setter bound to this view-mode state.
    ViewToggle(trunkView.mode, trunkView::set)
}

private fun pickTab(setTab: (PodcastTab) -> Unit, i: Int) {
    // The index must fall within PodcastTab.entries, or the lookup throws.
    setTab(PodcastTab.entries[i])
}

// Builds a playable for a catalog episode only when it belongs to a known latest row.
private fun findLatestPlayable(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): PlayableItem? {
    // The catalog episode passed in is used together with the matching row's podcast; ids not in
    // the current rows give null.
    val latest = latestById.value[episode.id] ?: return null
    return episodePlayable(latest.podcast, episode, ocNowMs())
}

private fun playNowIfFound(
    latestById: State<Map<String, LatestEpisode>>,
    playback: PlaybackPort?,
    episode: CatalogEpisode,
) {
    // Nothing plays when the episode has no latest row or no playback port exists.
    val playable = findLatestPlayable(latestById, episode) ?: return
    when {
        playback != null -> playback.playNow(playable)
        true -> Unit
    }
}

private fun pushEpisodeIfCatalog(
    latestById: State<Map<String, LatestEpisode>>,
    push: (Screen) -> Unit,
    episode: CatalogEpisode,
) {
    // The screen uses the row's show slug with the episode slug; episodes with non-catalog slugs
    // are not opened.
    val latest = latestById.value[episode.id] ?: return
    if (isCatalogSlug(episode.slug)) push(Screen.Episode(latest.showSlug, episode.slug))
}

// Source-local episodes are never enqueued from the latest list.
private fun enqueueLatest(
    latestById: State<Map<String, LatestEpisode>>,
    playback: PlaybackPort?,
    slots: DetailSlots,
    episode: CatalogEpisode,
    where: QueueWhere,
) {
    when {
        isSourceLocalId(episode.id) -> Unit
        else -> {
            // A missing row ends the call before any queue request is sent.
            val playable = findLatestPlayable(latestById, episode) ?: return
            when {
                // The queue outcome is reported to the detail slots with the same position that
                // was requested.
                playback != null -> playback.enqueue(playable, where) { outcome ->
                    slots.enqueued(outcome, where)
                }
                else -> Unit
            }
        }
    }
}

/**
 * Decides whether an episode can be opened, using the same slug test as pushEpisodeIfCatalog.
 */
private fun hasCatalogSlug(episode: CatalogEpisode): Boolean =
    isCatalogSlug(episode.slug)

// No-op callbacks for slots the latest list doesn't use.
private fun ignoreStringOne(it: String) {
}

private fun ignoreStringTwo(it: String) {
}

private fun ignoreSort(it: ShowSort) {
}

/**
 * Source-local episodes get no id even when a matching row exists; other episodes get the id of
 * the playable built for them.
 */
private fun latestPlayableId(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): String? =
    if (isSourceLocalId(episode.id)) null
    else findLatestPlayable(latestById, episode)?.id

/**
 * Gives the same playable that play, queue and download use for this episode.
 */
private fun playableFor(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): PlayableItem? =
    findLatestPlayable(latestById, episode)

private fun markLatestPlayed(
    latestById: State<Map<String, LatestEpisode>>,
    latest: LatestController,
    episode: CatalogEpisode,
    played: Boolean,
) {
    // Looks up the row for the episode and passes it to markPlayed as a one-element list; unknown
    // ids return early.
    val row = latestById.value[episode.id] ?: return
    latest.markPlayed(listOf(row))
}

private fun toggleLatestDownload(
    slots: DetailSlots,
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
) {
    // Does nothing without a downloads slot or a matching row; otherwise the playable built from
    // the row is toggled.
    val downloads = slots.downloads ?: return
    val playable = findLatestPlayable(latestById, episode) ?: return
    downloads.toggle(playable)
}

private fun LazyListScope.latestListContent(rows: List<LatestEpisode>, markAll: () -> Unit, push: (Screen) -> Unit, states: Map<String, EpisodeState>, actions: ShowActions) {
    // "Mark all" action row at the top of the latest list.
    item(key = "latest:markAll") {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = OcDimens.smallGap),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = markAll,
                modifier = Modifier.sizeIn(minHeight = OcDimens.minTouch),
            ) { Text(ocString(OcStr.latest_mark_all)) }
        }
    }
    // Keys are episode ids, so each id may appear only once in rows, because lazy list keys must
    // be unique.
    items(rows.size, key = { rows[it].episode.id }, contentType = { "latest" }) { latestItem(rows[it], push, states, actions) }
}

private fun LazyListScope.showsListContent(tiles: List<Triple<FollowedShow, Int, Boolean>>, privateRows: List<PersonalRow>, push: (Screen) -> Unit, latest: LatestController, removePrivate: (PersonalRow) -> Unit) {
    // The SHOW: and PRIVATE: prefixes keep show and private-feed keys apart within the same lazy
    // column.
    items(tiles.size, key = { "SHOW:${tiles[it].first.id}" }, contentType = { "showRow" }) { showListItem(tiles[it], push, latest) }
    items(privateRows.size, key = { "PRIVATE:${privateRows[it].showId}" }, contentType = { "privateRow" }) { PrivateRow(privateRows[it], push, removePrivate) }
}

private fun LazyGridScope.showsGridContent(tiles: List<Triple<FollowedShow, Int, Boolean>>, privateRows: List<PersonalRow>, scale: Float, push: (Screen) -> Unit, latest: LatestController, removePrivate: (PersonalRow) -> Unit) {
    // Show tiles are keyed by bare show id; private rows keep their PRIVATE: prefix, so the two
    // sets do not collide.
    items(tiles.size, key = { tiles[it].first.id }, contentType = { "tile" }) { showGridItem(tiles[it], scale, push, latest) }
    // Private rows take the full width of the grid.
    items(
        privateRows.size,
        key = { "PRIVATE:${privateRows[it].showId}" },
        span = { GridItemSpan(maxLineSpan) },
        contentType = { "privateRow" },
    ) { PrivateRow(privateRows[it], push, removePrivate) }
}

/** One latest episode: the episode row led by its show's artwork, title and the day it came out. */
@Composable
private fun latestItem(row: LatestEpisode, push: (Screen) -> Unit, states: Map<String, EpisodeState>, actions: ShowActions) {
    // The lead text joins the show title and the date label, for example "Show · Yesterday".
    // Tapping it opens the show only when its slug is a catalog slug.
    val lead = EpisodeLead(row.showImage, row.showTitle + " · " + dateLabel(row.publishedMs)) {
        if (isCatalogSlug(row.showSlug)) push(Screen.Show(row.showSlug))
    }
    // Episodes with no entry in states are drawn as unplayed.
    EpisodeRow(row.episode, states[row.episode.id] ?: EpisodeState.Unplayed, false, actions, lead)
}

/** One followed show as a list row: artwork, title, unplayed count, and the pin menu. */
@Composable
private fun showListItem(tile: Triple<FollowedShow, Int, Boolean>, push: (Screen) -> Unit, latest: LatestController) {
    val (show, unplayed, pinned) = tile
    OcRow(
        title = show.title,
        meta = badgeText(unplayed),
        artwork = show.artwork,
        onClick = { push(Screen.Show(show.slug ?: show.id)) },
        menu = showTileMenu(show, pinned, ocString(if (pinned) OcStr.latest_unpin else OcStr.latest_pin)) {
            // Flips the pin state; the new order appears once ui changes and rememberShowTiles
            // recomputes.
            latest.setPinned(show.id, !pinned)
        },
    )
}

/** One followed show as a grid tile. */
@Composable
private fun showGridItem(tile: Triple<FollowedShow, Int, Boolean>, scale: Float, push: (Screen) -> Unit, latest: LatestController) {
    val (show, unplayed, pinned) = tile
    // Uses the same open and pin behavior as the list row, so both views act the same way.
    ShowTile(show, unplayed, pinned, scale, onOpen = { push(Screen.Show(show.slug ?: show.id)) }, onPin = { latest.setPinned(show.id, !pinned) })
}
