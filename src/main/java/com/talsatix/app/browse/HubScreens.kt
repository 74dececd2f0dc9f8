/*
 * Drives a podcast or audiobook hub from a BrowseController. The chosen tab and facet are saveable
 * state, and an effect keyed on them opens the matching hub page and closes the leg when either
 * changes. The controller's hub state then fills a LazyColumn: on a non-OK state, only a notice
 * and the tab links. Otherwise it shows a facet drill-down heading, a filterable facet count list,
 * shows and books as tiles or rows, a load-more footer and the tab links. The podcast hub also
 * keeps the top-shows feed open and shows carousels only on its first tab with no facet.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.library.LatestController
import com.talsatix.app.search.SearchButton
import com.talsatix.app.search.SearchNote
import com.talsatix.app.search.loadingMoreNote
import com.talsatix.app.search.SearchResultRow
import com.talsatix.app.search.searchMenu
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.PinnedHeader
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.shared.browse.BOOK_HUB_TABS
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.browse.PODCAST_HUB_TABS
import com.talsatix.shared.browse.hubTabHasFilter
import com.talsatix.shared.library.newestPerShow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.rowScreen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Display label for a hub tab. */
@Composable
private fun tabLabel(podcasts: Boolean, tab: String): String = ocString(
    when (tab) {
        "trending" -> OcStr.hub_tab_trending
        "featured" -> OcStr.hub_tab_featured
        "genres" -> OcStr.hub_tab_genres
        "languages" -> OcStr.hub_tab_languages
        "true-crime" -> OcStr.hub_tab_true_crime
        "podcasts" -> OcStr.hub_tab_podcasts
        "all" -> OcStr.hub_tab_books
        else -> if (podcasts) OcStr.hub_tab_podcasts else OcStr.hub_tab_ai_read
    },
)

/**
 * The podcast hub: rows for the active tab, with the landing carousels above
 * the first tab. [latest] feeds the newest-episodes carousel; when it is null
 * that carousel stays hidden.
 */
@Composable
fun PodcastHubScreen(
    controller: BrowseController,
    reachability: Reachability,
    push: (Screen) -> Unit,
    onSearch: () -> Unit = {},
    modifier: Modifier = Modifier,
    latest: LatestController? = null,
) = HubScreen(controller, true, reachability, push, onSearch, modifier, latest)

/** The audiobook hub: the same tab layout, without carousels. */
@Composable
fun AudiobookHubScreen(
    controller: BrowseController,
    reachability: Reachability,
    push: (Screen) -> Unit,
    onSearch: () -> Unit = {},
    modifier: Modifier = Modifier,
) = HubScreen(controller, false, reachability, push, onSearch, modifier, null)

/**
 * Shared body of both hubs; podcasts selects the leg, the tab list, the view segment, the count
 * noun and which controller open call runs.
 */
