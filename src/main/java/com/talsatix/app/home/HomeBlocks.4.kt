/*
 * Builds the home screen's world section: a heading above one horizontal shelf that holds a
 * station carousel first, then one ecosystem card per snapshot. Taps go to HomeActions: a picked
 * station plays at once, and card links open citeable ids or a provenance id.
 */
package com.talsatix.app.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.ShelfRow
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Section heading followed by a horizontal shelf of world tiles. */
@Composable
fun WorldBlock(
    block: HomeBlock.World,
    actions: HomeActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        SectionHeading(
            title = ocString(OcStr.live_world_title),
            subtitle = ocString(OcStr.live_world_subtitle),
        )
        // Trailing slack is one tile width plus 24.dp.
        val worldTileW = OcDimens.worldTileWidth
        ShelfRow(
            tileWidth = worldTileW,
            contentTrailing = worldTileW + 24.dp,
        ) { tileWidth ->
            item(key = "world_carousel") {
                // The carousel's page width comes from the tileWidth that ShelfRow hands to this
                // lambda, so pages match the shelf's tiles.
                WorldCarousel(
                    stations = block.stations,
                    onSelectStation = { station -> actions.playStationNow(station) },
                    pageWidth = tileWidth,
                    modifier = Modifier,
                )
            }
            // Item keys come from each snapshot's layer name, so snapshots are told apart by
            // layer. An empty ecosystem list leaves only the carousel.
            block.ecosystem.forEach { eco ->
                item(key = "world_eco_${eco.layer.name}") {
                    EcosystemCard(
                        snapshot = eco,
                        onOpenCiteable = { ids -> actions.openCiteable(ids) },
                        onOpenProvenance = { pid -> actions.openProvenance(pid) },
                        modifier = Modifier,
                    )
                }
            }
        }
    }
}
