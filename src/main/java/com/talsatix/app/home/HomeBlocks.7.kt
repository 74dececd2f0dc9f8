package com.talsatix.app.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.unit.Dp
import com.talsatix.shared.catalog.HomeBlock

// Fills a shelf row with one tile per world entry, keyed by the tile key.
private fun LazyListScope.shelfRow(
    block: HomeBlock.World,
    tileWidthDp: Dp,
    actions: HomeActions,
) {
    // Tile keys must be unique within this list or Compose throws; a shared content type lets
    // tiles reuse slots.
    items(block.tiles, key = { it.key }, contentType = { "tile" }) { tile ->
        Tile(tile = tile, actions = actions, width = tileWidthDp)
    }
}
