package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talsatix.app.store.LibraryView
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun PrivateRow(row: PersonalRow, push: (Screen) -> Unit, remove: (PersonalRow) -> Unit) {
  val label = ocString(OcStr.personal_remove)
  // Long press is off here. Removal is only offered through the menu's extra row, which passes
  // this row to remove.
  OcRow(
    title = row.title, subtitle = ocString(OcStr.personal_private_label), artwork = row.artwork,
    modifier = Modifier.ocTestId("library.podcasts.private"),
    menu = itemMenuRequest(
      kind = ItemKind.SHOW, id = null, title = row.title, artworkKey = row.artwork,
      placeLabel = ocString(OcStr.personal_private_label),
      extraRows = listOf(ItemExtraRow(ItemActionId.REMOVE, label) { remove(row) })),
    onClick = { push(Screen.Show("pf-${row.feedId}")) },
    trailing = { Icon(Icons.Filled.Lock, contentDescription = null) },
    onLongClick = null,
  )
}

private val TILE_GAP = 0.dp

/** The "…" menu for a grid show tile: pin/unpin on top of the standard entity options. */

@Composable
private fun showTileMenu(show: FollowedShow, pinned: Boolean, pinLabel: String, onPin: () -> Unit) =
  entityMenu(
    RecordKind.SHOW, show.id, show.slug, show.title, show.artwork,
    extraRows = listOf(ItemExtraRow(if (pinned) ItemActionId.UNPIN else ItemActionId.PIN, pinLabel, onClick = onPin)),
  )

/**
 * Spacing widens to WIDE_GAP when LocalWideGrid is set. Otherwise tiles sit flush side by side and
 * use the standard gap between rows.
 */
@Composable
private fun ShowsGrid(
  view: LibraryView, latest: LatestController, state: LazyGridState, push: (Screen) -> Unit,
  unfollow: (com.talsatix.shared.library.LibraryRow) -> Unit,
  privateRows: List<PersonalRow>, removePrivate: (PersonalRow) -> Unit,
) {
  // The font scale is read once here and passed to every tile.
  val scale = LocalDensity.current.fontScale
  val cols = com.talsatix.app.ui.gridColumnsNow()
  val tiles = rememberShowTiles(view, latest)
  val byId = remember(view.podcasts) { view.podcasts.associateBy { it.id } }
  LazyVerticalGrid(
    columns = GridCells.Fixed(cols), state = state,
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(OcDimens.screenPadding, OcDimens.gap, OcDimens.screenPadding, OcDimens.screenPadding),
    horizontalArrangement = Arrangement.spacedBy(if (com.talsatix.app.ui.LocalWideGrid.current) com.talsatix.app.ui.WIDE_GAP else TILE_GAP),
    verticalArrangement = Arrangement.spacedBy(if (com.talsatix.app.ui.LocalWideGrid.current) com.talsatix.app.ui.WIDE_GAP else OcDimens.gap),
  ) {
    // Keyed by show id, so tiles keep their state when the list reorders. A show id listed twice
    // would break the grid's unique-key rule.
    items(tiles, key = { it.first.id }) { (show, count, starred) ->
      GridShowTile(
        show = show, newCount = count, starred = starred, fontScale = scale, latest = latest,
        openShow = { push(Screen.Show(show.id)) },
      )
    }
    // Private feeds follow all show tiles in the same grid. Keys must be unique across both lists,
    // so they reuse the "pf-" id that PrivateRow opens as its Show screen.
    items(privateRows, key = { "pf-${it.feedId}" }) { row ->
      PrivateRow(row, push, removePrivate)
    }
  }
}
