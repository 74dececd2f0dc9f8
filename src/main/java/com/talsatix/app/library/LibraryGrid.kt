package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ViewModeState
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.ViewToggle
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.gridColumnsNow
import com.talsatix.app.ui.gridGapNow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.ocPlural

// Grid helpers that render the shared assembler output (`List<LibraryRow>`).

@Composable
fun CountHeader(
    segment: ViewSegment,
    count: Int,
    view: ViewModeState,
) {
    // Every segment other than BOOKS uses the stations phrase. The count is passed twice: once to
    // pick the plural form and once as the format argument.
    val label = when (segment) {
        // Localized plural phrase for the count.
        ViewSegment.BOOKS -> ocPlural(OcPlural.list_view_books_count, count, count)
        else -> ocPlural(OcPlural.list_view_stations_count, count, count)
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = OcDimens.screenPadding, end = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all leftover width, which pushes the toggle to the row's end.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f).ocTestId("list.count"),
        )
        // The grid/list toggle sits to the right of the count.
        ViewToggle(view.mode, view::set)
    }
}

/**
 * Fills the available space with a vertical grid of [rows], using the current
 * column count and gap. Each row renders as a [GridTile] that calls [onOpen]
 * when clicked; [unavailable] is the title fallback for rows without a title
 * or slug.
 */
@Composable
fun RowsGrid(
    rows: List<LibraryRow>,
    keyPrefix: String,
    state: LazyGridState,

    /** Passed unchanged to every tile. */
    fit: Boolean,
    unavailable: String,
    onOpen: (LibraryRow) -> Unit,
) {
    // One gap value spaces both rows and columns.
    LazyVerticalGrid(
        columns = GridCells.Fixed(gridColumnsNow()),
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding =
            PaddingValues(
                start = OcDimens.screenPadding,
                top = OcDimens.gap,
                end = OcDimens.screenPadding,
                bottom = OcDimens.screenPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(gridGapNow()),
        verticalArrangement = Arrangement.spacedBy(gridGapNow()),
    ) {
        // Keys must be unique within the grid, so the kind and prefix keep rows with equal ids
        // apart: prefix "lib", kind BOOK and id 7 give "lib:BOOK:7". Every item shares one content
        // type, so all tiles draw from the same reuse pool.
        items(rows, key = { keyPrefix + ":" + it.kind.name + ":" + it.id }, contentType = { "tile" }) { r ->
            val title = r.title ?: r.slug ?: unavailable
            // Only station rows pass their slug on to the tile.
            val stationSlug = if (r.kind == RecordKind.STATION) r.slug else null
            // Context menu built from the row.
            val menu =
                entityMenu(
                    kind = r.kind,
                    id = r.id,
                    slug = r.slug,
                    title = title,
                    artwork = r.artwork,
                    subtitle = r.subtitle,
                )
            // The title goes in both the first and third positions. It falls back from title to
            // slug to [unavailable]. The fifth argument is true only when the row has a slug.
            GridTile(
                title,
                r.artwork,
                title,
                fit,
                r.slug != null,
                { onOpen(r) },
                null,
                "",
                markSlug = stationSlug,
                menu = menu,
            )
        }
    }
}
