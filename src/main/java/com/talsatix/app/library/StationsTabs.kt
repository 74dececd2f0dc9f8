package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.home.PlayCircle
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.CardPlayButton
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.gridColumnsNow
import com.talsatix.app.ui.gridGapNow
import com.talsatix.shared.library.YoursRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.station.stationHint
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

// ══════════════════════════════════════════════════════════════════════════════
//  The "Most Played" stations tab — list and grid layouts.
// ══════════════════════════════════════════════════════════════════════════════

/**
 * "X plays" + Favourite meta line for a Most Played row, or null when there is nothing
 * to show. The 64-bit play count is clamped to the `Int` range before narrowing.
 */
@Composable
internal fun yoursMeta(row: YoursRow): String? {
    // Only the upper bound is clamped; counts of zero or below fall through to the plays > 0 check
    // and add no plays text. For example, 3_000_000_000 plays is shown as 2147483647.
    val plays = row.plays.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    val parts = buildList {
        // The count goes in twice: first to pick the plural form, then as the format argument.
        if (plays > 0) add(ocPlural(OcPlural.yours_plays, plays, plays))
        if (row.favourite) add(ocString(OcStr.yours_favourite))
    }
    // With no plays and no favourite the list is empty, so this returns null instead of a blank
    // subtitle. Otherwise the parts are joined as "3 plays · Favourite".
    return parts.joinToString(" \u00b7 ").takeIf { it.isNotEmpty() }
}

/**
 * Per-station context-menu request for a Most Played ([YoursRow]) station. The request
 * carries the row's play target, so a station without a slug still gets a menu.
 */
@Composable
private fun yoursMenu(row: YoursRow): ItemMenuRequest? =
    entityMenu(RecordKind.STATION, row.id, row.slug, row.title, row.artwork, playable = row.play)

/** The Most Played stations as a list. */
@Composable
internal fun MostPlayedList(rows: List<YoursRow>, state: LazyListState, push: (Screen) -> Unit) {
    // This may be null. Only the slug-less preview path in the play buttons uses it.
    val playback = LocalPlayback.current
    LazyColumn(
        Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(vertical = OcDimens.smallGap),
    ) {
        // Keys must be unique within the list, and Compose throws on duplicate keys, so row ids
        // must not repeat. Stable keys keep scroll position and item state when the order changes.
        items(rows, key = { "y:${it.id}" }, contentType = { "station" }) { row ->
            val meta = yoursMeta(row)
            val play = row.play
            // onClick is null for rows without a slug, so only the trailing play slot can act on
            // them.
            OcRow(
                title = row.title,
                meta = meta,
                artwork = row.artwork,
                fit = true,
                clickLabel = listOfNotNull(row.title, meta).joinToString(", "),
                onClick = row.slug?.let { s -> { push(Screen.PlayStation(s, stationHint(row.title, row.artwork))) } },
                // ▶ opens the station when it has a slug, otherwise plays the preview
                // directly; no play target → no play slot.
                trailing = play?.let { ep ->
                    {
                        PlayCircle(
                            row.title,
                            {
                                // push returns Unit, which is non-null, so the preview branch runs
                                // only when there is no slug. If there is no LocalPlayback, a
                                // slug-less row's button does nothing.
                                row.slug?.let { push(Screen.PlayStation(it, stationHint(row.title, row.artwork))) }
                                    ?: playback?.play(listOf(ep), 0)
                            },
                            Modifier.padding(end = OcDimens.screenPadding),
                        )
                    }
                },
                markSlug = row.slug,
                menu = yoursMenu(row),
            )
        }
    }
}

/**
 * The Most Played stations as a grid of square tiles. Tapping a tile opens the station
 * when it has a slug; the play overlay shows only when the row has a play target.
 */
@Composable
internal fun MostPlayedGrid(rows: List<YoursRow>, state: LazyGridState, push: (Screen) -> Unit) {
    val playback = LocalPlayback.current
    // The column count is read during composition, so a change recomposes the grid with the new
    // count.
    val columns = gridColumnsNow()
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(
            start = OcDimens.screenPadding, top = OcDimens.gap,
            end = OcDimens.screenPadding, bottom = OcDimens.screenPadding,
        ),
        horizontalArrangement = Arrangement.spacedBy(gridGapNow()),
        verticalArrangement = Arrangement.spacedBy(gridGapNow()),
    ) {
        items(rows, key = { "y:${it.id}" }, contentType = { "tile" }) { row ->
            val play = row.play
            val meta = yoursMeta(row)
            GridTile(
                row.title,
                row.artwork,
                listOfNotNull(row.title, meta).joinToString(", "),
                true,
                row.slug != null,
                { row.slug?.let { push(Screen.PlayStation(it, stationHint(row.title, row.artwork))) } },
                null,
                "",
                // Centred play overlay: opens the station when it has a slug, otherwise
                // plays the preview directly.
                badge = play?.let { ep ->
                    {
                        CardPlayButton(
                            row.title,
                            {
                                // This uses the same slug-first rule as the list. A missing
                                // playback makes the overlay inert for slug-less rows.
                                row.slug?.let { push(Screen.PlayStation(it, stationHint(row.title, row.artwork))) }
                                    ?: playback?.play(listOf(ep), 0)
                            },
                            Modifier.fillMaxWidth().aspectRatio(1f),
                            markSlug = row.slug,
                            itemId = ep.id,
                        )
                    }
                },
                markSlug = row.slug,
                menu = yoursMenu(row),
            )
        }
    }
}
