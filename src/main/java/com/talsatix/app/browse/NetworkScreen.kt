/*
 * Renders a podcast network's detail page in Compose and sorts its shows on the device.
 * NetworkScreen opens the network through BrowseController for the current slug and reads the
 * state and page back from controller.network. It passes page.shows through sortNetworkShows,
 * using the saved sort choice and the current locale. The sorted shows are drawn as grid tiles or
 * as SearchResultRow rows, each turned into a SearchRow by row() so that navigation and overflow
 * menus use the search vocabulary. NetworkHeader sits above the sort chips and view toggle and
 * sums up the page's counts and website.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.search.SearchResultRow
import com.talsatix.app.search.searchMenu
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.PublishTitle
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.ViewToggle
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.browse.NetworkPage
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.rowScreen
import com.talsatix.app.home.SectionHeading
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.locale.OcLocale
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import java.util.Locale
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst

/**
 * Sorts a network's show list client-side. `POPULAR` keeps the given order; `LATEST` orders by
 * the newest episode date (dateless shows last); `AZ` sorts by the locale's collation.
 */
fun sortNetworkShows(
    shows: List<CatalogPodcast>,
    sort: NetworkSort,
    locale: OcLocale,
): List<CatalogPodcast> =
    when (sort) {
        // Returns the incoming list as is, so the order is whatever the page supplied.
        NetworkSort.POPULAR -> shows
        // nullsFirst puts null dates lowest, and the descending comparison turns that into last.
        // The non-null publishedAt strings are compared as text, so for example two dated shows
        // come out with the greater string first, and an undated third show ends the list.
        NetworkSort.LATEST -> shows.sortedWith(
            compareByDescending<CatalogPodcast, String?>(nullsFirst(naturalOrder())) { it.latestEpisode?.publishedAt },
        )
        // sortedWith is stable, so titles that the locale comparator ranks equal keep their
        // incoming relative order.
        NetworkSort.AZ -> shows.sortedWith { a, b -> locale.compare(a.title, b.title) }
    }

/**
 * Network detail: header, sort chips, view toggle and the network's shows as grid or list.
 */
