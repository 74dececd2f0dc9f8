/*
 * Renders search results from a controller's ui state as a header pinned above a lazy list.
 * ResultsScreen calls controller.open, then reads controller.ui while composing. Tab taps go to
 * selectTab, retry buttons to retry, and the load-more button to loadMore. The list body shows
 * exactly one of four states: loading, failure, empty, or result rows with an optional footer.
 * Radio Browser stations come after whichever state is shown. ResultTabs draws one tab per
 * SearchTab entry, and tabLabel supplies each tab's localized text.
 */
package com.talsatix.app.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.browse.ResetOnViewChange
import com.talsatix.app.browse.tileRows
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.PinnedHeader
import com.talsatix.app.ui.ViewSegment
import com.talsatix.app.ui.gridColumnsNow
import com.talsatix.app.ui.ListMode
import com.talsatix.app.ui.rememberViewMode
import com.talsatix.app.ui.wideInset
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The when has no else branch, so a new SearchTab entry stops this from compiling until it is
 * given a label string.
 */
@Composable
private fun tabLabel(tab: SearchTab): String = ocString(
    when (tab) {
        SearchTab.ALL -> OcStr.search_tab_all
        SearchTab.RADIO -> OcStr.search_tab_radio
        SearchTab.PODCAST -> OcStr.search_tab_podcast
    }
)

/**
 * Each tab takes weight 1f, so all tabs split the row width equally whatever their label length.
 * The selected tab switches to primary colors and sets the selected semantics flag, so
 * accessibility services can announce it.
 */
@Composable
private fun ResultTabs(selected: SearchTab, onSelect: (SearchTab) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Tabs appear in the declaration order of SearchTab.entries.
        SearchTab.entries.forEach { tab ->
            val on = tab == selected
            val label = tabLabel(tab)
            val colors = MaterialTheme.colorScheme
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    .background(if (on) colors.primary else colors.surfaceVariant)
                    .ocClickable(label, Role.Tab) { onSelect(tab) }
                    .semantics { this.selected = on }
                    .padding(horizontal = OcDimens.smallGap),
                contentAlignment = Alignment.Center,
            ) {
                // A long localized label truncates instead of pushing past its card edge.
                Text(
                    text = label, color = if (on) colors.onPrimary else colors.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/**
 * The search results screen: a pinned header with the query, the result tabs and the
 * options row, above the results list.
 */
@Composable
fun ResultsScreen(
    controller: ResultsController,
    logOpened: (SearchRow) -> Unit,
    onScreen: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on controller, so open runs when the screen first composes and again only if a
    // different controller instance is passed in. Plain recomposition does not repeat it.
    LaunchedEffect(controller) { controller.open() }
    val ui = controller.ui
    // The same opener serves both tile and row items below, so either layout opens a result the
    // same way.
    val open = rememberRowOpener(onScreen, logOpened)
    val view = rememberViewMode(ViewSegment.SEARCH)
    // The column count is read on every composition but used only by the grid branch.
    val columns = gridColumnsNow()
    val listState = rememberLazyListState()
    // A view toggle scrolls the list back to the head.
    ResetOnViewChange(view.mode, listState)
    Column(modifier = modifier.fillMaxSize().padding(horizontal = wideInset())) {
      // The header receives whether the list can scroll backward, that is, whether it has been
      // scrolled away from its head.
      PinnedHeader(listState.canScrollBackward, "search.header") {
        Text(ocString(OcStr.search_results_for, controller.query),
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
            color = MaterialTheme.colorScheme.onBackground,
            overflow = TextOverflow.Ellipsis, // a long query never widens the viewport
            softWrap = false, maxLines = 1,
            style = MaterialTheme.typography.titleMedium)
        Box(modifier = Modifier.padding(top = OcDimens.smallGap), contentAlignment = Alignment.TopStart) {
            ResultTabs(ui.tab, controller::selectTab)
        }
        Box(modifier = Modifier.padding(top = OcDimens.smallGap), contentAlignment = Alignment.TopStart) {
            ResultOptionsRow(controller, view)
        }
      }
      LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        state = listState,
        contentPadding = PaddingValues(top = OcDimens.smallGap, bottom = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
      ) {
        // Branch order decides what shows. For example, a LOADING status with rows already present
        // shows only the loading note, and a failure status hides any rows.
        when {
            ui.status == ResultsStatus.LOADING -> item(key = "loading", contentType = "note") {
                loadingNote()
            }
            // Both failure statuses share one item key and one retry button. Only the message
            // differs.
            ui.status in setOf(ResultsStatus.OFFLINE, ResultsStatus.UNAVAILABLE) -> item(key = "failed", contentType = "note") {
                val text = if (ui.status == ResultsStatus.OFFLINE) OcStr.search_offline
                else OcStr.search_unavailable
                Column { SearchNote(ocString(text))
                    SearchButton(ocString(OcStr.station_retry), controller::retry) }
            }
            // An empty result gives two notes: one saying nothing matched and one suggesting how
            // to adjust the search.
            ui.rows.isEmpty() -> {
                item(key = "none", contentType = "note") {
                    noResultsNote()
                }
                item(key = "adjust", contentType = "note") {
                    adjustSearchNote()
                }
            }
            else -> {
                // The grid is used only if every row's kind renders as a tile. A single non-tile
                // row drops the whole result set back to the list layout.
                if (view.mode == ListMode.GRID && ui.rows.all { resultAsTile(it.kind) }) {
                    tileRows(
                        ui.rows, columns,
                        keyOf = { row -> "${row.kind.name}:${row.id}" },
                    ) { row -> SearchResultTile(row) { open(row) } }
                } else {
                    // The index prefix keeps keys unique even when two rows share kind and id.
                    // Rows at indexes 0 and 3 with the same kind and id get distinct keys starting
                    // 0: and 3:.
                    itemsIndexed(ui.rows, key = { index, row -> "$index:${row.kind.name}:${row.id}" }) { _, row ->
                        SearchResultRow(row) { open(row) }
                    }
                }
                when {
                    // Loading and failure of a further page show below the rows already loaded.
                    ui.loadingMore -> item(key = "more", contentType = "note") {
                        loadingMoreNote()
                    }
                    // At most one footer appears. loadingMore takes precedence over moreFailed,
                    // which takes precedence over hasMore, so all three can reuse the key "more".
                    ui.moreFailed -> item(key = "more", contentType = "note") {
                        Column { SearchNote(ocString(OcStr.search_unavailable))
                            SearchButton(ocString(OcStr.station_retry), controller::retry) }
                    }
                    // With loadingMore, moreFailed and hasMore all false, no footer is added below
                    // the rows.
                    ui.hasMore -> item(key = "more", contentType = "note") {
                        SearchButton(ocString(OcStr.search_load_more), controller::loadMore)
                    }
                }
            }
        }

        // Radio Browser stations follow the results, keyed by their UUID.
        if (ui.radioBrowser.isNotEmpty()) {
            // This section sits outside the state when, so it also shows under the loading,
            // failure and empty notes. The rb: prefix keeps these keys separate from the result
            // keys.
            item(key = "rb-head", contentType = "note") { RbSectionHeader() }
            // Tapping a station passes the value that RbRowItem hands back on to
            // controller.remember.
            itemsIndexed(ui.radioBrowser, key = { _, station -> "rb:${station.uuid}" }) { _, station ->
                RbRowItem(station) { controller.remember(it) }
            }
        }
      }
    }
}
