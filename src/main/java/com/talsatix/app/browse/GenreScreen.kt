/*
 * Renders a genre's detail page from the controller's genre state. Entering composition opens the
 * genre for the slug, and leaving it closes the GENRE leg. Reachability changes are forwarded to
 * the controller. The list shows a notice with a retry action, then, only in the OK state,
 * headings, paged station rows and chips linking to related genres.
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
import com.talsatix.app.ui.PublishTitle
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Genre detail screen. Opens the genre on entry and closes the genre leg when it leaves composition.
 */
@Composable
fun GenreScreen(
    controller: BrowseController,
    slug: String,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on controller and slug, so a new slug disposes the old effect first, closing the GENRE
    // leg before the next genre is opened.
    DisposableEffect(controller, slug) {
        controller.openGenre(slug)
        onDispose { controller.close(BrowseLeg.GENRE) }
    }
    // Restarts on each new reachability value and hands it to the controller.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }
    val ui = controller.genre

    PublishTitle(ui.name)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // The trailing lambda retries only the GENRE leg.
        browseNotice(
            state = ui.state,
        ) { controller.retry(BrowseLeg.GENRE) }

        // Content other than the notice appears only in the OK state.
        if (ui.state == BrowseState.OK) {
            item(key = "head", contentType = "heading") {
                SectionHeading(
                    title = ui.name,
                    subtitle = ocString(OcStr.browse_stations_count, ui.total),
                )
            }
            item(key = "all", contentType = "heading") {
                SectionHeading(title = ocString(OcStr.browse_all_stations))
            }
            // The paging flags and loadMoreGenre let the station rows request and show further
            // pages.
            stationRows(
                stations = ui.stations,
                controller = controller,
                hasMore = ui.hasMore,
                loadingMore = ui.loadingMore,
                moreFailed = ui.moreFailed,
                loadMore = controller::loadMoreGenre,
            )

            // An empty related list drops this section, including its heading.
            if (ui.related.isNotEmpty()) {
                item(key = "other-head", contentType = "heading") {
                    SectionHeading(title = ocString(OcStr.browse_other_genres))
                }
                item(key = "other", contentType = "chips") {
                    // Each chip pushes a new Genre screen for that chip's slug.
                    ChipGrid(ui.related) { push(Screen.Genre(it.slug)) }
                }
            }
        }
    }
}