@Composable
fun NetworkScreen(
    controller: BrowseController,
    slug: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // (Re)fetch on the slug; released again on leave / slug change.
    DisposableEffect(controller, slug) {
        // Runs on entry and again whenever controller or slug changes. On a change, the previous
        // onDispose runs first, so close(NETWORK) always comes before the next openNetwork.
        controller.openNetwork(slug)
        onDispose { controller.close(BrowseLeg.NETWORK) }
    }
    // Relaunches on every new reachability value, and the controller is told about each one.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    // The page stays null until the controller has data for this network, and the code below
    // branches on that.
    val ui = controller.network
    val page = ui.page
    PublishTitle(page?.name)
    val view = rememberViewMode(ViewSegment.PODCASTS)
    val grid = view.mode == ListMode.GRID
    val columns = hubColumns()
    val locale = LocalOcLocale.current
    // The sort is stored as its enum name so rememberSaveable can keep it across recreation.
    // Keying on slug resets it to POPULAR when a different network opens.
    var sortName by rememberSaveable(slug) { mutableStateOf(NetworkSort.POPULAR.name) }
    val sort = NetworkSort.valueOf(sortName)
    // Sorting re-runs only when page, sort or locale changes. A null page gives an empty list.
    val shows = remember(page, sort, locale) { page?.let { sortNetworkShows(it.shows, sort, locale) } ?: emptyList() }
    val listState = rememberLazyListState()
    ResetOnViewChange(view.mode, listState)
    // The key joins slug and sort name, so a change to either one produces a new value, for
    // example "abc:POPULAR" becoming "abc:AZ".
    ScrollTopOnChange("$slug:$sortName", listState)
    LazyColumn(modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = OcDimens.smallGap), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
        // The notice is emitted before the null-page check, so status and retry still show while
        // no page exists. It receives the column count only in grid mode.
        browseNotice(ui.state, if (grid) columns else null) { controller.retry(BrowseLeg.NETWORK) }
        // Without a page, nothing past the notice is added to the list.
        if (page == null) return@LazyColumn
        item(key = "head", contentType = "heading") { NetworkHeader(page) }
        item(key = "controls", contentType = "chips") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Chip ids are enum names, so onSelect can store the id directly into sortName.
                // Locale.ROOT keeps the test id fixed across device locales, for example LATEST
                // becomes "network.sort.latest".
                ChipRow(
                    listOf(
                        ChipSpec(NetworkSort.POPULAR.name, ocString(OcStr.count_sort_popular)),
                        ChipSpec(NetworkSort.LATEST.name, ocString(OcStr.network_sort_latest)),
                        ChipSpec(NetworkSort.AZ.name, ocString(OcStr.count_sort_az)),
                    ),
                    selected = sortName, idOf = { "network.sort.${it.lowercase(Locale.ROOT)}" }, onSelect = { sortName = it },
                    modifier = Modifier.weight(1f),
                )
                ViewToggle(view.mode, view::set, Modifier.padding(end = OcDimens.screenPadding))
            }
        }
        item(key = "all", contentType = "heading") { SectionHeading(ocString(OcStr.network_all_shows)) }
        if (grid) {
            // Grid items are keyed by the bare show id, while the list branch prefixes ids with
            // "s:".
            tileRows(shows, columns, keyOf = { it.id }) { show ->
                val screen = rowScreen(row(show))
                // The tile is marked clickable only when rowScreen resolves a screen, and a tap
                // pushes that screen.
                GridTile(
                    show.title, show.image, show.title, false, screen != null,
                    { screen?.let { s -> push(s) } },
                    null, "",
                    menu = searchMenu(row(show)),
                )
            }
        } else {
            // Stable keys and content types let the lazy list reuse composed rows.
            items(
                shows,
                key = { "s:${it.id}" },
                contentType = { "show" },
            ) { show ->
                SearchResultRow(row(show)) { rowScreen(row(show))?.let(push) }
            }
        }
        // The fetched list is capped; say so when it is.
        if (page.truncated) item(key = "truncated", contentType = "note") { Text(ocString(OcStr.network_truncated, shows.size.toString(), page.showCount.toString()), Modifier.padding(horizontal = OcDimens.screenPadding), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** A network show as a [SearchRow] (shared tile/overflow vocabulary). */
private fun row(show: CatalogPodcast) =
    SearchRow(ResultKind.PODCAST, show.id, show.slug, show.title, show.image, show.latestEpisode?.title, "")

/** Network header: eyebrow, name, counts and website. */
@Composable
private fun NetworkHeader(page: NetworkPage) {
    val colors = MaterialTheme.colorScheme
    val locale = LocalOcLocale.current
    // episodeCount may be null, and then the episode fact is left out entirely.
    val eps = page.episodeCount
    // listOfNotNull drops a missing episode count before joining. With only the show count
    // present, the line has no dangling " · " separator.
    val facts = listOfNotNull(
        countedText(CountNoun.SHOWS, page.showCount),
        if (eps != null) withFormattedCount(ocPlural(OcPlural.network_episodes_count, eps, eps), eps, formatCount(eps, locale)) else null,
    ).joinToString(" · ")
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .ocTestId("network.header"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        Text(ocString(OcStr.network_eyebrow), color = colors.primary, style = MaterialTheme.typography.labelMedium)
        // Long names wrap to at most three lines and then end with an ellipsis. The heading
        // semantics let accessibility services jump to the name.
        Text(
            page.name,
            color = colors.onBackground,
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.semantics { heading() },
        )
        Text(facts, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The website line is added only when websiteHost is non-null, and the host is inserted
        // into the localized string.
        page.websiteHost?.let {
            Text(
                ocString(OcStr.network_website, it),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
