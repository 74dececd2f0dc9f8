/*
 * Renders the live charts view: two rows of tab pills pick a chart kind and a time window, and a
 * lazy list shows the matching ranked rows from ChartsController. The selected kind and window
 * live in saveable state, and each change closes the controller's previous selection, selects the
 * new pair and scrolls the list back to its heading. The controller's ui(kind, window) holder
 * supplies either a page of rows, or null plus a DetailState that picks a skeleton or a retryable
 * notice. ChartLine draws each row and, when the row resolves to a Screen, makes it one tappable
 * node that calls onScreen.
 */
package com.talsatix.app.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.search.Pill
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.catalog.LiveChartRow
import com.talsatix.shared.music.ChartKind
import com.talsatix.shared.music.ChartWindow
import com.talsatix.shared.music.chartTarget
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

import kotlinx.coroutines.launch

/**
 * The live chart screen: songs or artists ranked for today or the past
 * week, with pills to switch the kind and the window.
 */
@Composable
fun ChartsScreen(
    controller: ChartsController,
    reachability: Reachability,
    onScreen: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both selections use rememberSaveable, so the chosen tab pair comes back after a
    // configuration change. The screen starts on songs for today.
    var kind by rememberSaveable { mutableStateOf(ChartKind.SONGS) }
    var window by rememberSaveable { mutableStateOf(ChartWindow.DAY) }
    // Keyed on kind and window, so every switch first runs onDispose for the old pair (calling
    // close) and then select for the new one. The dispose callback fires on each
    // switch as well as when the screen leaves.
    DisposableEffect(controller, kind, window) {
        controller.select(kind, window)
        onDispose { controller.close() }
    }
    // Pass reachability changes on to the controller.
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    // Read again on each recomposition for the current pair; page stays null until the controller
    // has rows, and ui.state then decides what the single placeholder item shows.
    val ui = controller.ui(kind, window)
    val page = ui.value
    // Switching kind/window starts the new list from the top.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Applies a new selection and scrolls the list back to the top.
    fun pick(
        k: ChartKind,
        w: ChartWindow,
    ) {
        // No-op re-tap on the already-selected tab.
        if (k == kind && w == window) return
        kind = k
        window = w
        // scrollToItem is a suspend call, so it runs in the composition-bound scope. Item 0 is the
        // intro heading, which is always the list's first item.
        coroutineScope.launch { listState.scrollToItem(0) }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Kind and window pickers.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = OcDimens.screenPadding,
                    ).padding(
                        top = OcDimens.screenPadding,
                        bottom = OcDimens.smallGap,
                    ),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // One pill per enum entry, each weighted equally so the row splits its width among
                // them. Tapping one changes only the kind and keeps the current window.
                for (k in ChartKind.entries) {
                    val label =
                        ocString(if (k == ChartKind.SONGS) OcStr.charts_songs else OcStr.charts_artists)
                    Pill(
                        label = label,
                        spoken = label,
                        role = Role.Tab,
                        on = kind == k,
                        state = null,
                        selected = kind == k,
                        modifier = Modifier.weight(1f),
                        onClick = { pick(k, window) },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // Same layout for the windows; a tap keeps the current kind and changes only the
                // window.
                for (w in ChartWindow.entries) {
                    val label = ocString(if (w == ChartWindow.DAY) OcStr.charts_today else OcStr.charts_week)
                    Pill(
                        label = label,
                        spoken = label,
                        role = Role.Tab,
                        on = window == w,
                        state = null,
                        selected = window == w,
                        modifier = Modifier.weight(1f),
                        onClick = { pick(kind, w) },
                    )
                }
            }
        }

        // weight(1f) gives the list all the height left under the pickers, so it scrolls inside
        // that area instead of stretching the column.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            item(key = "intro", contentType = "heading") {
                // The heading follows the selected window, not the loaded page, so its text
                // switches as soon as a pill is tapped, even while the new page is still loading.
                if (window == ChartWindow.DAY) {
                    SectionHeading(ocString(OcStr.charts_last24h), ocString(OcStr.charts_intro))
                } else {
                    SectionHeading(ocString(OcStr.charts_last7d), ocString(OcStr.charts_intro_week))
                }
            }
            when {
                page == null ->
                    item(key = "state", contentType = "state") {
                        when (ui.state) {
                            // OK without a page still shows the skeleton, the same as LOADING.
                            DetailState.LOADING,
                            DetailState.OK,
                            ->
                                DetailSkeleton()
                            // NOT_FOUND and UNAVAILABLE share one message. The retry lambda reads
                            // kind and window when it is pressed, so it always retries the pair
                            // selected at that moment.
                            DetailState.NOT_FOUND,
                            DetailState.UNAVAILABLE,
                            ->
                                DetailNotice(
                                    null,
                                    body = ocString(OcStr.charts_unavailable),
                                    retry = { controller.retry(kind, window) },
                                )
                            // Offline gets its own text but takes the same retry path.
                            DetailState.OFFLINE ->
                                DetailNotice(
                                    null,
                                    body = ocString(OcStr.charts_offline),
                                    retry = { controller.retry(kind, window) },
                                )
                        }
                    }

                // A page with no rows shows one notice item. Otherwise each row's key joins its
                // index and rank, so keys stay unique even if two rows share a rank: rank 3 at
                // index 2 and at index 3 gives "row:2:3" and "row:3:3".
                page.rows.isEmpty() ->
                    item(key = "empty", contentType = "state", content = chartsEmptyNotice)

                else ->
                    itemsIndexed(
                        items = page.rows,
                        key = { i, row -> "row:$i:${row.rank}" },
                        contentType = { _, _ -> "chart-row" },
                    ) { _, row -> ChartLine(row, page.kind, onScreen) }
            }
        }
    }
}

