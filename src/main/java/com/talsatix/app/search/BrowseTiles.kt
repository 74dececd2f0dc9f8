/*
 * Builds the Browse section of search: a heading and a grid of tappable tiles, one per BrowseTile
 * entry that passes a filter. browseTiles adds both as two keyed lazy-list items, and the grid
 * item hands the filtered entries to BrowseGrid. BrowseGrid picks a column count from the
 * wide-screen flag and font scale, then lays tiles out row by row, and each Tile reports its own
 * entry through the shared onTile callback.
 */
package com.talsatix.app.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.LocalWideGrid
import com.talsatix.app.ui.WIDE_GAP
import com.talsatix.app.ui.gridColumnsNow
import com.talsatix.ui.icons.ocIcon
import com.talsatix.app.home.SectionHeading
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** A grid of Browse tiles, in the order given. */
@Composable
fun BrowseGrid(
    tiles: List<BrowseTile>,
    onTile: (BrowseTile) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Two columns by default; one column only above 1.3x font scale (accessibility).
    // On wide screens: up to 3 columns.
    val wide = LocalWideGrid.current
    // The wide check comes first, so a large font scale on a wide screen still gets more than one
    // column; gridColumnsNow() of 4 is capped to 3.
    val columns = when {
        wide -> minOf(gridColumnsNow(), 3)        // wide: up to 3 cols
        LocalDensity.current.fontScale > ONE_COLUMN_SCALE -> 1
        else -> 2
    }
    val gap = if (wide) WIDE_GAP else OcDimens.gap
    Column(modifier, verticalArrangement = Arrangement.spacedBy(gap)) {
        // Five tiles in two columns give rows of 2, 2 and 1, and the last row gets one Spacer; an
        // empty list draws no rows.
        tiles.chunked(columns).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { tile ->
                    Tile(tile, onTile, Modifier.weight(1f))
                }
                // Pad a short last row so its cells keep the column width rather
                // than stretching across the whole row.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun Tile(tile: BrowseTile, onTile: (BrowseTile) -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    val label = ocString(tile.label)
    // Keyed on tile and onTile, so the same click lambda is reused across recompositions until
    // either changes.
    val onClick = remember(tile, onTile) { { onTile(tile) } }
    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padded area is also part of the touch target.
    Row(
        modifier
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surfaceVariant)
            .ocClickable(
                label = label,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = OcDimens.smallGap, horizontal = OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label is both shown as text and passed to
        // ocClickable.
        Icon(
            ocIcon(tile.icon), contentDescription = null,
            modifier = Modifier.size(OcDimens.icon), tint = colors.onSurfaceVariant,
        )
        // One line with an ellipsis keeps long labels from wrapping and making their tile taller
        // than the others.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = colors.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The Browse grid as a lazy list section: a heading plus the tile grid, with
 * optional [shown] filtering. On wide screens the grid is capped at three columns.
 */
fun LazyListScope.browseTiles(
    shown: (BrowseTile) -> Boolean = { true },
    onTile: (BrowseTile) -> Unit,
) {
    // Fixed keys and content types let the list keep and reuse these two items when other items
    // change.
    item(key = "browse-title", contentType = "heading") {
        SectionHeading(ocString(OcStr.search_browse_title))
    }
    item(key = "browse-grid", contentType = "tiles") {
        // Tiles keep the declaration order of BrowseTile.entries, minus those shown rejects.
        val all = BrowseTile.entries.filter(shown)
        val padding = Modifier.padding(horizontal = OcDimens.screenPadding)
        BrowseGrid(all, onTile, padding)
    }
}

/**
 * The check uses a strict greater-than, so a scale of exactly 1.3 still gives two columns.
 */
private const val ONE_COLUMN_SCALE = 1.3f
