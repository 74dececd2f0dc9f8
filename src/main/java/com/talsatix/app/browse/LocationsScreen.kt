package com.talsatix.app.browse

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.browse.BrowseLeg
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * A searchable, region-grouped list of countries to pick from.
 *
 * The countries leg opens on first compose and closes on leave. A region chip row narrows the
 * list to one region.
 */
@Composable
fun LocationsScreen(
    controller: BrowseController,
    reachability: Reachability,
    push: (Screen) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the controller, so a new controller closes the old countries leg before opening its
    // own, and every open is paired with a close on leave.
    DisposableEffect(controller) {
        controller.openCountries()
        onDispose { controller.close(BrowseLeg.COUNTRIES) }
    }
    LaunchedEffect(reachability) { controller.onReachability(reachability) }

    val ui = controller.countries
    var filter by rememberSaveable { mutableStateOf("") }

    // `all` is the chip default and the fallback when the held key names no region.
    var region by rememberSaveable { mutableStateOf("all") }
    val listState = rememberLazyListState()
    // A region switch jumps back to the top of the list.
    ScrollTopOnChange(region, listState)

    // The rows of every delivered group, regrouped by region.
    val groups = remember(ui.groups) { regionGroups(ui.groups.flatMap { it.second }) }
    // Resolved once and handed to the filter.
    val locale = LocalOcLocale.current
    val shown =
        remember(groups, region, filter, locale) { visibleRegions(groups, region, filter, locale) }
    val total = shown.sumOf { it.rows.size }
    // A held region that no longer names a delivered group selects the `all` chip instead, so the
    // highlight never points at a missing chip.
    val chosen = if (groups.any { it.key == region }) region else "all"

    // Re-keyed on the held region, the trimmed filter length, the shown count and the load state.
    LaunchedEffect(chosen, filter.trim().length, total, ui.state) {
        // Only a loaded list is noted. Spaces at either end of the filter leave the trimmed length
        // unchanged and so log nothing new.
        if (ui.state == BrowseState.OK) {
            controller.note("locations region=$chosen filter=${filter.trim().length} shown=$total")
        }
    }

    // The `all` chip first, then one chip per region.
    val chips =
        buildList {
            // This key matches the fallback used for `chosen`.
            add(ChipSpec("all", ocString(OcStr.count_region_all)))
            groups.forEach { group ->
                add(ChipSpec(group.key, group.name.ifEmpty { ocString(OcStr.count_region_other) }))
            }
        }
    // Resolved here in composition, because the LazyColumn builder below is not a composable
    // scope.
    val unnamed = ocString(OcStr.count_region_other)
    val column = ocString(CountNoun.STATIONS.column)
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = OcDimens.smallGap),
    ) {
        item(key = "filter", contentType = "filter") {
            FilterField(
                placeholder = ocString(OcStr.count_filter_countries),
                value = filter,
                onChange = { value -> filter = value },
                modifier = Modifier.padding(bottom = OcDimens.smallGap),
            )
        }
        // With no delivered groups there is nothing to narrow, so the chip row is left out.
        if (groups.isNotEmpty()) {
            item(key = "chips", contentType = "chips") {
                ChipRow(
                    chips = chips,
                    selected = chosen,
                    idOf = { key -> "browse.chip.$key" },
                    onSelect = { key -> region = key },
                    modifier = Modifier.padding(vertical = OcDimens.smallGap),
                )
            }
        }
        browseNotice(ui.state) { controller.retry(BrowseLeg.COUNTRIES) }
        // Until the leg loads, only the filter, the chips and the state notice are shown.
        if (ui.state != BrowseState.OK) return@LazyColumn

        // A filter that matches nothing shows its own notice.
        if (shown.isEmpty() && groups.isNotEmpty()) noMatches(filter)

        // Each shown region gets a heading and one count card; only the first heading carries
        // the column label.
        shown.forEachIndexed { index, group ->
            item(key = "r:${group.key}", contentType = "heading") {
                Spacer(Modifier.height(OcDimens.smallGap))
                CountHeading(
                    title = group.name.ifEmpty { unnamed },
                    columnLabel = if (index == 0) column else null,
                )
                Spacer(Modifier.height(OcDimens.smallGap))
            }
            // The prefix carries the region key, so card keys stay distinct across regions.
            countCard(
                keyPrefix = "c:${group.key}",
                items = group.rows,
                key = { country -> country.id },
                noun = CountNoun.STATIONS,
                name = { country -> country.name },
                count = { country -> country.stationCount },
                leading = { country -> country.code },
                onClick = { country -> push(Screen.Country(country.id, country.name)) },
            )
        }
    }
}