/** One live-chart line. */
@Composable
private fun ChartLine(
    row: LiveChartRow,
    kind: ChartKind,
    onScreen: (Screen) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // target is null when the row has no destination for this kind. Such a row is drawn the same
    // way but gets no click handler, and spoken goes unused.
    val target = row.chartTarget(kind)
    val base =
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
    // The whole row is one tappable node, read as "rank. name".
    val spoken =
        "${ocString(OcStr.charts_rank_of, row.rank)}. " +
            if (kind == ChartKind.SONGS) ocString(OcStr.home_bubble_label, row.title, row.artist) else row.title
    // With a target the whole row becomes one button announced as spoken. For example, an artist
    // row ranked 5 titled "A" reads the charts_rank_of text for 5, then ". A". A song row puts the
    // title-and-artist string after the full stop instead.
    val tap =
        if (target != null) {
            base.ocClickable(
                label = spoken,
                role = Role.Button,
                onClick = { onScreen(target) },
            )
        } else {
            base
        }
    // tap comes first in the chain, so whatever ocClickable adds spans the full row, including the
    // minimum height and the vertical padding.
    Row(
        modifier =
            tap
                .heightIn(min = OcDimens.rowMinHeight)
                .padding(vertical = OcDimens.rowPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // The minimum width keeps the artwork and titles at the same offset for ranks of different
        // digit counts, such as 9 and 10, as long as they fit that width.
        Text(
            text = row.rank.toString(),
            modifier = Modifier.widthIn(min = OcDimens.icon),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        // Artists get a half-size tile.
        if (kind == ChartKind.ARTISTS) {
            // Artists pass half of rowArtwork as the size; songs leave the size to OcArtworkTile's
            // default.
            OcArtworkTile(
                url = row.artwork,
                title = row.title,
                size = OcDimens.rowArtwork / 2,
            )
        } else {
            OcArtworkTile(
                url = row.artwork,
                title = row.title,
            )
        }
        // weight(1f) lets the text column take the space between the artwork and the play-count
        // column, so long titles cut off with an ellipsis on one line instead of pushing the
        // counts off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.title,
                color = colors.onBackground,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only songs get a second line with row.artist.
            if (kind == ChartKind.SONGS) {
                Text(
                    text = row.artist,
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Station count, hidden when zero.
            if (row.onAirNow > 0) {
                Text(
                    text = ocString(OcStr.charts_on_stations, row.onAirNow.toString()),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // End-aligned, so the play count and the optional badge sit flush at the right edge.
        // row.plays is passed twice, once to pick the plural form and once as the number shown.
        Column(horizontalAlignment = Alignment.End) {
            // Play count, pluralised.
            Text(
                text = ocPlural(OcPlural.live_chart_plays, row.plays, row.plays),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // "New" badge in the accent colour.
            if (row.isNew) {
                Text(
                    text = ocString(OcStr.live_chart_new),
                    color = colors.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
