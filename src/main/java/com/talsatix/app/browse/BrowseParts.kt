/*
 * Builds the browse screen's list pieces: a top notice, catalog station rows, a load-more tail, a
 * two-per-row chip grid and an empty-list note. The LazyListScope extensions add items to a
 * caller's lazy list, and the composables draw single rows and grids. Station taps go through the
 * LocalStationOpen callback. Each station row shows a Play circle only when
 * BrowseController.playable returns non-null. Retry and load-more actions come from the caller.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.PlayCircle
import com.talsatix.app.search.SearchButton
import com.talsatix.app.search.SearchNote
import com.talsatix.app.search.SearchRowItem
import com.talsatix.app.search.loadingMoreNote
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.stationMenu
import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Top-of-list notice: skeletons while loading, or a message with Retry. */
internal fun LazyListScope.browseNotice(
    state: BrowseState,
    tileColumns: Int? = null,
    retry: () -> Unit,
) {
    // In the OK state no notice item is added, so the list starts directly with its content.
    if (state == BrowseState.OK) return
    item(key = "notice", contentType = "notice") {
        if (state == BrowseState.LOADING) {
            // When a column count is given, the skeleton follows the tile grid. Otherwise a single
            // rounded surface block stands in for list content.
            if (tileColumns != null) TileSkeleton(tileColumns)
            else Box(
                Modifier
                    .fillMaxWidth()
                    .padding(OcDimens.screenPadding)
                    .height(OcDimens.skeletonHeight)
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    .background(MaterialTheme.colorScheme.surface),
            )
        } else {
            // Every state other than OK and LOADING reaches this branch. OFFLINE shows the offline
            // text, and any other state shows the unavailable text.
            Column {
                SearchNote(
                    ocString(
                        if (state == BrowseState.OFFLINE) OcStr.browse_offline
                        else OcStr.browse_unavailable,
                    ),
                )
                SearchButton(ocString(OcStr.station_retry), retry)
            }
        }
    }
}

/** A catalog station in the search-row layout. */
@Composable
fun BrowseStationRow(station: CatalogStation, controller: BrowseController) {
    val open = LocalStationOpen.current
    // City is preferred over country. For example, genre "Jazz", no city and country "FR" give
    // "Jazz · FR". With no genre and no place, the empty join becomes null, so the row has no meta
    // line.
    val meta = listOfNotNull(station.genre, station.city ?: station.country).joinToString(" · ").ifEmpty { null }
    // Wraps the station as a STATION-kind search row so that the shared SearchRowItem can render
    // it.
    val row = SearchRow(
        ResultKind.STATION,
        station.id,
        station.slug,
        station.name,
        station.logo,
        meta,
        "",
    )
    // Overflow menu next to the Play circle.
    val playable = controller.playable(station)
    // The menu is built from the same playable value that decides the Play circle, and it may be
    // null. The Play padding and ItemMenuButton both receive this value.
    val overflow = stationMenu(station, playable)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the row item fill whatever width the Play circle and menu button leave
        // over.
        Box(Modifier.weight(1f)) {
            SearchRowItem(row, menu = overflow) { open(station.slug, station) }
        }
        playable?.let {
            // The circle's click opens the station, exactly like tapping the row; it does not
            // start playback here.
            PlayCircle(
                title = station.name,
                onClick = { open(station.slug, station) },
                modifier = Modifier.padding(
                    end = if (overflow != null) 0.dp else OcDimens.screenPadding,
                ),
            )
        }
        ItemMenuButton(overflow)
    }
}

/**
 * Station rows followed by the load-more tail: a loading note, a message
 * with Retry after a failed page, or a Load more button.
 */
internal fun LazyListScope.stationRows(
    stations: List<CatalogStation>,
    controller: BrowseController,
    hasMore: Boolean,
    loadingMore: Boolean,
    moreFailed: Boolean,
    loadMore: () -> Unit,
) {
    items(
        count = stations.size,
        key = { "s$it:${stations[it].id}" },
        contentType = { "station" },
    ) { BrowseStationRow(stations[it], controller) }
    when {
        // The branches are checked in order: loadingMore wins over moreFailed, which wins over
        // hasMore. All three share the key "more", so there is at most one tail item. When none is
        // true, no tail is added.
        loadingMore -> item(key = "more", contentType = "note") { loadingMoreNote() }
        moreFailed -> item(key = "more", contentType = "note") {
            Column {
                SearchNote(ocString(OcStr.browse_unavailable))
                SearchButton(ocString(OcStr.station_retry), loadMore)
            }
        }
        hasMore -> item(key = "more", contentType = "note") {
            SearchButton(ocString(OcStr.browse_load_more), loadMore)
        }
    }
}

/** Category chips, two per row. */
@Composable
internal fun ChipGrid(chips: List<GenreChip>, onChip: (GenreChip) -> Unit) {
    Column(
        Modifier.padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // Chips are paired in order, so five chips give rows of 2, 2 and 1.
        chips.chunked(2).forEach { pair ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { chip ->
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = OcDimens.minTouch)
                            .clip(RoundedCornerShape(OcDimens.cardCorner))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .ocClickable(chip.name, Role.Button) { onChip(chip) }
                            .padding(
                                horizontal = OcDimens.gap,
                                vertical = OcDimens.smallGap,
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // Long names wrap to two lines and are then cut with an ellipsis, so a
                        // chip never grows past two lines of text.
                        Text(
                            chip.name,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // A lone chip keeps only its half of the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** The note of a list that came back empty. */
@Composable
internal fun emptyNote() = SearchNote(ocString(OcStr.nearby_empty))
