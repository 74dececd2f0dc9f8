/*
 * Shows one country's stations through the controller's country leg, opening it on entering
 * composition, closing it on leaving and passing on reachability changes. The list shows a
 * heading, a state notice with retry, and station rows only once the leg is OK.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Country detail — header + station list. Reuses [BrowseController]'s Country leg.
 */
@Composable
fun CountryScreen(
    controller: BrowseController,
    id: String,
    name: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on controller and id, so a new country id closes the country leg before opening it
    // again for that id.
    DisposableEffect(controller, id) {
        controller.openCountry(id)
        onDispose { controller.close(BrowseLeg.COUNTRY) }
    }
    // Runs again whenever reachability changes, handing each new value to the controller.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.country

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        item(key = "head", contentType = "heading") {
            // The station total is shown only in the OK state; otherwise the heading gets the name
            // with a null count.
            val count = if (ui.state == BrowseState.OK) ocString(OcStr.browse_stations_count, ui.total) else null
            SectionHeading(name, count)
        }

        browseNotice(ui.state) { controller.retry(BrowseLeg.COUNTRY) }

        // Rows, their paging flags and the load-more callback are emitted only in the OK state.
        if (ui.state == BrowseState.OK) {
            stationRows(
                stations = ui.stations,
                controller = controller,
                hasMore = ui.hasMore,
                loadingMore = ui.loadingMore,
                moreFailed = ui.moreFailed,
                loadMore = controller::loadMoreCountry,
            )
        }
    }
}
