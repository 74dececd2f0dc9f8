package com.talsatix.app.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.WorldTile
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * A world tile: the label, the number of stations, and the tile's top track
 * (title + artist). Tapping opens the tile's target screen when [actions]
 * allows it. [width] defaults to [OcDimens.worldTileWidth].
 */
@Composable
private fun Tile(tile: WorldTile, actions: HomeActions, width: Dp = OcDimens.worldTileWidth) {
    val c = MaterialTheme.colorScheme
    // Null when the tile has no target or actions refuses it; the tile is then not clickable.
    val open = tile.target?.takeIf { actions.canOpen(it) }
    Column(
        modifier = Modifier
            .width(width)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(c.surface)
            .then(
                if (open != null) {
                    // The click sits after clip and before padding, so the whole rounded card,
                    // padding included, is the touch area and the ripple keeps the corners.
                    Modifier.ocClickable(
                        tile.label,
                        Role.Button,
                    ) { actions.openScreen(open) }
                } else {
                    Modifier
                },
            )
            .padding(OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
        Text(
            text = tile.label,
            style = MaterialTheme.typography.titleMedium,
            color = c.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The count is passed twice: once to pick the plural form, once as the number shown in the
        // text.
        Text(
            text = ocPlural(
                OcPlural.live_world_stations,
                tile.stationCount,
                tile.stationCount,
            ),
            style = MaterialTheme.typography.bodySmall,
            color = c.onSurfaceVariant,
        )
        // The tile's top track: title, then artist.
        Text(
            text = ocString(OcStr.live_world_top_song, tile.top.title),
            style = MaterialTheme.typography.bodyMedium,
            color = c.onBackground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = tile.top.artist,
            style = MaterialTheme.typography.bodySmall,
            color = c.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private val chartCardHovered: (State<Boolean>) -> Boolean = { it.value }

private val chartCardPressed: (State<Boolean>) -> Boolean = { it.value }

private fun LazyListScope.onAirShelf(block: HomeBlock.OnAir, actions: HomeActions, pillSpacing: Dp) {
    items(
        items = block.bubbles,
        key = { it.key },
        contentType = { "bubble" },
    ) { bubble ->
        Bubble(bubble = bubble, actions = actions)
    }
}

private val chartHeading: SemanticsPropertyReceiver.() -> Unit = { heading() }

/**
 * Rounds the current position to the nearest multiple of [step], moves it by
 * [cards] steps and animates there, clamped to the scroll range.
 */
private fun chartPage(scope: CoroutineScope, scroll: ScrollState, step: Float, cards: Int) {
    // animateScrollTo suspends, so it needs a coroutine.
    scope.launch {
        // Snaps to the nearest card first, so a strip left between cards pages from a whole card.
        // With value 530 and step 200, 2.65 rounds to 3; one card forward targets 800, clamped to
        // maxValue.
        val base = (scroll.value / step).roundToInt()
        val target = ((base + cards) * step).roundToInt().coerceIn(0, scroll.maxValue)
        scroll.animateScrollTo(target)
    }
}

/**
 * Pages the strip by [dir] cards, unless a scroll is already in progress.
 */
private fun chartScroll(scroll: ScrollState, scope: CoroutineScope, step: Float, dir: Int) {
    // While a fling or earlier page animation runs, value is mid-motion, so a second page would
    // start from a moving position; such calls are dropped.
    if (!scroll.isScrollInProgress) {
        chartPage(scope, scroll, step, dir)
    }
}

/**
 * Scrolls the strip directly by 48dp per notch.
 */
private fun chartNotchScroll(scroll: ScrollState, density: Density, notches: Float) {
    with(density) {
        // Applies the offset at once, without animation; negative notches scroll back. At density
        // 2, 1.5 notches move 144px.
        scroll.dispatchRawDelta(notches * 48.dp.toPx())
    }
}
