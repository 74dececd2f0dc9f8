/*
 * Builds the Radio tab landing screen and ties it to a BrowseController: it opens the hub on
 * entering composition, passes on reachability changes, and closes the radio leg on disposal. A
 * pinned search header sits above a lazy list whose sections appear only while the hub state is
 * OK. The list or grid view mode picks tiles or rows for trending stations, and the two constants
 * cap how many stations and genre chips are shown.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.PinnedHeader
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Only the first 12 genres become chips; a shorter genre list shows all of them.
 */
const val RADIO_CHIPS = 12
const val RADIO_TRENDING = 20

/**
 * Radio tab landing: a pinned search row, trending stations first, genre
 * chips, links to All genres and Countries. List/Grid flips the trending
 * section's layout.
 */
@Composable
fun RadioScreen(
    controller: BrowseController,
    reachability: Reachability,
    push: (Screen) -> Unit,
    onSearch: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on the controller, so a new controller closes the old RADIO leg and opens the hub
    // again.
    DisposableEffect(controller) {
        controller.openHub()
        onDispose { controller.close(BrowseLeg.RADIO) }
    }
    // Runs again on every new reachability value and hands it to the controller.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }
    val ui = controller.hub
    val view = rememberViewMode(ViewSegment.RADIO)
    val grid = view.mode == ListMode.GRID
    val columns = hubColumns()
    val listState = rememberLazyListState()
    ResetOnViewChange(view.mode, listState)
    // The returned modifier goes on the Genres heading, and the jump callback goes to the search
    // row's onJump.
    val (navHeader, jump) = rememberHubJump(listState, 4)
    Column(modifier.fillMaxSize()) {
        // The header is told whether the list has scrolled away from its top.
        PinnedHeader(listState.canScrollBackward, "hub.header") {
            HubSearchRow(ocString(OcStr.hub_search_stations), onSearch, view, onJump = jump)
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            listState,
            contentPadding = PaddingValues(top = OcDimens.smallGap, bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            // The notice gets the column count only in grid mode; its retry reloads the RADIO leg.
            browseNotice(ui.state, if (grid) columns else null) { controller.retry(BrowseLeg.RADIO) }
            if (ui.state == BrowseState.OK) {
                // Trending stations
                item(key = "trending-head", contentType = "heading") {
                    SectionHeading(ocString(OcStr.browse_trending), ocString(OcStr.browse_trending_sub))
                }
                val station = ui.trending.take(RADIO_TRENDING)
                if (grid) tileRows(station, columns, { it.id }) {
                    BrowseStationTile(it, controller.playable(it))
                } else items(station.size, key = { "t$it:${station[it].id}" }, contentType = { "station" }) {
                    BrowseStationRow(station[it], controller)
                }
                item("genres-head", contentType = "heading") { SectionHeading(ocString(OcStr.browse_genres), modifier = navHeader) }
                // Tapping a chip pushes a Genre screen for that chip's slug.
                item(key = "chips", contentType = "chips") { ChipGrid(ui.genres.take(RADIO_CHIPS), { push(Screen.Genre(it.slug)) }) }
                item(key = "all-genres", contentType = "button") { SearchButton(ocString(OcStr.search_tile_genres), { push(Screen.Genres) }) }
                item(key = "countries", contentType = "button") { SearchButton(ocString(OcStr.browse_countries), { push(Screen.Locations) }) }
            }
        }
    }
}