@Composable
private fun HubScreen(
    controller: BrowseController,
    podcasts: Boolean,
    reachability: Reachability,
    push: (Screen) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier,
    latest: LatestController?,
) {
    // The same leg is passed to close, retry and loadMoreHub, so every call targets this hub's
    // page.
    val leg = if (podcasts) BrowseLeg.PODCAST_HUB else BrowseLeg.BOOK_HUB
    val tabs = if (podcasts) PODCAST_HUB_TABS else BOOK_HUB_TABS
    // Saveable so the chosen tab and facet drill-down survive a return.
    var tab by rememberSaveable { mutableStateOf(tabs.first()) }
    // Null means no facet is chosen; a non-null value is a facet key taken from a tapped count
    // row.
    var filter by rememberSaveable { mutableStateOf<String?>(null) }
    // Open the hub page for the current tab/facet; leaving it closes the leg.
    DisposableEffect(controller, tab, filter) {
        // Keyed on tab and filter, so a change to either first runs the old onDispose, closing the
        // leg, and then reopens with the new values.
        if (podcasts) controller.openPodcastHub(tab, filter) else controller.openBookHub(tab, filter)
        onDispose { controller.close(leg) }
    }
    LaunchedEffect(reachability) { controller.onReachability(reachability) }
    // The carousels' extra feeds.
    if (podcasts) {
        // Keyed only on controller, so the top-shows feed stays open across tab and facet changes,
        // unlike the hub leg.
        DisposableEffect(controller) {
            controller.openTopShows()
            onDispose { controller.close(BrowseLeg.TOP_SHOWS) }
        }
        // Does nothing when latest is null; it runs again when a different controller is passed.
        LaunchedEffect(latest) { latest?.onShown() }
    }
    // The carousels sit above the first tab's rows only.
    val carousels = podcasts && tab == tabs.first() && filter == null
    // The audiobook hub passes null for latest, so it always gets Hidden.
    val shows: FromShows =
        if (!carousels || latest == null) FromShows.Hidden
        else {
            val l = latest.ui
            // Remembered on l.all and l.followed, so newestPerShow reruns only when those inputs
            // change, not on every recomposition.
            val newest = remember(l.all, l.followed) { newestPerShow(l.all, l.followed) }
            fromShowsState(l.loaded, l.read, l.outage, l.followed, newest)
        }
    // Back leaves a facet drill-down before leaving the hub.
    OcBackHandler(filter != null) { filter = null }

    val ui = if (podcasts) controller.podcastHub else controller.bookHub
    // Facet tabs show a searchable count list until a facet is chosen.
    val facets = hubTabHasFilter(leg, tab)
    val view = rememberViewMode(
        if (podcasts) ViewSegment.PODCASTS else ViewSegment.AUDIOBOOKS,
    )
    // False only on a facet tab before a facet is picked, for example the genres tab with filter
    // null; then grid is off and the header gets no view toggle.
    val showsList = !facets || filter != null
    val grid = showsList && view.mode == ListMode.GRID
    val columns = hubColumns()
    // Reset the scroll position when the view mode changes.
    val listState = rememberLazyListState()
    ResetOnViewChange(view.mode, listState)
    // The exact negation of showsList. It selects a top arrangement without spacing and gates the
    // analytics note below.
    val cardMode = facets && filter == null
    // Filter text and sort for the facet count list, kept per tab.
    var facetText by rememberSaveable(tab) { mutableStateOf("") }
    // Both are keyed on tab, so switching tabs starts them again from empty text and POPULAR.
    var sortName by rememberSaveable(tab) { mutableStateOf("POPULAR") }
    // valueOf throws on an unknown name; sortName is only ever written from it.name in SortChips,
    // so it holds a constant's name.
    val sort = GenreSort.valueOf(sortName)
    // The key joins tab and sort, for example "genres:POPULAR", so changing either one yields a
    // new key.
    ScrollTopOnChange("$tab:$sortName", listState)
    // Languages keep the server order and are labelled by language name.
    val languages = tab == "languages"
    val locale = LocalOcLocale.current
    // Recomputed only when rows, tab, sort, text or locale change. Other tabs go through
    // sortCounted by name and count; then filterByName matches the typed text against the shown
    // label, which is the language name for the languages tab.
    val facetRows = remember(ui.rows, tab, sort, facetText, locale) {
        val named = if (languages) ui.rows
        else sortCounted(ui.rows, sort, locale, { it.name }, { it.count })
        filterByName(named, facetText, locale) { if (languages) locale.languageName(it.key) else it.name }
    }
    // The noun sets both this column label and the count wording passed to countCard.
    val noun = if (podcasts) CountNoun.SHOWS else CountNoun.BOOKS
    val columnLabel = ocString(noun.column)
    // Records the facet page's sort, filter length and shown count.
    LaunchedEffect(tab, sortName, facetText.trim().length, facetRows.size, ui.state) {
        // Only notes a loaded, non-empty count list. The keys include the trimmed length, not the
        // text, so an edit that keeps the same length and row count does not rerun it.
        if (cardMode && ui.state == BrowseState.OK && ui.rows.isNotEmpty()) {
            // Produces lines such as "podcasts.genres sort=POPULAR filter=3 shown=12"; languages
            // always report NONE.
            controller.note("${if (podcasts) "podcasts" else "audiobooks"}.$tab sort=${if (languages) "NONE" else sortName} filter=${facetText.trim().length} shown=${facetRows.size}")
        }
    }
    // Links to the other tabs: plain tabs as chips, facet tabs as buttons.
    val others = tabs.filter { it != tab }
    val tiles = others.filter { !hubTabHasFilter(leg, it) }
    // The nav block has one heading, one chip item when tiles is non-empty, and one button per
    // list tab; that item count goes to rememberHubJump.
    val lists = others.filter { hubTabHasFilter(leg, it) }
    // Quick jump to the tab links at the bottom of the list.
    val (navHeader, jump) = rememberHubJump(listState, 1 + (if (tiles.isNotEmpty()) 1 else 0) + lists.size)
    Column(modifier.fillMaxSize()) {
        // The view toggle is passed only when showsList holds, so facet count lists get no grid or
        // list switch.
        PinnedHeader(
            listState.canScrollBackward,
            "hub.header",
        ) { HubSearchRow(
            ocString(if (podcasts) OcStr.hub_search_podcasts else OcStr.hub_search_audiobooks),
            onSearch, if (showsList) view else null, onJump = jump,
        ) }
        // weight(1f) gives the list all the height left below the pinned header.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            listState,
            PaddingValues(bottom = OcDimens.screenPadding, top = OcDimens.smallGap),
            verticalArrangement = if (cardMode) Arrangement.Top
                                  else Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            // Tab links, appended after the list (and alone when the page isn't loaded).
            val nav: LazyListScope.() -> Unit = {
                item("nav-head", contentType = "heading") {
                    SectionHeading(
                        ocString(OcStr.search_browse_title),
                        modifier = navHeader,
                    )
                }
                if (tiles.isNotEmpty()) item("nav-tiles", contentType = "chips") {
                    // Each chip carries the tab id as its slug and a count of 0. Tapping it sets
                    // the tab and clears the facet, which triggers the effect above to reopen the
                    // hub.
                    ChipGrid(tiles.map { GenreChip(tabLabel(podcasts, it), it, 0) }) {
                        tab = it.slug
                        filter = null
                    }
                }
                lists.forEach { t -> item("nav-$t", contentType = "button") {
                    // Clearing the filter here keeps the new tab from inheriting the old tab's
                    // facet key.
                    SearchButton(tabLabel(podcasts, t), { tab = t; filter = null })
                } }
            }
            // See-all moves to the trending tab with no facet, which reopens the hub leg for that
            // tab.
            if (carousels) podcastHubCarousels(shows, controller.topShows, push,
                onSeeAllTop = { tab = "trending"; filter = null },
                onShowOpened = { controller.hubCardOpened(false) })
            // Gets the column count only in grid mode and null in list mode; its retry reloads the
            // whole leg.
            browseNotice(ui.state, if (grid) columns else null) {
                controller.retry(leg)
            }
            // On any state other than OK, only the notice and the tab links render, so the user
            // can still switch tabs.
            if (ui.state != BrowseState.OK) {
                nav(); return@LazyColumn
            }
            val f = filter
            if (facets && f != null) {
                // Both drill-down items appear only for a facet tab with a chosen facet.
                item("head", contentType = "heading") {
                    // The server heading wins; otherwise the facet's language name.
                    SectionHeading(ui.heading ?: locale.languageName(f))
                }
                // Back to the facet list it drilled from.
                item("back", contentType = "note") {
                    // Labelled with the current tab; clearing the filter returns to the count
                    // list, just as back does.
                    SearchButton(tabLabel(podcasts, tab), { filter = null })
                }
            }
            // This block depends on ui.rows being non-empty, not on cardMode, so the count list
            // also shows under a drill-down whenever the page returns rows.
            if (ui.rows.isNotEmpty()) {
                item("facet-filter", contentType = "filter") {
                    FilterField(
                        ocString(if (languages) OcStr.count_filter_languages
                                 else OcStr.count_filter_genres),
                        facetText, { facetText = it },
                        Modifier.padding(bottom = OcDimens.smallGap),
                    )
                }
                // No sort for languages.
                if (!languages) item("facet-sort", contentType = "chips") {
                    SortChips(
                        sort, { sortName = it.name },
                        Modifier.padding(vertical = OcDimens.smallGap),
                    )
                }
                // Shown when the typed text removed every row.
                if (facetRows.isEmpty()) noMatches(facetText)
                else {
                    item("facet-head", contentType = "heading") {
                        CountHeading(
                            "", columnLabel,
                            Modifier.padding(vertical = OcDimens.smallGap),
                        )
                    }
                    // Row keys come from it.key under the "r" prefix. Tapping a row stores its key
                    // as the filter, which reopens the hub with that facet.
                    countCard("r", facetRows, { it.key }, noun,
                        { if (languages) locale.languageName(it.key) else it.name }, { it.count },
                        onClick = { filter = it.key },
                    )
                }
            }
            // The grid and list branches render the same shows and books; only the layout and the
            // handling of rows without a screen differ.
            if (grid) {
                tileRows(ui.shows, columns, { it.id }) { show ->
                    val row = SearchRow(
                        ResultKind.PODCAST, show.id, show.slug, show.title,
                        show.image, show.author, "",
                    )
                    // When rowScreen returns null, the tile still shows but its enabled flag is
                    // false and the click does nothing.
                    val screen = rowScreen(row)
                    GridTile(
                        show.title, show.image,
                        listOfNotNull(show.title, show.author).joinToString(", "),
                        false, screen != null,
                        {
                            if (screen != null) {
                                // Show cards report false here and book cards report true before
                                // the screen is pushed.
                                controller.hubCardOpened(false)
                                push(screen)
                            }
                        },
                        null, "",
                        menu = searchMenu(row),
                    )
                }
            } else {
                // The key joins index and id, for example "s3:" plus the id, so repeated ids still
                // give unique keys.
                items(ui.shows.size, key = { "s$it:${ui.shows[it].id}" }, contentType = { "show" }) { i ->
                    val show = ui.shows[i]
                    val row = SearchRow(
                        ResultKind.PODCAST, show.id, show.slug, show.title,
                        show.image, show.author, "",
                    )
                    // In list mode, a show with no screen is left out entirely.
                    rowScreen(row)?.let { s ->
                        SearchResultRow(row) {
                            controller.hubCardOpened(false)
                            push(s)
                        }
                    }
                }
            }
            if (grid) {
                // Books come after shows in the same list, in either layout.
                tileRows(ui.books, columns, { it.id }) { book ->
                    val row = SearchRow(
                        ResultKind.BOOK, book.id, book.slug, book.title,
                        book.cover, book.author, "",
                    )
                    val screen = rowScreen(row)
                    GridTile(
                        book.title, book.cover,
                        listOfNotNull(book.title, book.author).joinToString(", "),
                        false, screen != null,
                        {
                            if (screen != null) {
                                controller.hubCardOpened(true)
                                push(screen)
                            }
                        },
                        null, "",
                        menu = searchMenu(row),
                    )
                }
            } else {
                // The "b" prefix keeps book keys apart from show keys.
                items(ui.books.size, key = { "b$it:${ui.books[it].id}" }, contentType = { "book" }) { i ->
                    val book = ui.books[i]
                    val row = SearchRow(
                        ResultKind.BOOK, book.id, book.slug, book.title,
                        book.cover, book.author, "",
                    )
                    rowScreen(row)?.let { s ->
                        SearchResultRow(row) {
                            controller.hubCardOpened(true)
                            push(s)
                        }
                    }
                }
            }
            // The footer states are checked in order (loading, then failed, then more), so at most
            // one of them shows, and all use the key "more".
            if (ui.loadingMore) {
                item("more", contentType = "note") { loadingMoreNote() }
            } else if (ui.moreFailed) {
                // Page failure after rows loaded: shown inline under the rows.
                item("more", contentType = "note") {
                    Column {
                        SearchNote(ocString(OcStr.browse_unavailable))
                        // Retries only the next page through loadMoreHub, not retry(leg) as the
                        // page-level notice does.
                        SearchButton(ocString(OcStr.station_retry), { controller.loadMoreHub(leg) })
                    }
                }
            } else if (ui.hasMore) {
                item("more", contentType = "note") { SearchButton(ocString(OcStr.hub_load_more), { controller.loadMoreHub(leg) }) }
            }
            // On the OK path the tab links always close the list, after the footer.
            nav()
        }
    }
}
