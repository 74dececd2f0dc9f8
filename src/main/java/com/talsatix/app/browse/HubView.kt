package com.talsatix.app.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.station.LocalStationOpen
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.gridColumns
import com.talsatix.app.ui.gridGapNow
import com.talsatix.app.ui.stationMenu
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.platform.LocalScreenWidthDp

@Composable
internal fun hubColumns(): Int {
    val fontScale = LocalDensity.current.fontScale
    return gridColumns(fontScale, LocalScreenWidthDp.current)
}

/**
 * Snap the list to its first item when the view mode changes.
 * Skips the initial composition, which must not scroll.
 */
@Composable
internal fun ResetOnViewChange(mode: ListMode, state: LazyListState) {
    // Starts equal to the first mode, so the first run of the effect finds no change and does not
    // scroll.
    var seen by remember { mutableStateOf(mode) }
    // Keyed on mode so the effect restarts on every change; a newer change cancels a scroll still
    // pending from the one before.
    LaunchedEffect(mode) {
        if (mode != seen) {
            seen = mode
            state.scrollToItem(0)
        }
    }
}

/**
 * Rows of equal-width cells, placed directly in the enclosing lazy list
 * scope. Equal-weight cells with spacers filling the last partial row keep
 * every tile the same width.
 */
internal fun <T> LazyListScope.tileRows(
    items: List<T>,
    columns: Int,
    keyOf: (T) -> String,
    tile: @Composable (T) -> Unit,
) {
    // chunked throws if columns is not positive; an empty list yields zero rows and emits nothing.
    val chunks = items.chunked(columns)
    this.items(
        count = chunks.size,
        // Positional prefix so a key can never collide with another section
        // sharing this list's scope.
        key = { "g$it:${keyOf(chunks[it].first())}" },
        contentType = { "tiles" },
    ) { i ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(gridGapNow()),
        ) {
            chunks[i].forEach { item ->
                Box(modifier = Modifier.weight(1f)) { tile(item) }
            }
            // Pads the last partial row so its tiles keep the full-row width: 7 items in 3 columns
            // give rows of 3, 3 and 1, and the last row gets 2 spacers, so its tile stays one
            // third wide.
            repeat(columns - chunks[i].size) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun TileSkeleton(columns: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gridGap),
    ) {
        repeat(columns) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    // Flat surface fill for a placeholder.
                    .background(MaterialTheme.colorScheme.surface),
            )
        }
    }
}

/**
 * A station shown as a grid tile, with a play button when a playable item
 * is available.
 */
@Composable
internal fun BrowseStationTile(station: CatalogStation, item: PlayableItem?) {
    // Read during composition because CompositionLocal values can't be read inside the click
    // lambdas below.
    val open = LocalStationOpen.current
    // Subtitle is genre · city, falling back to the country.
    val city = station.city ?: station.country
    val meta = listOfNotNull(station.genre, city).joinToString(" · ")
    // Accessibility label: name and subtitle, skipping empty parts.
    val accessLabel = listOf(station.name, meta).filter { it.isNotEmpty() }.joinToString(", ")
    val request = stationMenu(station, item)
    // Stays null when there is no item; otherwise the lambda captures the item for its id.
    val playButton: @Composable (() -> Unit)? = item?.let {
        {
            CardPlayButton(
                title = station.name,
                onClick = { open(station.slug, station) },
                modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                markSlug = station.slug,
                itemId = it.id,
            )
        }
    }
    GridTile(
        station.name,
        station.logo,
        accessLabel,
        fit = true,
        openable = true,
        onOpen = { open(station.slug, station) },
        onMenu = null,
        menuLabel = "",
        badge = playButton,
        markSlug = station.slug,
        menu = request,
    )
}
