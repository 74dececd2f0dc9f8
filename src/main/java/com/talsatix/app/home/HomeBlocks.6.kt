package com.talsatix.app.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ScrollArrow
import com.talsatix.app.ui.ShelfStyle
import com.talsatix.shared.catalog.ChartEntry
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the chart header and a horizontally scrolling card strip. The BoxWithConstraints receiver
 * supplies the maxWidth the card width is derived from.
 */
@Composable
private fun BoxWithConstraintsScope.ChartBlock(
    gutter: Dp,
    rows: List<ChartEntry>,
    wide: Boolean,
    density: Density,
    scroll: ScrollState,
    shelf: ShelfStyle,
    scope: CoroutineScope,
    actions: HomeActions,
    arrows: Boolean,
    top: Int,
) {
    // In the wide layout every card gets one equal width that fills the block,
    // unless that width would fall below the minimum card width.
    val available = maxWidth - gutter * 2 - OcDimens.chartCardGap * (rows.size - 1)
    // Truncating to whole dp keeps the cards and gaps within the available width. For example,
    // 1000dp wide, 16dp gutters, 12dp gap and 3 rows give 944dp, so 314.67dp becomes 314dp. The
    // coercion avoids dividing by zero when there are no rows.
    val equal = (available / rows.size.coerceAtLeast(1)).value.toInt().dp
    // In the narrow layout, or when the equal share is too small, cards use the fixed width and
    // the strip scrolls.
    val cardWidth = if (wide && equal >= OcDimens.chartCardMinWidth) equal else OcDimens.chartCardWidth
    // This must match the Row's spacedBy gap so snapping and paging land on card edges.
    val step = with(density) { (cardWidth + OcDimens.chartCardGap).toPx() }
    // Snapping for the card strip, one card plus gap per step.
    val snap = remember(scroll, step) { chartSnap(scroll, step) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is purely visual and has no semantics.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.tertiary),
            )
            Text(
                text = ocString(OcStr.live_chart_title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier
                    .padding(start = OcDimens.gap)
                    .semantics { heading() },
            )
            // The weight gives the subtitle the leftover width, so "See all" and the arrows keep
            // their size and the subtitle ellipsizes instead.
            Text(
                text = ocString(
                    if (wide) OcStr.live_chart_subtitle else OcStr.live_chart_subtitle_short,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = OcDimens.gap),
            )
            // "See all" appears only when the Charts screen can be opened.
            if (actions.canOpen(Screen.Charts)) {
                Box(
                    modifier = Modifier
                        .padding(start = OcDimens.gap)
                        .ocClickable(ocString(OcStr.home_charts_all), Role.Button) {
                            actions.openScreen(Screen.Charts)
                        }
                        .ocTestId("home.chart.seeall"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        ocString(OcStr.home_see_all),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            // Each arrow is enabled only while the strip can still scroll that way, so both are
            // disabled at the ends.
            if (arrows) {
                // The arrows page two cards back or forward.
                ScrollArrow(
                    forward = false,
                    modifier = Modifier.ocTestId("home.chart.prev"),
                    enabled = scroll.canScrollBackward,
                ) { chartPage(scope, scroll, step, -2) }
                // Pages forward by twice the step, which is two cards plus their gaps.
                ScrollArrow(
                    forward = true,
                    modifier = Modifier.ocTestId("home.chart.next"),
                    enabled = scroll.canScrollForward,
                ) { chartPage(scope, scroll, step, 2) }
            }
        }

        // The shelf style wires wheel input to paging and scrolling of the strip.
        Row(
            modifier = shelf.wheel(
                Modifier.fillMaxWidth(),
                { dir -> wheelPage(scroll, scope, step, dir) },
                { notches -> wheelNotches(scroll, density, notches) },
            )
                .horizontalScroll(
                    scroll,
                    flingBehavior = rememberSnapFlingBehavior(snap),
                )
                .padding(horizontal = gutter)
                .ocTestId("home.chart.row"),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.chartCardGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed by chart rank.
            rows.forEach { entry ->
                key(entry.row.rank) {
                    // Every card gets the same width, so the pixel step above stays valid across
                    // the whole strip.
                    ChartCard(entry, top, actions, cardWidth)
                }
            }
        }
    }
}
