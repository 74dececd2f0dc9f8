package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.show.ShowActions
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.library.LatestEpisode
import kotlin.Triple

private fun LazyListScope.latestListContent(rows: List<LatestEpisode>, markAll: () -> Unit, push: (Screen) -> Unit, states: Map<String, PlaybackState?>, actions: ShowActions) {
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
            ) { Text(LibraryStrings.latestMarkAll) }
        }
    }
    // Keys are episode ids, so each id must appear only once in rows; Compose rejects duplicate
    // keys in a lazy list.
    items(rows.size, key = { rows[it].episode.id }, contentType = { "latest" }) { latestItem(rows[it], push, states, actions) }
}

/**
 * Followed shows come first, then private rows.
 */
private fun LazyListScope.showsListContent(tiles: List<Triple<FollowedShow, Int, Boolean>>, privateRows: List<PersonalRow>, push: (Screen) -> Unit, latest: LatestController, removePrivate: (PersonalRow) -> Unit) {
    // The "SHOW:" and "PRIVATE:" prefixes keep show and private keys apart when a show id equals a
    // private showId.
    items(tiles.size, key = { "SHOW:${tiles[it].first.id}" }, contentType = { "showRow" }) { showListItem(tiles[it], push, latest) }
    items(privateRows.size, key = { "PRIVATE:${privateRows[it].showId}" }, contentType = { "privateRow" }) { PrivateRow(privateRows[it], push, removePrivate) }
}

private fun LazyGridScope.showsGridContent(tiles: List<Triple<FollowedShow, Int, Boolean>>, privateRows: List<PersonalRow>, scale: Float, push: (Screen) -> Unit, latest: LatestController, removePrivate: (PersonalRow) -> Unit) {
    // Tile keys are raw ids; the "PRIVATE:" prefix below keeps private rows from colliding with
    // them.
    items(tiles.size, key = { tiles[it].first.id }, contentType = { "tile" }) { showGridItem(tiles[it], scale, push, latest) }
    // Private rows take the full width of the grid.
    items(
        privateRows.size,
        key = { "PRIVATE:${privateRows[it].showId}" },
        span = { GridItemSpan(maxLineSpan) },
        contentType = { "privateRow" },
    ) { PrivateRow(privateRows[it], push, removePrivate) }
}
