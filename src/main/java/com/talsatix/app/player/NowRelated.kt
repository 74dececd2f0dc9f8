package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.home.PlayCircle
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.station.RelatedStation
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The "More like this" section: a heading followed by one OcRow per
 *  related station. Tapping a row, or its trailing play glyph, plays
 *  that station. */
@Composable
fun NowRelated(related: List<RelatedStation>, onPlay: (RelatedStation) -> Unit) {
    Column(
        Modifier
            .padding(top = OcDimens.stationBeforeRelated)
            .ocTestId("now.related"),
    ) {
        SectionHeading(ocString(OcStr.np_more_like_this))
        // An empty list leaves the heading with no rows under it.
        related.forEach { r ->
            val onClick = remember(onPlay, r) { { onPlay(r) } }
            OcRow(
                title = r.name,
                meta = r.meta.ifEmpty { null },
                artwork = r.logo,
                onClick = onClick,
                trailing = {
                    // The play glyph carries the station name and plays it too.
                    val playClick = remember(onPlay, r) { { onPlay(r) } }
                    PlayCircle(title = r.name, onClick = playClick,
                        Modifier.padding(end = OcDimens.screenPadding))
                },
            )
        }
    }
}

/** Smallest tile width worth showing, dp. */
const val RELATED_TILE_MIN = 200
/** Most tiles shown in the row. */
const val RELATED_TILE_MAX_COUNT = 6

/** How many tiles of at least [RELATED_TILE_MIN] dp fit into [widthDp]
 *  with [gapDp] between them, capped at [total] and
 *  [RELATED_TILE_MAX_COUNT] and never below 0. */
fun relatedTileCount(widthDp: Float, gapDp: Float, total: Int): Int =
    ((widthDp + gapDp) / (RELATED_TILE_MIN + gapDp)).toInt().coerceIn(0, minOf(total, RELATED_TILE_MAX_COUNT))

/** The canvas row: "More like this" and tiles that share the available
 *  width equally (`weight(1f)` inside a full-width row). The tile count
 *  follows the width (see [relatedTileCount]). Nothing is drawn for an
 *  empty list. */
@Composable
fun NowRelatedRow(
    related: List<RelatedStation>,
    onPlay: (RelatedStation) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returns before the heading, so an empty list draws nothing at all, unlike NowRelated.
    if (related.isEmpty()) return
    val gap = OcDimens.gap
    val corner = RoundedCornerShape(OcDimens.smallGap)
    Column(
        modifier.ocTestId("now.related.row"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        Text(
            ocString(OcStr.np_more_like_this),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium,
        )
        // The tile count is recomputed from the available width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // n tiles need n × RELATED_TILE_MIN plus (n - 1) gaps, so n = (width + gap) / (min +
            // gap). For example, 840 dp with an 8 dp gap gives 848 / 208 = 4.07, so 4 tiles. Below
            // 200 dp it is 0, and only the heading shows.
            val count = relatedTileCount(
                maxWidth.value, gap.value, related.size,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
            // Only the first count stations, in list order, are shown; the rest are not drawn.
            related.take(count).forEach { r ->
                val onClick = remember(onPlay, r) { { onPlay(r) } }
                // weight(1f) splits the row equally. Since the count came from the same width and
                // gap, each tile keeps at least RELATED_TILE_MIN dp.
                Row(
                    Modifier
                        .weight(1f)
                        .clip(corner)
                        .background(MaterialTheme.colorScheme.surfaceContainerLow)
                        .ocClickable(r.name, Role.Button, onClick)
                        .padding(OcDimens.smallGap),
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name is already given to the tile's ocClickable and shown as text, so
                    // the logo has no description of its own.
                    Artwork(
                        url = r.logo,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp).clip(corner),
                        true,
                    )
                    // weight(1f) gives the text only the width left after the 64 dp logo, so the
                    // ellipsis applies instead of pushing the logo out.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset)) {
                        Text(r.name, style = MaterialTheme.typography.labelLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        if (r.meta.isNotEmpty()) {
                            Text(r.meta, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            }
        }
    }
}
